/*
 * Runs a registration screen: it builds the form from a view binding, reads display options and
 * the terms link from ConfigService, and fills the phone and password fields from launch extras. A
 * submission comes from the button or from releasing Enter in the password field. It runs
 * isValidForm and the terms check, then sendRegister hands a field map to RegisterV2Presenter. The
 * presenter answers through the RegisterV2MvpView callbacks, which close the progress dialog and
 * open SMS validation, return a result or show an error. errorPhone is state shared between the
 * picker's validity listener, which writes it, and isValidForm, which reads it.
 */
package net.midemex.ui.registerV2

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityRegisterV2Binding
import net.midemex.enums.SmsValidationInitiator
import net.midemex.model.CountryModel
import net.midemex.model.ReturnModel
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.forgotWithPhone.ForgotWithPhoneActivity
import net.midemex.ui.userSmsValidation.UserSmsValidationActivity
import net.midemex.util.Constants
import net.midemex.util.Utils
import java.util.UUID

class RegisterV2Activity : AppCompatActivity(), RegisterV2MvpView {
    /**
     * Keys read from the launching intent's extras in onCreate; EXTRA_DDI holds an Int, the other
     * two hold Strings.
     */
    companion object {
        const val EXTRA_DDI = "ddi"
        const val EXTRA_PHONE = "phone"
        const val EXTRA_PASSWORD = "pass"
    }

    /**
     * Holds the inverse of the picker's last validity verdict; it stays false until getCountryList
     * installs the listener, so until then only isValidFullNumber guards the number.
     */
    var errorPhone: Boolean = false
    /**
     * -1 means no dialling code was passed; getCountryList applies it only when it is above -1, so
     * a code such as 55 is set on the picker.
     */
    var extraDDI: Int = -1
    var extraPhone: String = ""
    var extraPassword: String = ""
    /**
     * Set from the ocultar_email_registro config; when true the email field is hidden and
     * isValidForm skips the email check.
     */
    var hideEmail: Boolean = false
    private lateinit var dataManager: DataManager
    private lateinit var configService: ConfigService
    private lateinit var userService: UserService
    private lateinit var dialog: ProgressDialog
    private lateinit var mRegisterV2Presenter: RegisterV2Presenter<RegisterV2MvpView>
    lateinit var binding: ActivityRegisterV2Binding

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        binding = ActivityRegisterV2Binding.inflate(layoutInflater, null, false)
        setContentView(binding.root)

