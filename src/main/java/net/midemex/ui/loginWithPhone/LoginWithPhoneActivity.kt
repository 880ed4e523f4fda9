/*
 * Runs a two-step phone login screen. First the user picks a country and types a number, and the
 * presenter checks whether an account exists. Only after a successful check does the password
 * field appear, so the next press of continue sends the credentials. The activity is the
 * presenter's view: results come back through askRegister, errorResponse, onLoginSuccess and the
 * open callbacks. One non-cancelable progress dialog is shown before each request and closed by
 * whichever callback ends it, and an intent carrying a password extra skips the form and logs in
 * at once.
 */
package net.midemex.ui.loginWithPhone

import android.app.ComponentCaller
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.UUID
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityLoginWithPhoneV2Binding
import net.midemex.enums.SmsValidationInitiator
import net.midemex.model.CountryModel
import net.midemex.model.LoginModel
import net.midemex.model.ReturnModel
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.forgotWithPhone.ForgotWithPhoneActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.registerV2.RegisterV2Activity
import net.midemex.ui.userSmsValidation.UserSmsValidationActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

class LoginWithPhoneActivity : AppCompatActivity(), LoginWithPhoneMvpView {

  private lateinit var userService: UserService
  private lateinit var dataManager: DataManager
  /**
   * Set only by the picker's validity listener, which is registered after a non-empty country list
   * loads; until then it stays false and isFormValid relies on isValidFullNumber alone.
   */
  private var errorPhone = false
  private lateinit var mPresenter: LoginWithPhonePresenter<LoginWithPhoneMvpView>
  private lateinit var dialog: ProgressDialog
  /**
   * Replaced by the "lingua_padrao" config when present; it picks the picker's default country and
   * is stored as pais for anonymous users.
   */
  private var defaultCountry = "55"

  lateinit var binding: ActivityLoginWithPhoneV2Binding
  /**
   * MODE_VALIDATE keeps the password field hidden and makes onContinue check the account;
   * MODE_LOGIN shows it and makes onContinue log in.
   */
  private var currentMode = MODE_VALIDATE


  override fun onCreate(savedInstanceState: Bundle?) {
    // Content is drawn under the system bars, so the insets listener registered at the end of
    // onCreate adds the bottom bar height as a margin on layoutMain.
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    binding = ActivityLoginWithPhoneV2Binding.inflate(layoutInflater, null, false)
    setContentView(binding.root)
    paintTitle()

    dataManager = (application as MvpApp).dataManager
    val configService: ConfigService = (application as MvpApp).configService
    userService = UserService(dataManager, configService)

    mPresenter = LoginWithPhonePresenter(dataManager, configService)
    // Attach before any request is sent, because the presenter reports every result back through
    // this view.
    mPresenter.onAttach(this)

    dialog = createDialog()
    // Linking the field lets isValidFullNumber and the validity listener judge the typed digits
    // against the selected country.
    binding.dddCCP.registerCarrierNumberEditText(binding.edtPhone)
    getCountryList()

    // A missing extra counts as true; false hides the up arrow.
    val canGoBack = intent.getBooleanExtra("canGoBack", true)

    setSupportActionBar(binding.toolbar)
    supportActionBar?.let {
      it.setDisplayHomeAsUpEnabled(canGoBack)
      it.setHomeButtonEnabled(canGoBack)
      it.title = getString(R.string.login)
      it.setLogo(R.drawable.logo_inicio_sm)
    }

    val mostrarAnon = configService.getConfigWithName("mostrar_login_anonimo")
    // toBoolean is true only for "true" in any case, so the link is hidden when the config exists
    // with any other value; a missing config leaves it visible.
    if (mostrarAnon != null && !mostrarAnon.toBoolean()) {
      binding.txtLoginAnonymous.visibility = View.INVISIBLE
    }

    val extras = intent.extras
    // In the auto-login path, return skips the click listeners, the key listeners, the country
    // default and the insets listener. A missing DDI extra becomes 0.
    if (extras != null && extras.containsKey(EXTRA_PASSWORD)) {
      val ddi = intent.getIntExtra(EXTRA_DDI, 0)
      val phone = intent.getStringExtra(EXTRA_PHONE).toString()
      val password = intent.getStringExtra(EXTRA_PASSWORD).toString()
      requestLogin(ddi, phone, password)
      return
    } else {
      val lang = configService.getConfigWithName("lingua_padrao")
      if (lang != null) defaultCountry = lang
      // An empty config value leaves the picker on its own default country.
      if (defaultCountry != "") {
        val codCountry = Utils.getCountryNameCode(defaultCountry)
        binding.dddCCP.setDefaultCountryUsingNameCode(codCountry)
        binding.dddCCP.resetToDefaultCountry()
      }

      binding.txtLoginAnonymous.setOnClickListener { loginAnonymous() }
      binding.btnContinue.setOnClickListener { onContinue() }
      binding.txtLoginForgot.setOnClickListener { openForgotActivity() }

      binding.edtPassword.setOnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
          onContinue()
          true
        } else false
      }

