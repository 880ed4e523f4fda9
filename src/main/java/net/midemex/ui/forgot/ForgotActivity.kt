/*
 * Sends a password-recovery request for the typed e-mail and shows the server's answer in a
 * dialog. A tap on send checks the e-mail first and sends nothing if it is invalid. Otherwise it
 * shows the progress dialog and enqueues recuperarSenha with the e-mail and the branch and app
 * codes from configService. Both callback paths end in onAnswer, which dismisses that dialog, so
 * onCreate must create it before any click.
 */
package net.midemex.ui.forgot

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityForgotBinding
import net.midemex.helpers.ProgressDialog
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Password recovery of the e-mail sign-in: the server mails the account's owner a new password
 * (recuperarSenha) and says so in its message.
 */
class ForgotActivity : AppCompatActivity() {

    lateinit var binding: ActivityForgotBinding
    private lateinit var dialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForgotBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.title = getString(R.string.forgot_password)
        dialog = ProgressDialog.progressDialog(this)

        binding.btnSend.setOnClickListener { recoverPassword() }
    }

    private fun recoverPassword() {
        val email = binding.edtEmail.text.toString()
        // An empty field gets the "required" error, and any other invalid text gets the "format"
        // error; no request is made in either case.
        if (!Utils.isEmailValid(email)) {
            binding.edtEmail.error = getString(if (email.isEmpty()) R.string.field_required else R.string.incorrect_format)
            return
        }
        dialog.show()
        val configService = (application as MvpApp).configService
        val data = mapOf(
            "dsEmail" to email,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp
        )
        // The answer arrives asynchronously, so the progress dialog stays up until onAnswer runs.
        RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().recuperarSenha(data))
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    // A missing body or a null ResponseData becomes a failed ReturnModel with an
                    // empty message, which onAnswer turns into the generic failure text.
                    onAnswer(response.body()?.ResponseData as ReturnModel? ?: ReturnModel(false, ""))
                }

                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    // A network error takes the same path as an empty answer: failure with no
                    // message.
                    onAnswer(ReturnModel(false, ""))
                }
            })
    }

    // Once the user has read where the new password went, the screen closes
    private fun onAnswer(returned: ReturnModel) {
        dialog.dismiss()
        // A failed answer keeps the server's message if it has one. For example,
        // ReturnModel(false, "") shows operation_failed, while a success shows its message
        // unchanged.
        val msg = if (returned.success) returned.message else returned.message.ifEmpty { getString(R.string.operation_failed) }
        Utils.showBasicDialog(this, getString(R.string.attention), msg) { if (returned.success) finish() }
    }
}
