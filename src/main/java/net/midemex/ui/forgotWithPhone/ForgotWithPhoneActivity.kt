package net.midemex.ui.forgotWithPhone

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityForgotWithPhoneBinding
import net.midemex.helpers.ProgressDialog
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.service.ConfigService
import net.midemex.service.WsAppPassageiroCallback
import net.midemex.util.Utils

/**
 * Password recovery of the phone sign-in: the phone sign-in service sends a new password by SMS to
 * the account of the phone.
 */
class ForgotWithPhoneActivity : AppCompatActivity() {

    lateinit var binding: ActivityForgotWithPhoneBinding
    private lateinit var configService: ConfigService
    private lateinit var dialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForgotWithPhoneBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.title = getString(R.string.forgot_password)
        configService = (application as MvpApp).configService
        dialog = ProgressDialog.progressDialog(this)

        // As on the phone sign-in: the picker starts on the branch's country
        binding.dddCCP.registerCarrierNumberEditText(binding.edtPhone)
        // With no "lingua_padrao" setting the fallback is "55". An empty setting leaves the picker
        // on its own default.
        val defaultCountry = configService.getConfigWithName("lingua_padrao") ?: "55"
        if (defaultCountry != "") {
            binding.dddCCP.setDefaultCountryUsingNameCode(Utils.getCountryNameCode(defaultCountry))
            // Setting the default alone doesn't change the current selection, so the picker is
            // reset onto it.
            binding.dddCCP.resetToDefaultCountry()
        }

        binding.btnSend.setOnClickListener { recoverPassword() }
    }

    private fun recoverPassword() {
        if (!binding.dddCCP.isValidFullNumber) {
            binding.edtPhone.error = getString(R.string.incorrect_format)
            return
        }
        dialog.show()
        RetrofitGenerator.getWsAppPassageiroInterfaceApi(configService)
            .recoverPassword(binding.dddCCP.selectedCountryCode.toInt(), binding.edtPhone.text.toString())
            .enqueue(WsAppPassageiroCallback(::onAnswer, getString(R.string.operation_failed)))
    }

    // Once the user has read where the new password went, the screen closes
    private fun onAnswer(returned: ReturnModel) {
        dialog.dismiss()
        // The message is shown unchanged, and the screen closes only when recovery succeeded.
        Utils.showBasicDialog(this, getString(R.string.attention), returned.message) { if (returned.success) finish() }
    }
}