      // Editing the phone number sends the form back to the validation step
      binding.edtPhone.setOnKeyListener { _, _, _ ->
        if (currentMode == MODE_LOGIN)
          updateMode(MODE_VALIDATE)

        // Returning false lets the key event go on, so the typed character still reaches the phone
        // field.
        false
      }

    }

    ViewCompat.setOnApplyWindowInsetsListener(binding.layoutMain) { v, insets ->
      val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      val params = v.layoutParams as ViewGroup.MarginLayoutParams
      params.bottomMargin = systemBars.bottom
      v.layoutParams = params
      // Consuming the insets keeps child views from applying the bottom bar height a second time.
      WindowInsetsCompat.CONSUMED
    }

  }


  /**
   * Repeats the auto-login of onCreate for an instance that is already running and receives a new
   * intent carrying a password.
   */
  override fun onNewIntent(intent: Intent, caller: ComponentCaller) {
    super.onNewIntent(intent, caller)
    val extras = intent.extras
    if (extras != null && extras.containsKey(EXTRA_PASSWORD)) {
      val ddi = intent.getIntExtra(EXTRA_DDI, 0)
      val phone = intent.getStringExtra(EXTRA_PHONE).toString()
      val password = intent.getStringExtra(EXTRA_PASSWORD).toString()
      requestLogin(ddi, phone, password)
    }
  }


  private fun paintTitle() {
    val fullText = getString(R.string.lets_travel_together)

    val spannable = SpannableString(fullText)

    val textToPaint = getString(R.string.travel_together)
    // travel_together must occur inside lets_travel_together; otherwise indexOf gives -1 and
    // setSpan rejects the range.
    val start = fullText.indexOf(textToPaint)
    val end = start + textToPaint.length

    spannable.setSpan(
      ForegroundColorSpan(getColor(R.color.colorPrimary)),
      start,
      end,
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    binding.tvLoginTitle.text = spannable
  }


  private fun updateMode(mode: Int) {
    when (mode) {
      MODE_VALIDATE -> {
        binding.edtPasswordLt.visibility = View.GONE
      }
      MODE_LOGIN -> {
        binding.edtPasswordLt.visibility = View.VISIBLE
      }
    }
    // An unknown mode changes no visibility but is still stored.
    currentMode = mode
  }


  private fun onContinue() {
    if (isFormValid()) {
      // The picker gives the code as a digit string, and it is parsed to an Int here.
      val ddi = binding.dddCCP.selectedCountryCode.toInt()
      val phone = binding.edtPhone.text.toString()

      if (currentMode == MODE_LOGIN)
        requestLogin(ddi, phone, binding.edtPassword.text.toString())
      else
        requestValidateAccount(ddi, phone)
    }
  }


  private fun isFormValid(): Boolean {
    // The phone error is set before the password check, so in login mode an invalid number with an
    // empty password marks both fields and returns false.
    val phoneValid: Boolean = if (!errorPhone && binding.dddCCP.isValidFullNumber) {
      true
    } else {
      binding.edtPhone.error = resources.getString(R.string.incorrect_format)
      false
    }

    if (currentMode == MODE_LOGIN)
      if (binding.edtPassword.text.toString().isEmpty()) {
        binding.edtPassword.error = getString(R.string.field_required)
        return false
      }

    return phoneValid
  }


  private fun requestValidateAccount(ddi: Int, phone: String) {
    dialog.show()

    // On success the form moves to the password step. The code "not_found" offers registration
    // with an empty password, and any other failure shows a generic dialog.
    mPresenter.validateAccount(ddi, phone) {
      dialog.dismiss()

      if (it.success) {
        updateMode(MODE_LOGIN)
      } else {
        if (it.data == "not_found")
          askRegister(ddi, phone, "")
        else {
          val msg = getString(R.string.operation_failed)
          val title = getString(R.string.attention)
          Utils.showBasicDialog(this, title, msg, {})
        }
      }
    }

  }


  private fun requestLogin(ddi: Int, phone: String, password: String) {
    dialog.show()

    // DDI is sent as a string. The dialog stays open until a presenter callback such as
    // openMainActivity, errorResponse or onLoginSuccess closes it.
    val data = mutableMapOf(
      "ddi" to ddi.toString(),
      "password" to password,
      "phone" to phone
    )
    mPresenter.startLogin(data)
  }


  private fun getCountryList() {

    userService.getCountryList { returnModel ->
      if (returnModel.dataList.isNotEmpty()) {
        val countries = returnModel.dataList
        // Comma-separated list of country codes offered first in the picker
        var strAllowed = ""
        for (country in countries) {
          country as CountryModel
          // Each code gets a trailing comma, so entries A and B build "A,B,".
          strAllowed += country.dsSigla + ","
        }
        binding.dddCCP.setCountryPreference(strAllowed)
        // Reapplies the default country after the preference list has changed.
        binding.dddCCP.resetToDefaultCountry()
        binding.dddCCP.setPhoneNumberValidityChangeListener { isValid ->
          errorPhone = !isValid
          // The error shows only when there is text, so clearing the field does not flag it.
          if (!isValid)
            if (binding.edtPhone.text.toString().isNotEmpty())
              binding.edtPhone.error = resources.getString(R.string.incorrect_format)
        }
      }
    }

  }


  override fun askRegister(ddi: Int, phone: String, password: String) {
    // Cancel rather than dismiss. Confirming opens registration; declining only closes the dialog.
    dialog.cancel()
    val title = getString(R.string.attention)
    val msg = getString(R.string.account_not_found_register_question)
    Utils.showConfirmDialog(this, title, msg,
      { openRegisterActivity(ddi, phone, password) },
      { })

  }


  override fun openRegisterActivity(ddi: Int, phone: String, password: String) {
    val intent = Intent(this, RegisterV2Activity::class.java)
    intent.putExtra("ddi", ddi)
    intent.putExtra("phone", phone)
    // The password goes under "pass" here, unlike EXTRA_PASSWORD.
    intent.putExtra("pass", password)
    startActivity(intent)
  }


  override fun openForgotActivity() {
    startActivity(Intent(this, ForgotWithPhoneActivity::class.java))
  }


  override fun openMainActivity(showAuthorizations: Boolean) {
    if (dialog.isShowing) dialog.dismiss()
    val iMain = Intent(this, MainActivity::class.java)
    iMain.putExtra("updateMenu", true)
    iMain.putExtra("showAuthorizations", showAuthorizations)
    // The result reaches a caller that started this screen for a result. MainActivity is also
    // started directly before this screen finishes.
    setResult(Constants.RESULT_LOGIN_CODE, iMain)
    startActivity(iMain)
    finish()
  }


  override fun openConfirmationActivity(userId: UUID, ddi: Int, phone: String, pass: String) {
    dialog.cancel()
    val intent = Intent(this, UserSmsValidationActivity::class.java)
    // The LOGIN initiator tells the SMS screen where it was opened from; this activity stays on
    // the back stack.
    intent.putExtra("initiator", SmsValidationInitiator.LOGIN)
    intent.putExtra("userId", userId)
    intent.putExtra("ddi", ddi)
    intent.putExtra("phone", phone)
    intent.putExtra("password", pass)
    startActivity(intent)
  }


  override fun openSmsConfirmationActivity(data: Map<String, Any?>) {
    TODO("Not yet implemented")
  }


  /**
   * The codes "operation_failed" and "not_found" map to localized toasts; any other message is
   * shown word for word in a dialog.
   */
  override fun errorResponse(msg: String) {
    if (dialog.isShowing) dialog.dismiss()

    if (msg == "operation_failed") {
      val text = getString(R.string.operation_failed)
      Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    } else if (msg == "not_found") {
      val text = getString(R.string.phone_or_password_are_invalid)
      Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    } else {
      val title = getString(R.string.attention)
      Utils.showBasicDialog(this, title, msg, { })
    }
  }


  override fun onLoginSuccess(id: UUID, idTemp: Int, jabberId: String, isAnonUser: Boolean) {
    // The XMPP connection opens for every successful login, anonymous or not, before any profile
    // data is stored.
    userService.connectXmpp(this, "$jabberId@xmpp.service.example/8.50", idTemp.toString())

    if (isAnonUser) {
      dialog.cancel()
      // Anonymous users get a locally built profile with fixed values and finish at once, without
      // fetching data from the server.
      val userLogin = LoginModel().apply {
        this.id = idTemp.toString()
        uuid = id
        nome = getString(R.string.anonymous_login)
        email = ""
        celular = ""
        pais = defaultCountry
        recibo = "0"
        perfil = "2"
        perfil_padrao = "2"
        tipoLogin = "anonimo"
        emailAutorizacao = ""
        emailAutorizacaoConfirmado = true
        urlFotoPerfil = ""
      }
      dataManager.setDataLogin(userLogin)
      mPresenter.finishLogin(ReturnModel(true, ""))
      return
    }

    // Regular users fetch profile data with login type "comum", and finishLogin is passed as the
    // completion callback.
    userService.setLoginDataV2(this, id, idTemp, "comum", mPresenter::finishLogin)

  }


  private fun createDialog(): ProgressDialog {
    dialog = ProgressDialog(this)
    dialog.setMessage(getString(R.string.loading))
    // Non-cancelable, so the user cannot close it while a request is pending.
    dialog.setCancelable(false)
    return dialog
  }


  private fun loginAnonymous() {
    // The device's ANDROID_ID is sent under the "nrIMEI" key as the anonymous identity.
    val androidID = Settings.Secure.getString(
      contentResolver,
      Settings.Secure.ANDROID_ID
    )

    dialog.setMessage(getString(R.string.loading))
    dialog.show()

    val data = mapOf(
      "nrIMEI" to androidID
    )

    mPresenter.sendAnonymousLogin(data)
  }


  override fun onSupportNavigateUp(): Boolean {
    // Goes through the back dispatcher so any registered back callbacks run.
    onBackPressedDispatcher.onBackPressed()
    return super.onSupportNavigateUp()
  }


  companion object {
    /**
     * Extras that trigger the auto-login path in onCreate and onNewIntent; the mode constants stay
     * private to this screen.
     */
    const val EXTRA_DDI = "ddi"
    const val EXTRA_PHONE = "phone"
    const val EXTRA_PASSWORD = "password"
    private const val MODE_VALIDATE = 0
    private const val MODE_LOGIN = 1
  }

}
