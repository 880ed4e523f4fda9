/*
 * Drives the sign-up screen. It collects email, password, name and a phone number whose country
 * code comes from a country picker, validates them, and hands a registration map to
 * RegisterPresenter. The presenter answers through the RegisterMvpView methods, which move on to
 * confirmation, SMS validation, the caller or an error. A Google sign-in result, or email extras
 * in the starting intent, switch the screen into completeRegister mode: the email and name fields
 * are locked, the password field is hidden, and a provider id and origin are sent. When the
 * setting registrar_foto_documento is "1", submitting first opens DocumentActivity, and its result
 * in onActivityResult triggers sendRegister with the document data.
 */
package net.midemex.ui.register

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityRegisterBinding
import net.midemex.enums.SmsValidationInitiator
import net.midemex.helpers.ProgressDialog
import net.midemex.model.CountryModel
import net.midemex.model.DocumentModel
import net.midemex.model.GenericModel
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.confirmation.ConfirmationActivity
import net.midemex.ui.document.DocumentActivity
import net.midemex.ui.forgot.ForgotActivity
import net.midemex.ui.userSmsValidation.UserSmsValidationActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

/**
 * Implements RegisterMvpView so RegisterPresenter can route results back. The presenter is
 * attached in onCreate, before any click can reach sendRegister.
 */
class RegisterActivity : AppCompatActivity(), RegisterMvpView {