        // Edge-to-edge drawing puts the bottom group under the navigation bar, so its bottom
        // padding becomes the system bars' inset; returning CONSUMED stops these insets reaching
        // its children.
        ViewCompat.setOnApplyWindowInsetsListener(binding.groupBottom) { v, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, systemBars.bottom)
            WindowInsetsCompat.CONSUMED
        }

        // paintTitle writes to binding, so it must run after the binding is inflated.
        paintTitle()

        dataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService
        userService = UserService(dataManager, configService)

        // Links the picker to the phone field so it can judge the typed number; isValidFullNumber
        // and the validity listener depend on this link.
        binding.dddCCP.registerCarrierNumberEditText(binding.edtRegisterMobilePhone)

        // A missing config falls back to "55", which Utils.getCountryNameCode turns into a name
        // code below; an empty value skips setting a default country.
        var defaultCountry = configService.getConfigWithName("lingua_padrao") ?: "55"
        configService.getConfigWithName("ocultar_email_registro")?.let {
            // String.toBoolean gives true only for a case-insensitive "true"; any other value
            // leaves the email visible.
            hideEmail = it.toBoolean()
        }

        /**
         * OCULTAR EMAIL
         */
        if (hideEmail)
            binding.edtRegisterEmailLt.visibility = View.GONE

        /**
         * ADVISE
         */
        val link = configService.getConfigWithName("link_termos_de_uso") ?: "https://portal.example/portal/termosuso?cf=449"
        // The link is passed as a format argument of the advise_register string and is also what
        // the advise text opens when tapped.
        binding.txtRegisterAdvise.text = resources.getText(R.string.advise_register, link)

        if(defaultCountry != "") {
            binding.dddCCP.setDefaultCountryUsingNameCode(Utils.getCountryNameCode(defaultCountry))
            binding.dddCCP.resetToDefaultCountry()
        }

        // The list is fetched on an IO dispatcher so onCreate is not blocked; its callback
        // restricts the picker and may apply extraDDI.
        CoroutineScope(Dispatchers.IO).launch{
            getCountryList()
        }
        //UI
        setSupportActionBar(binding.toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.title = getString(R.string.register)
        }

        if(intent != null && intent.extras != null){
            // A missing extra keeps its "not given" value
            extraDDI = intent.extras!!.getInt(EXTRA_DDI, -1)
            extraPhone = intent.extras!!.getString(EXTRA_PHONE) ?: ""
            extraPassword = intent.extras!!.getString(EXTRA_PASSWORD) ?: ""

            // Prefills the phone and password fields; with no extras they keep their inflated
            // content.
            binding.edtRegisterMobilePhone.setText(extraPhone)
            binding.edtRegisterPassword.setText(extraPassword)
        }

        //Setup presenter
        mRegisterV2Presenter = RegisterV2Presenter((application as MvpApp).dataManager, configService)
        // Attaching before the click listeners are set means the presenter has its view by the
        // time a submission can happen.
        mRegisterV2Presenter.onAttach(this)

        dialog = ProgressDialog(this)
        // Not cancelable, so the user cannot close it while a request runs; only the view
        // callbacks dismiss it.
        dialog.setCancelable(false)

        binding.btnRegister.setOnClickListener{
            verifyFields()
        }

        binding.txtRegisterAdvise.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }

        // Only the ACTION_UP of Enter submits, so one press causes one submission; returning true
        // consumes it, other keys fall through to default handling.
        binding.edtRegisterPassword.setOnKeyListener { v, keyCode, event ->
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP){
                verifyFields()
                return@setOnKeyListener true
            }
            false
        }

        binding.btnBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
            finish()
        }
    }

    /**
     * The travel_together text must occur inside the full title; if it starts at index 10 with
     * length 6, characters 10 to 15 take the primary colour.
     */
    private fun paintTitle() {
        val fullText = this.getString(R.string.lets_travel_together_register)
        val styledText = SpannableString(fullText)

        // Texto que deve ficar destacado
        val highlightedText = this.getString(R.string.travel_together)

        // Encontrar o índice inicial e final do texto a ser destacado
        val startIndex = fullText.indexOf(highlightedText)
        val endIndex = startIndex + highlightedText.length

        // Aplicar a cor primária no trecho desejado
        styledText.setSpan(
            ForegroundColorSpan(this.getColor(R.color.colorPrimary)),
            startIndex,
            endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Definir o texto no TextView
        binding.tvLoginTitle.text = styledText
    }

    /**
     * Validation runs first so every bad field shows its error; only a valid form reaches the
     * terms check, and only accepted terms reach sendRegister.
     */
    private fun verifyFields() {
        if(isValidForm()){
            val name = binding.edtRegisterName.text.toString()
            val ddi = binding.dddCCP.selectedCountryCode
            val phone = binding.edtRegisterMobilePhone.text.toString()
            val email = binding.edtRegisterEmail.text.toString()
            val password = binding.edtRegisterPassword.text.toString()

            if(binding.chkTerms.isChecked){
                // selectedCountryCode is a digit string, so "55" becomes the Int 55 sent as ddi.
                sendRegister(name, Integer.parseInt(ddi), phone, email, password)
            } else {
                Toast.makeText(this, getString(R.string.to_continue_accept_termos_of_use), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun getCountryList(){
        this.userService.getCountryList { userResponse: ReturnModel ->
            if(userResponse.dataList.isNotEmpty()){
                // Each country's dsSigla is appended with a trailing comma, so two countries give
                // "X,Y," as the picker's country preference.
                var isoCountries = ""
                for (country in userResponse.dataList)
                    isoCountries += (country as CountryModel).dsSigla + ","
                binding.dddCCP.setCountryPreference(isoCountries)
                // Reset after setting preferences so the picker returns to the default country set
                // in onCreate.
                binding.dddCCP.resetToDefaultCountry()

                binding.dddCCP.setPhoneNumberValidityChangeListener { isValid: Boolean ->
                    errorPhone = !isValid
                    // The format error is shown only when something is typed, so an empty field is
                    // not flagged here.
                    if (!isValid && binding.edtRegisterMobilePhone.text.toString().isNotEmpty())
                        binding.edtRegisterMobilePhone.error = this.resources.getString(R.string.incorrect_format)
                }
            }

            // Runs whether or not the list was empty and after the reset, so a passed code
            // overrides the configured default.
            if(extraDDI > -1)
                binding.dddCCP.setCountryForPhoneCode(extraDDI)
        }
    }

    private fun sendRegister(name: String, ddi: Int, phone : String, email:String, pass: String) {
        dialog.setMessage(this.getString(R.string.loading))
        dialog.show()

        // The presenter receives the fields under these keys; ddi is stored as an Int, the others
        // as Strings.
        val userMap: MutableMap<String, Any> =  mutableMapOf()
        userMap["name"] = name
        userMap["ddi"] = ddi
        userMap["phone"] = phone
        userMap["email"] = email
        userMap["password"] = pass

        mRegisterV2Presenter.sendRegister(userMap)
    }

    /**
     * Passes the new user's id and credentials to SMS validation with REGISTER as initiator, then
     * finishes so back does not return to the form.
     */
    override fun openConfirmActivity(userId: UUID, ddi: Int, phone: String, pass: String) {
        dialog.dismiss()
        val intent = Intent(this, UserSmsValidationActivity::class.java)
        intent.putExtra("initiator", SmsValidationInitiator.REGISTER)
        intent.putExtra("userId", userId)
        intent.putExtra("ddi", ddi)
        intent.putExtra("phone", phone)
        intent.putExtra("password", pass)
        startActivity(intent)
        finish()
    }

    override fun errorRegister(msg: String, statusCode: String?) {
        // The isShowing check lets this run even if the dialog was never shown.
        if (dialog.isShowing)
            dialog.dismiss()
        /**
         * USER-EXIST
         */
        if(statusCode == "usuario-existente"){
            Utils.showConfirmDialog(this, this.resources.getString(R.string.attention), this.getString(R.string.user_exists_recover_pwd),
                {
                    this.startActivity(Intent(this, ForgotWithPhoneActivity::class.java))
                }, {})
        } else {
            // operation_failed is mapped to a localised toast; any other msg is shown as given in
            // a dialog.
            if(msg == "operation_failed")
                Toast.makeText(this, this.getString(R.string.operation_failed), Toast.LENGTH_LONG).show()
            else
                Utils.showBasicDialog(this,this.getString(R.string.attention),msg,{})
        }
    }

    override fun successResponse(msg: String) {
        TODO("Not yet implemented")
    }

    /**
     * Sends RESULT_LOGIN_CODE with updateMenu set to true back to the activity that started this
     * one for a result.
     */
    override fun openMainActivity(showAuthorizations: Boolean) {
        dialog.dismiss()
        val intent = Intent()
        intent.putExtra("updateMenu", true)
        intent.putExtra("showAuthorizations", showAuthorizations)
        setResult(Constants.RESULT_LOGIN_CODE, intent)
        finish()
    }

    private fun isValidForm(): Boolean {
        // Every check runs even after one fails, so all bad fields get an error at once.
        var result = true
        if (!hideEmail && (binding.edtRegisterEmail.text.toString().isEmpty() || !Utils.isEmailValid(binding.edtRegisterEmail.text.toString()))){
            binding.edtRegisterEmail.error = this.getString(R.string.field_required)
            result = false
        }
        if (binding.edtRegisterPassword.text.toString().isEmpty()){
            binding.edtRegisterPassword.error = this.getString(R.string.field_required)
            result = false
        }
        if (binding.edtRegisterName.text.toString().isEmpty()){
            binding.edtRegisterName.error = this.getString(R.string.field_required)
            result = false
        }
        if (binding.edtRegisterMobilePhone.text.toString().isEmpty()){
            binding.edtRegisterMobilePhone.error = this.getString(R.string.field_required)
            result = false
        }
        // Set after the required check, so when both apply the phone field shows the format error.
        if (errorPhone || !binding.dddCCP.isValidFullNumber){
            binding.edtRegisterMobilePhone.error = this.resources.getString(R.string.incorrect_format)
            result = false
        }
        return result
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
