/*
 * Runs the login screen: it builds a LoginPresenter from the application's data manager and config
 * service, attaches itself as the view, and sends credential maps to it. Those maps come from the
 * email and password form, a Google sign-in result, extras in the launching intent, and an
 * anonymous login keyed by the device id. Facebook login is started here, and its callback is
 * registered on a CallbackManager that onActivityResult feeds. The presenter answers through the
 * LoginMvpView overrides, and most of them dismiss the shared progress dialog before they
 * navigate. usedEmail, set by requestLogin, is what the confirmation screens receive.
 */
package net.midemex.ui.login

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.View.OnKeyListener
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityLoginBinding
import net.midemex.enums.SmsValidationInitiator
import net.midemex.model.GenericModel
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.confirmation.ConfirmationActivity
import net.midemex.ui.forgot.ForgotActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.register.RegisterActivity
import net.midemex.ui.userSmsValidation.UserSmsValidationActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

class LoginActivity : AppCompatActivity(), LoginMvpView {

    lateinit var binding: ActivityLoginBinding
    private lateinit var mLoginPresenter: LoginPresenter<LoginMvpView>
    private lateinit var dialog: ProgressDialog
    /**
     * Request code for the Google sign-in intent; onActivityResult matches it to send the result
     * to handleSignInResult.
     */
    private val RC_SIGN_IN = 6
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Null until a social button is tapped, and recreated on each tap, so onActivityResult
     * forwards results to it only after such a tap.
     */
    private var callbackManager: CallbackManager? = null //facebook
    /**
     * Set by requestLogin before the presenter is called, so openConfirmationActivity and
     * openSmsConfirmationActivity pass on the email of the latest form, intent or Google login.
     * The anonymous path leaves it unchanged.
     */
    var usedEmail: String = ""


    /**
     * openSmsConfirmationActivity writes these same keys that onCreate reads back, so an intent
     * carrying EXTRA_PASSWORD starts a login as soon as the screen opens.
     */
    companion object {
        const val EXTRA_EMAIL = "email"
        const val EXTRA_PASSWORD = "password"
        const val EXTRA_LOGIN_ORIGIN = "cdTipoLoginOrigem"
        const val EXTRA_NAME = "name"
        const val EXTRA_PROVIDER_USER = "provider"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)

        val dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        mLoginPresenter = LoginPresenter(dataManager, configService)
        // The presenter must be attached before any requestLogin call, including the automatic one
        // from intent extras a few lines below.
        mLoginPresenter.onAttach(this)
        dialog = ProgressDialog(this)

        //ACTION BAR
        val canGoBack = intent.getBooleanExtra("canGoBack", true)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(canGoBack)
        supportActionBar?.setHomeButtonEnabled(canGoBack)
        supportActionBar?.setTitle(getString(R.string.login))

        if (intent.extras != null) {
            val bundle: Bundle = intent.extras!!
            // Only the password key's presence is checked. Any other extra that is absent reaches
            // requestLogin as the text "null", because toString on a null String yields that. For
            // example, an intent without EXTRA_NAME sends dsNome "null".
            if (bundle.containsKey(EXTRA_PASSWORD)) {
                requestLogin(
                    intent.getStringExtra(EXTRA_EMAIL).toString(),intent.getStringExtra(
                        EXTRA_PASSWORD
                    ).toString(),intent.getStringExtra(EXTRA_LOGIN_ORIGIN).toString(),intent.getStringExtra(
                        EXTRA_NAME
                    ).toString(),intent.getStringExtra(EXTRA_PROVIDER_USER).toString()
                )
            }
        }

        binding.toolbar.setNavigationOnClickListener {
            if(canGoBack) {
                onBackPressedDispatcher.onBackPressed()
            }
        }

