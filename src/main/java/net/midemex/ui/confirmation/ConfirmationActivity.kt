/*
 * Screen shown after registration to confirm the user's email, either by a link or by a typed
 * code, depending on the "tipo_validacao_email" config. Values from the starting intent are kept
 * in fields and passed on to the SMS validation screen when the "valida_usuario_sms" config is
 * true. The continue button checks the code through AccountValidationService in token mode, or
 * else moves straight to SMS validation or closes the screen; the resend button posts a
 * resend-email envelope through ConfirmationPresenter. Results come back through the view
 * callbacks errorResponse, successResponse and openLoginActivity, each of which dismisses the
 * shared progress dialog.
 */
package net.midemex.ui.confirmation

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityConfirmationBinding
import net.midemex.enums.AccountValidationType
import net.midemex.enums.EmailValidationType
import net.midemex.enums.SmsValidationInitiator
import net.midemex.model.GenericModel
import net.midemex.service.AccountValidationService
import net.midemex.service.ConfigService
import net.midemex.ui.userSmsValidation.UserSmsValidationActivity
import net.midemex.util.Utils

class ConfirmationActivity : AppCompatActivity(), ConfirmationMvpView {

    private lateinit var mConfirmationPresenter: ConfirmationPresenter<ConfirmationMvpView>
    private lateinit var dialog: ProgressDialog
    private var email: String = ""
    private var loginOrigin: String = ""
    private var password: String = ""
    private var providerUserId: String = ""
    private var name: String = ""
    lateinit var binding: ActivityConfirmationBinding
    lateinit var configService: ConfigService
    lateinit var accountValidationService: AccountValidationService
    /**
     * Starts as LINK and switches to TOKEN in onCreate only when the config asks for it; the
     * continue button branches on it.
     */
    private var emailValidationType: EmailValidationType = EmailValidationType.LINK

    /**
     * Keys read from the starting intent's extras.
     */
    companion object {
        const val EXTRA_EMAIL = "email"
        const val EXTRA_LOGIN_ORIGIN = "cdTipoLoginOrigem"
        const val EXTRA_NAME = "name"
        const val EXTRA_PASSWORD = "password"
        const val EXTRA_PROVIDER_USER = "provider"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityConfirmationBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)

        val dataManager: DataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService
        accountValidationService = AccountValidationService()

        mConfirmationPresenter = ConfirmationPresenter(dataManager)
        // Attached before the click listeners are set, so the presenter has this view before
        // resendConfirmationEmail can call sendRequest.
        mConfirmationPresenter.onAttach(this)

        dialog = ProgressDialog(this)

        val extras: Bundle? = intent.extras
        extras?.let {
            // The extras are read only when an email key is present; each missing key then falls
            // back to an empty string, and without an email key all these fields stay empty.
            if (it.containsKey(EXTRA_EMAIL)) {
                email = it.getString(EXTRA_EMAIL, "")
                loginOrigin = it.getString(EXTRA_LOGIN_ORIGIN, "")
                name = it.getString(EXTRA_NAME, "")
                password = it.getString(EXTRA_PASSWORD, "")
                providerUserId = it.getString(EXTRA_PROVIDER_USER, "")
            }
        }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        binding.btnResend.setOnClickListener { resendConfirmationEmail() }

        if (useTokenValidation()) {
            emailValidationType = EmailValidationType.TOKEN
            binding.edtCode.isVisible = true
            binding.edtCode.requestFocus()
        } else {
            binding.edtCode.isVisible = false
        }

        binding.btnContinue.setOnClickListener {
            if (emailValidationType == EmailValidationType.TOKEN) {
                // Fewer than six characters blocks the request and flags the field; longer input
                // is sent as typed.
                if (binding.edtCode.text.length < 6) {
                    binding.edtCode.error = getString(R.string.field_required)
                    return@setOnClickListener
                }

                validateToken()
                return@setOnClickListener
            }

            // In link mode nothing is checked here, so the flow moves on to SMS validation or
            // closes the screen.
            if (callSmsValidation()) {
                openSmsValidationActivity()
                return@setOnClickListener
            }

            openLoginActivity("")
        }
    }

    override fun openLoginActivity(msg: String) {
        dialog.dismiss()
        // Wait longer when a message is shown
        var waitTime: Int = 10
        if (msg != "") {
            waitTime = 1000
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
        // Sleeping on a separate thread keeps the UI thread free; finish is called after 1000 ms
        // when a message was shown, otherwise after 10 ms.
        val thread = object : Thread() {
            override fun run() {
                Thread.sleep(waitTime.toLong())
                finish()
            }
        }
        thread.start()
    }

    override fun openSmsValidationActivity() {
        // Forwards the same registration values under the same keys the screen was started with,
        // with REGISTER as the initiator.
        val intent = Intent(this, UserSmsValidationActivity::class.java).apply {
            putExtra(
                "initiator",
                SmsValidationInitiator.REGISTER
            )
            putExtra("cdTipoLoginOrigem", loginOrigin)
            putExtra("name", name)
            putExtra("password", password)
            putExtra("provider", providerUserId)
            putExtra("email", email)
        }
        startActivity(intent)
        // finish removes this screen from the back stack, so going back from SMS validation does
        // not return here.
        finish()
    }

    override fun errorResponse(msg: String) {
        dialog.dismiss()
        // The literal key "operation_failed" is swapped for its localised string; any other
        // message is shown as received.
        val text = if (msg == "operation_failed") getString(R.string.operation_failed) else msg
        Utils.showBasicDialog(this, getString(R.string.attention), text) {}
    }

    override fun successResponse(msg: String) {
        dialog.dismiss()
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    private fun resendConfirmationEmail() {
        dialog.setMessage(getString(R.string.loading))
        dialog.show()

        // Falls back to a fixed portal address when the "link_perfil" config is missing.
        val baseAddress = configService.getConfigWithName("link_perfil") ?: "https://portal.cabnet.example"
        val genericParameters: Map<String, Any> = mapOf(
            "dsEmail" to email,
            "dsDns" to baseAddress.replace("http://", "").replace("https://", ""),
            "cdTipoPlataforma" to 2,
            "uiApp" to "00000000-0000-0000-0000-000000000000",
            "nrVersaoApp" to "8.50"
        )

        val envelope = GenericModel().reenviarEmailConfirmacao(genericParameters)
        mConfirmationPresenter.sendRequest(envelope)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun callSmsValidation(): Boolean {
        // A missing config, or any value other than "true" in any letter case, gives false.
        return configService.getConfigWithName("valida_usuario_sms")?.toBoolean()
            ?: false
    }

    /**
     * A missing config counts as LINK, so token mode is used only when the config equals TOKEN's
     * type exactly.
     */
    private fun useTokenValidation(): Boolean {
        val type =
            configService.getConfigWithName("tipo_validacao_email")
                ?: EmailValidationType.LINK.type
        return type == EmailValidationType.TOKEN.type
    }

    private fun validateToken() {
        // The progress dialog stays up until one of the result paths dismisses it.
        dialog.setMessage(getString(R.string.loading))
        dialog.show()

        accountValidationService.validateAccountToken(
            this,
            email,
            binding.edtCode.text.toString(),
            AccountValidationType.EMAIL
        ) {
            // On success the same SMS config decides the next step as in link mode, and the
            // service's message becomes the toast shown by openLoginActivity.
            if (!it.success) {
                errorResponse(it.message)
            } else {
                if (callSmsValidation()) {
                    openSmsValidationActivity()
                } else {
                    openLoginActivity(it.message)
                }
            }
        }
    }
}
