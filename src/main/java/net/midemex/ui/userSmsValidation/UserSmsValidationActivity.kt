package net.midemex.ui.userSmsValidation

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityUserSmsValidationBinding
import net.midemex.enums.AccountValidationType
import net.midemex.enums.SmsValidationInitiator
import net.midemex.helpers.ProgressDialog
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.service.AccountValidationService
import net.midemex.service.ConfigService
import net.midemex.service.WsAppPassageiroCallback
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.loginWithPhone.LoginWithPhoneActivity
import net.midemex.util.Utils

/**
 * Validates the account's phone with a code sent by SMS: the account is named by its e-mail, or by
 * its id ("userId") when it comes from the phone sign-in. A login or registration then goes back to
 * its login screen, which logs in by itself with the extras handed on; the main screen's flows
 * (PROFILE, NEW_RIDE) just return.
 */
class UserSmsValidationActivity : AppCompatActivity() {

    lateinit var binding: ActivityUserSmsValidationBinding
    private lateinit var configService: ConfigService
    private lateinit var dialog: Dialog
    private val accountValidationService = AccountValidationService()
    private var userId: UUID? = null
    private var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserSmsValidationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.title = getString(R.string.validate_user_sms)

        configService = (application as MvpApp).configService
        dialog = ProgressDialog.progressDialog(this)
        userId = intent.getSerializableExtra("userId") as UUID?
        email = intent.getStringExtra("email") ?: ""

        binding.btnResend.setOnClickListener { sendToken() }
        binding.btnContinue.setOnClickListener {
            if (binding.edtCode.text.length < 6) {
                binding.edtCode.error = getString(R.string.field_required)
                return@setOnClickListener
            }
            validateToken(binding.edtCode.text.toString())
        }

        sendToken()
    }

    private fun sendToken() {
        dialog.show()
        val id = userId
        if (id != null)
            RetrofitGenerator.getWsAppPassageiroInterfaceApi(configService).sendSmsToken(id)
                .enqueue(WsAppPassageiroCallback(::onTokenSent, getString(R.string.operation_failed)))
        else
            accountValidationService.sendValidationToken(this, email, AccountValidationType.SMS, ::onTokenSent)
    }

    private fun onTokenSent(returned: ReturnModel) {
        dialog.dismiss()
        if (!returned.success) errorResponse(returned.message)
        else if (returned.message.isNotEmpty()) Toast.makeText(this, returned.message, Toast.LENGTH_LONG).show()
    }

    private fun validateToken(token: String) {
        dialog.show()
        val id = userId
        if (id != null)
            RetrofitGenerator.getWsAppPassageiroInterfaceApi(configService).validateSmsToken(id, mapOf("token" to token))
                .enqueue(WsAppPassageiroCallback(::onValidated, getString(R.string.operation_failed)))
        else
            accountValidationService.validateAccountToken(this, email, token, AccountValidationType.SMS, ::onValidated)
    }

    private fun onValidated(returned: ReturnModel) {
        dialog.dismiss()
        if (!returned.success) {
            errorResponse(returned.message)
            return
        }
        val initiator = intent.getSerializableExtra("initiator") as SmsValidationInitiator?
        if (initiator == SmsValidationInitiator.LOGIN || initiator == SmsValidationInitiator.REGISTER) {
            // The extras hold the password, so the login screen logs in at once; CLEAR_TOP goes back
            // to the one below instead of stacking a second
            val login = Intent(this, if (userId != null) LoginWithPhoneActivity::class.java else LoginActivity::class.java)
            login.putExtras(intent)
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(login)
        }
        finish()
    }

    private fun errorResponse(msg: String) {
        Utils.showBasicDialog(this, getString(R.string.attention), msg) {}
    }
}