        //login Google
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)
        // Clears any earlier Google session so that the next Gmail tap runs a new sign-in.
        googleSignInClient?.signOut()

        binding.gmailButton?.setOnClickListener {
            val signInIntent = googleSignInClient!!.signInIntent
            callbackManager = CallbackManager.Factory.create()
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }

        //Login Facebook
        binding.fbButton?.setOnClickListener {
            // Logs out of any earlier Facebook session before requesting public_profile and email.
            // The callback registered just after receives the outcome once onActivityResult
            // forwards it to callbackManager.
            LoginManager.getInstance().logOut()
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().logInWithReadPermissions(
                this,
                listOf("public_profile", "email")
            );
            LoginManager.getInstance()
                .registerCallback(callbackManager!!, FacebookLoginCallback(this));
        }

        //Caso login normal
        binding.btnLogin.setOnClickListener {
            verifyLogin()
        }

        //Esqueceu
        binding.txtLoginForgot.setOnClickListener {
            openForgotActivity()
        }

        //Registro
        binding.txtLoginRegister.setOnClickListener {
            openRegisterActivity("", "", "", "")
        }

        binding.txtLoginAnonymous.setOnClickListener {
            loginAnonymous()
        }

        //Login anonimo
        val loginAnonimo = configService.getConfigWithName("mostrar_login_anonimo")
        // A null config leaves the link visible. toBoolean is true only for "true" in any case, so
        // a value such as "1" or "yes" hides it. INVISIBLE keeps its layout space.
        if (loginAnonimo != null) {
            if (!loginAnonimo.toBoolean()) {
                binding.txtLoginAnonymous.visibility =
                    View.INVISIBLE // o INVISIBLE es para invisible pero consume espacio
            }
        }

        //Mostrar redes sociais
        val redesSociais = configService.getConfigWithName("mostrar_redes")
        // Same rule as above: any value other than "true" hides both social buttons and the
        // separator text.
        if (redesSociais != null) {
            if (!redesSociais.toBoolean()) {
                binding.FrameLayoutFacebook.visibility = View.INVISIBLE
                binding.FrameLayoutGmail.visibility = View.INVISIBLE
                binding.orText.visibility = View.INVISIBLE
            }
        }

        //Cadastro habilitado?
        val cadastro = configService.getConfigWithName("tipo_cadastro")
        if (cadastro != null) {
            // Only the exact value "SEM" hides the register link; null or any other value keeps
            // it.
            if (cadastro == "SEM") {
                binding.txtLoginRegister.visibility = View.INVISIBLE
            }
        }
        // Submits on the release of Enter and consumes that event; the key-down and all other keys
        // return false so the field still handles them.
        binding.edtLoginPassword.setOnKeyListener(OnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                verifyLogin()
                return@OnKeyListener true
            }
            false
        })
    }

    /**
     * Extras are added only when both name and email are non-empty; the register link passes four
     * empty strings, so RegisterActivity gets a bare intent. It is started for result so that
     * onActivityResult can open MainActivity when it returns RESULT_LOGIN_CODE.
     */
    override fun openRegisterActivity(name: String, email: String, origem: String, userId: String) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        val it = Intent(this, RegisterActivity::class.java)
        if(name != "" && email != "") {
            it.putExtra("name", name)
            it.putExtra("email", email)
            it.putExtra("origem", origem)
            it.putExtra("userId", userId)
        }
        startActivityForResult(it, Constants.REQUEST_LOGIN_CODE)
    }

    override fun openForgotActivity() {
        startActivity(Intent(this, ForgotActivity::class.java))
    }

    /**
     * setResult passes the same intent back to any caller that started this screen for result, and
     * then MainActivity is started directly and this screen finishes.
     */
    override fun openMainActivity(showAuthorizations: Boolean) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        val returnIntent = Intent(this, MainActivity::class.java)
        returnIntent.putExtra("updateMenu", true)
        returnIntent.putExtra("showAuthorizations", showAuthorizations)
        setResult(Constants.RESULT_LOGIN_CODE, returnIntent)
        startActivity(returnIntent)
        finish()
    }

    override fun openConfirmationActivity() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        val it = Intent(this, ConfirmationActivity::class.java)
        it.putExtra("email", usedEmail)
        startActivity(it)
    }

    /**
     * Copies the presenter's map into extras under the keys onCreate reads. A missing entry
     * becomes the text "null" through toString; for example, no providerUserId gives "null".
     */
    override fun openSmsConfirmationActivity(data: Map<String, Any>) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        val it = Intent(this, UserSmsValidationActivity::class.java)
        it.putExtra("initiator", SmsValidationInitiator.LOGIN)
        it.putExtra("email", usedEmail)

        it.putExtra(EXTRA_LOGIN_ORIGIN, data["cdTipoLoginOrigem"].toString())
        it.putExtra(EXTRA_NAME, data["dsNome"].toString())
        it.putExtra(EXTRA_PASSWORD, data["dsSenha"].toString())
        it.putExtra(EXTRA_PROVIDER_USER, data["providerUserId"].toString())

        startActivity(it)
    }

    /**
     * The "operation_failed" code gets a short toast; any other text is shown verbatim in a
     * dialog.
     */
    override fun errorResponse(msg: String) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        if (msg == "operation_failed") {
            Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT).show()
        } else {
            Utils.showBasicDialog(this, getString(R.string.attention), msg) {}
        }
    }

    private fun verifyLogin() {
        // Whitespace counts as input. When a field is empty, each empty field gets the required
        // error and no request is sent.
        if (binding.edtLoginEmail.text.toString().isNotEmpty() && binding.edtLoginPassword.text.toString().isNotEmpty()) {
            requestLogin(binding.edtLoginEmail.text.toString(), binding.edtLoginPassword.text.toString())
        } else {
            if (binding.edtLoginEmail.text.toString().isEmpty()) {
                binding.edtLoginEmail.error = getString(R.string.field_required)
            }
            if (binding.edtLoginPassword.text.toString().isEmpty()) {
                binding.edtLoginPassword.error = getString(R.string.field_required)
            }
        }
    }

    /**
     * The defaults fit the form login: origem "1", with empty name and userId. Google passes "3",
     * the user's display name and account id, with an empty password. All values are strings, and
     * cdFilial and cdApp come from configService.
     */
    fun requestLogin(email: String, pass: String, origem: String = "1", name: String="", userId: String="") {
        dialog.setMessage(getString(R.string.loading))
        dialog.show()
        usedEmail = email
        val configService = (application as MvpApp).configService
        val map = mutableMapOf("cdTipoLoginOrigem" to origem,
                                    "dsLogin" to email,
                                    "dsNome" to name,
                                    "dsSenha" to pass,
                                    "cdFilial" to configService.cdFilial,
                                    "providerUserId" to userId,
                                    "cdApp" to configService.getCdApp(),
                                    "cdTipoOrigem" to "6",
                                    "uiAPP" to "YOUR_APP_ID")
        mLoginPresenter.startLogin(map,this)
    }

    /**
     * Does not go through requestLogin: the map is wrapped by GenericModel into an envelope for
     * sendAnonymousLogin, and usedEmail is left as it was. Here cdTipoLoginOrigem is the Int 4,
     * not a string.
     */
    private fun loginAnonymous() {

            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

            dialog.setMessage(getString(R.string.loading))
            dialog.show()

            val map = mapOf(
                "cdTipoOrigem" to "6",
                "cdTipoLoginOrigem" to 4,
                "cdUI" to androidId,
                "dsEmail" to "",
                "nrTelefone" to "",
                "cdFilial" to "449",
                "cdApp" to "YOUR_APP_ID"
            )
            val envelope: RequestGenericEnvelope = GenericModel().loginAnonimo(map)
            mLoginPresenter.sendAnonymousLogin(this, envelope)
    }

    private fun onLoggedIn(googleSignInAccount: GoogleSignInAccount) {
        // The !! operators throw if the account has no email or display name.
        val account = googleSignInAccount.email!!
        Log.e("account", account)
        val name = googleSignInAccount.displayName!!
        Log.e("account", name)

    }

    //ao logar no login social
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            // If email, display name or id is null, nothing is sent and no dialog appears.
            if( account.email != null && account.displayName != null && account.id != null) {
                requestLogin(account.email!!, "", "3", account.displayName!!, account.id!!)
            }
        } catch (e: ApiException) {
            Log.e("TAG_GOOGLE Err", e.message.toString())
            Log.e("TAG_GOOGLE Err", e.statusCode.toString())

            // The toast puts the status code first, so code N shows as "(N) " followed by the
            // operation-failed text.
            Toast.makeText(
                this,
                "(" + e.statusCode + ") " + getString(R.string.operation_failed),
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {

            Toast.makeText(
                this,
                 getString(R.string.operation_failed),
                Toast.LENGTH_LONG
            ).show()
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Google results go to handleSignInResult. Any other request that returns
        // RESULT_LOGIN_CODE with data opens MainActivity with the returned showAuthorizations
        // flag, which is false when the extra is absent.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else if (resultCode == Constants.RESULT_LOGIN_CODE && data != null) {
            val showAuthorizations = data.getBooleanExtra("showAuthorizations", false)
            openMainActivity(showAuthorizations)
        }
        // Runs for every result, Google ones included, once a social button has created the
        // manager; this is how the Facebook callback receives its login outcome.
        if (callbackManager != null) {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }
}