    lateinit var binding: ActivityRegisterBinding
    private lateinit var mRegisterPresenter: RegisterPresenter<RegisterMvpView>
    /**
     * Becomes true once the screen starts with email extras or Google sign-in succeeds. It skips
     * the password check in isValidForm and lets sendRegister prefer origemPassed and
     * userIdPassed.
     */
    var completeRegister = false
    /**
     * Set only by the picker's validity listener installed in getCountryList. It stays false until
     * that listener fires, which is why isValidForm also checks isValidFullNumber.
     */
    var errorPhone = false
    private lateinit var dialog: Dialog
    private var googleSignInClient: GoogleSignInClient? = null
    private var callbackManager: CallbackManager? = null
    /**
     * Request code for the Google sign-in intent, matched in onActivityResult.
     */
    private val RC_SIGN_IN: Int = 6
    /**
     * Login origin from the intent extras or Google sign-in. sendRegister uses it only when
     * completeRegister is set and the value is not blank.
     */
    var origemPassed = ""
    var userIdPassed = ""
    private lateinit var configService: ConfigService
    var registerDocumentPhoto = ""     // se registerDcuemtnPhoto == 1, pede foto do documento no cadastro
    var extraMail = ""                // email(username) recebido nos extras da intent
    var extraName = ""                // nome do usuario recebido nos extras da intent
    private lateinit var userService: UserService
    private lateinit var dataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)
        dataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService
        userService = UserService(dataManager, configService)
        binding.dddCCP.registerCarrierNumberEditText(binding.edtRegisterMobilePhone)
        // A blank or missing config falls back to "0", so only the exact value "1" turns on the
        // document step. The button label then reads next instead of register.
        registerDocumentPhoto =
            (application as MvpApp).configService.getConfigWithName("registrar_foto_documento")?.takeIf { it != "" } ?: "0"
        if(registerDocumentPhoto == "1") binding.btnRegister.text = resources.getString(R.string.next)
        else binding.btnRegister.text = resources.getString(R.string.register)

        val appConfig = (application as MvpApp).configService
        // A non-empty value is mapped through Utils.getCountryNameCode to set and apply the
        // picker's default country. An empty value skips that, and the picker keeps its own
        // default.
        val defaultCountry = appConfig.getConfigWithName("lingua_padrao") ?: "55"
        val link = appConfig.getConfigWithName("link_termos_de_uso") ?: "https://portal.example/app/portal/termosuso?cf=449"
        val showRedes = appConfig.getConfigWithName("mostrar_redes")
        // The social buttons are hidden only when the setting exists and does not parse as true; a
        // missing setting leaves them visible. INVISIBLE keeps their layout space.
        if(showRedes != null && !showRedes.toBoolean()) {
            binding.FrameLayoutFacebook.visibility = View.INVISIBLE
            binding.FrameLayoutGmail.visibility = View.INVISIBLE
            binding.orText.visibility = View.INVISIBLE
        }
        // The terms link is formatted into the advice text, and tapping that text opens the same
        // link with ACTION_VIEW.
        binding.txtRegisterAdvise.text =
                resources.getText(R.string.advise_register, link)
        if (defaultCountry != "") {
            binding.dddCCP.setDefaultCountryUsingNameCode(Utils.getCountryNameCode(defaultCountry))
            binding.dddCCP.resetToDefaultCountry()
        }

        // Loads the country list off the main thread. Until it returns, the picker has no
        // preferred countries and no validity listener.
        CoroutineScope(Dispatchers.IO).launch {
            getCountryList()
        }


        setSupportActionBar(binding.toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }


        // An email extra means the user arrives from a provider login. The form is prefilled and
        // locked, and the password field is hidden, matching isValidForm, which skips the password
        // check in this mode.
        if (intent.extras?.containsKey("email") == true) {
            completeRegister = true
            // If an extra is missing, toString on the null result gives the text "null", not an
            // empty string.
            extraMail = intent.extras?.getString("email").toString()
            extraName = intent.extras?.getString("name").toString()
            origemPassed = intent.extras?.getString("origem") ?: ""
            userIdPassed = intent.extras?.getString("userId") ?: ""
            binding.edtRegisterEmail.setText(extraMail)
            binding.edtRegisterName.setText(extraName)
            binding.edtRegisterEmail.isEnabled = false
            binding.edtRegisterName.isEnabled = false
            binding.edtRegisterPassword.visibility = View.GONE
            binding.FrameLayoutFacebook.visibility = View.INVISIBLE
            binding.FrameLayoutGmail.visibility = View.INVISIBLE
            binding.orText.visibility = View.VISIBLE
            binding.orText.text=resources.getString(R.string.confirm_your_data)
        }
        mRegisterPresenter = RegisterPresenter((application as MvpApp).dataManager, (application as MvpApp).configService)
        mRegisterPresenter.onAttach(this)
        dialog = ProgressDialog.progressDialog(this)
        dialog.setCancelable(false)

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // Signing out first makes the Google button show the account chooser instead of reusing
        // the last account.
        googleSignInClient?.signOut()

        binding.gmailButton.setOnClickListener {
            val signInIntent = googleSignInClient!!.getSignInIntent()
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }

        // Each tap logs out, creates a new CallbackManager and registers fbCallback on it.
        // onActivityResult forwards every result to that manager so the Facebook login can
        // complete.
        binding.fbButton.setOnClickListener {
            LoginManager.getInstance().logOut()
            callbackManager = CallbackManager.Factory.create()
            LoginManager.getInstance()
                .logInWithReadPermissions(this, listOf("public_profile", "email"))
            LoginManager.getInstance().registerCallback(callbackManager!!, fbCallback(this))
        }

        binding.btnRegister.setOnClickListener { verifyFields() }

        binding.txtRegisterAdvise.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }

        // Enter on the password field submits the form. Only key-up is handled, so one press
        // submits once, and returning true consumes the event.
        binding.edtRegisterPassword.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                verifyFields()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the progress dialog from outliving the activity window.
        dialog.dismiss()
    }

    /**
     * Runs isValidForm first so every field error shows, then requires the terms checkbox. Origin
     * 1 is passed on both the document path and the direct path.
     */
    private fun verifyFields(){
        if(isValidForm()){
            val email = binding.edtRegisterEmail.text.toString()
            val pass = binding.edtRegisterPassword.text.toString()
            val mobile = binding.edtRegisterMobilePhone.text.toString()
            val name = binding.edtRegisterName.text.toString()
            if(binding.chkTerms.isChecked) {
                if (registerDocumentPhoto == "1")
                    openDocumentActivity(email, pass, mobile, name, 1)
                else sendRegister(email, pass, mobile, name, 1)
            }
            else Toast.makeText(this, getString(R.string.to_continue_accept_termos_of_use), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Passes the typed values to DocumentActivity. When the result returns, onActivityResult reads
     * them again from the form, not from these extras.
     */
    private fun openDocumentActivity(email: String, pass: String, mobile: String, name: String, origem: Int, userId: String = "") {
        val intent = Intent(this, DocumentActivity::class.java)
        intent.putExtra("email", email)
        intent.putExtra("pass", pass)
        intent.putExtra("mobile", mobile)
        intent.putExtra("name", name)
        intent.putExtra("origem", origem)
        startActivityForResult(intent, Constants.REQUEST_DOCUMENT_CODE)
    }


    /**
     * Joins each country's dsSigla into a comma-separated string, so two entries BR and PT give
     * "BR,PT,", which becomes the picker's preferred countries. An empty list leaves the picker
     * untouched and installs no validity listener, so errorPhone then stays false.
     */
    private fun getCountryList() {
        userService.getCountryList { returned ->
            if(returned.dataList.isNotEmpty()) {
                var criteria = ""
                for (item in returned.dataList){
                    criteria+="${(item as CountryModel).dsSigla},"
                }
                binding.dddCCP.setCountryPreference(criteria)
                binding.dddCCP.resetToDefaultCountry()
                binding.dddCCP.setPhoneNumberValidityChangeListener {
                    errorPhone = !it
                    // The format error is shown only when the field has text, so an empty field is
                    // not flagged by the listener.
                    if (!it && binding.edtRegisterMobilePhone.text.toString().isNotEmpty())
                        binding.edtRegisterMobilePhone.error =
                            resources.getString(R.string.incorrect_format)
                }
            }
        }
    }

    /**
     * The defaults cover the plain path: an empty provider id and an empty DocumentModel.
     */
    private fun sendRegister(
        email: String,
        pass: String,
        mobile: String,
        name: String,
        origem: Int,
        userId: String = "",
        document: DocumentModel = DocumentModel("", "")
    ) {
        dialog.show()
        lifecycleScope.launch {
            // The device's ANDROID_ID is sent as cdUI.
            val androidId: String =
                Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            // Runs base64Documento on the IO dispatcher; its result becomes imData.
            val imageFile = withContext(Dispatchers.IO) {
                base64Documento(document)
            }

            // In completeRegister mode, a non-blank origemPassed and userIdPassed replace the
            // origem and userId arguments. After Google sign-in, for example, cdTipoLoginOrigem
            // becomes "2" and providerUserId the account id. openConfirmActivity later reads
            // dsNome, dsSenha, cdTipoLoginOrigem and providerUserId from the map it receives.
            val data: MutableMap<String, Any> = mutableMapOf(
                "cdTipoOrigem" to 6,
                "dsLogin" to email,
                "dsSenha" to pass,
                "stConfirmaUsuario" to 0,
                "cdTipoLoginOrigem" to if (completeRegister && !origemPassed.isBlank()) origemPassed else origem,
                "cdFilial" to configService.cdFilial,
                "dsNome" to name,
                "nrTelefone" to mobile,
                "cdPaisIdioma" to binding.dddCCP.selectedCountryCode,
                "userID" to -1,
                "cdUI" to androidId,
                "providerUserId" to (if (completeRegister && !userIdPassed.isBlank()) userIdPassed else userId),
                "cdApp" to configService.getCdApp(),
                "uiAPP" to "APP_UI_PLACEHOLDER",
                "nrCPF" to document.nrDocument,
                "imData" to imageFile,
                "cdTipoPlataforma" to 2,
                "nrVersaoApp" to "8.50"
            )
            val body = GenericModel().criaUsuario(data)
            // Hands the map, the built body and the completeRegister flag to the presenter, with
            // this activity as the view that receives the outcome.
            mRegisterPresenter.sendRegister(data, body!!, completeRegister, this@RegisterActivity)
        }
    }

    /**
     * The email comes from the form and the other extras from the registration map. finish removes
     * this screen, so back does not return to it.
     */
    override fun openConfirmActivity(data: Map<String, Any?>) {
        dialog.dismiss()
        val intent = Intent(this, ConfirmationActivity::class.java)
        intent.putExtra("email", binding.edtRegisterEmail.text.toString())
        intent.putExtra("cdTipoLoginOrigem", data["cdTipoLoginOrigem"].toString())
        intent.putExtra("name", data["dsNome"].toString())
        intent.putExtra("password", data["dsSenha"].toString())
        intent.putExtra("provider", data["providerUserId"].toString())
        startActivity(intent)
        finish()
    }

    /**
     * Sends the stored extraName, origemPassed and userIdPassed with an empty password, then
     * closes this screen.
     */
    override fun openSmsValidationActivity(email: String) {
        dialog.dismiss()
        val intent = Intent(this, UserSmsValidationActivity::class.java)
        intent.putExtra("initiator", SmsValidationInitiator.REGISTER)
        intent.putExtra("cdTipoLoginOrigem", origemPassed)
        intent.putExtra("name", extraName)
        intent.putExtra("password", "")
        intent.putExtra("provider", userIdPassed)
        intent.putExtra("email", email)

        startActivity(intent)
        finish()
    }
    override fun errorRegister(msg: String) {
        if (dialog.isShowing)
            dialog.dismiss()
        // The text operation_failed maps to a localized toast; any other message is shown as is in
        // a dialog.
        if (msg == "operation_failed")
            Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_LONG)
                .show()
        else
            Utils.showBasicDialog(
                this,
                getString(R.string.attention),
                msg) { }
    }

    /**
     * Offers the forgot-password screen on top of this one; cancel just closes the dialog.
     */
    override fun existingUser() {
        if (dialog.isShowing)
            dialog.dismiss()
        Utils.showConfirmDialog(this,
            resources.getString(R.string.attention), getString(R.string.user_exists_recover_pwd),
            ok = { startActivity(Intent(this, ForgotActivity::class.java)) }, cancel = { })
    }

    override fun successResponse(msg: String) {
        TODO("Not yet implemented")
    }

    /**
     * Returns to the caller with RESULT_LOGIN_CODE and extras asking it to update its menu and
     * whether to show authorizations.
     */
    override fun openMainActivity(showAuthorizations: Boolean) {
        dialog.dismiss()
        val result = Intent()
        result.putExtra("updateMenu", true)
        result.putExtra("showAuthorizations", showAuthorizations)
        setResult(Constants.RESULT_LOGIN_CODE, result)
        finish()
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show together. The
     * phone check fails when the listener flagged the number or the picker rejects the full
     * number, which covers the case where the listener never ran.
     */
    private fun isValidForm(): Boolean {
        var valid = true

        if (binding.edtRegisterEmail.text.toString().isEmpty() || !Utils.isEmailValid(binding.edtRegisterEmail.text.toString())
        ) {
            binding.edtRegisterEmail.error = getString(R.string.field_required)
            valid = false
        }

        if (!completeRegister && binding.edtRegisterPassword.text.toString()
                .isEmpty()
        ) {
            binding.edtRegisterPassword.error = getString(R.string.field_required)
            valid = false
        }

        if (binding.edtRegisterName.text.toString().isEmpty()) {
            binding.edtRegisterName.error = getString(R.string.field_required)
            valid = false
        }

        if (binding.edtRegisterMobilePhone.text.toString().isEmpty()) {
            binding.edtRegisterMobilePhone.error = getString(R.string.field_required)
            valid = false
        }

        if (errorPhone || !binding.dddCCP.isValidFullNumber) {
            binding.edtRegisterMobilePhone.error =
                resources.getString(R.string.incorrect_format)
            valid = false
        }

        return valid
    }
    /**
     * Up navigation behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
    /**
     * Three separate checks. The Google sign-in request is handled first; the document step
     * proceeds only with RESULT_DOCUMENT_CODE, so cancelling sends nothing. Every result is also
     * forwarded to the Facebook manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            var task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
        if(requestCode == Constants.REQUEST_DOCUMENT_CODE && resultCode == Constants.RESULT_DOCUMENT_CODE){
            val email = binding.edtRegisterEmail.text.toString()
            val pass = binding.edtRegisterPassword.text.toString()
            val mobile = binding.edtRegisterMobilePhone.text.toString()
            val name = binding.edtRegisterName.text.toString()
            data?.let {
                val pathImgDocument = it.getStringExtra("pathImgDocument")
                val nrDocument = it.getStringExtra("nrDocument")
                // The credentials are read from the form again, and origin 1 with an empty
                // provider id is passed. sendRegister still prefers the stored values when
                // completeRegister is set.
                sendRegister(email, pass, mobile, name, 1, "", DocumentModel(nrDocument,pathImgDocument))
            }
        }
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A successful account switches the form into completeRegister mode with origin "2" and the
     * Google id, like the intent-extras setup in onCreate, but extraName and extraMail are left
     * unchanged. A null id, email or displayName throws at its !! and lands in the generic
     * Exception branch, which shows the plain failure toast. An ApiException also shows its status
     * code in the toast.
     */
    private fun handleSignInResult(
        completedTask: Task<GoogleSignInAccount>
    ) {
        try {
            val account = completedTask.getResult(
                ApiException::class.java
            )!!
            Log.d("TAG_REGISTRA", account.id!!)
            completeRegister = true
            userIdPassed = account.id!!
            origemPassed = "2"

            binding.edtRegisterEmail.setText(account.email!!)
            binding.edtRegisterName.setText(account.displayName!!)
            binding.edtRegisterEmail.isEnabled = false
            binding.edtRegisterName.isEnabled = false
            binding.edtRegisterPassword.visibility = View.GONE

            binding.FrameLayoutFacebook.visibility = View.INVISIBLE
            binding.FrameLayoutGmail.visibility = View.INVISIBLE
            binding.orText.visibility = View.VISIBLE
            binding.orText.text=resources.getString(R.string.confirm_your_data)
        } catch (e: ApiException) {
            Log.e("TAG_GOOGLE Err", e.message.toString())
            Log.e("TAG_GOOGLE Err", e.statusCode.toString())
            Toast.makeText(this, "(${e.statusCode}) ${getString(R.string.operation_failed)}", Toast.LENGTH_LONG).show()
        } catch (e: Exception){
            Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_LONG).show()
        }
    }
}
