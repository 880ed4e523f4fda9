/*
 * Shows the company and profile of the current login and edits the e-mail that links a phone user
 * to companies. The e-mail and its confirmation state come from dataLogin_2. Saving checks the
 * address format, sends alteraDadosUsuario through UserService, and closes with RESULT_OK only
 * when the server accepts it.
 */
package net.midemex.ui.companyProfile

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityCompanyProfileBinding
import net.midemex.model.GenericModel
import net.midemex.service.UserService
import net.midemex.util.Utils

/**
 * Phone sign-in users are linked to their companies by the e-mail the company authorized
 * (emailAutorizacao). Saving another one returns RESULT_OK, so the main screen reloads the profile
 * and the authorizations of that e-mail.
 */
class CompanyProfileActivity : AppCompatActivity() {
    lateinit var binding: ActivityCompanyProfileBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCompanyProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.company_profile)
        val dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService

        val login = dataManager.dataLogin_2
        // Only non-empty names are joined: client "X" with an empty profile shows "X" with no
        // dash, and both set shows "X - Y".
        binding.textCompany.text = listOfNotNull(login.nomeCliente, login.nomePerfil).filter { it.isNotEmpty() }.joinToString(" - ")
        binding.edtEmail.setText(login.emailAutorizacao)
        // No status line appears while no e-mail is stored yet.
        if (!login.emailAutorizacao.isNullOrEmpty()) {
            binding.textEmailStatus.setText(if (login.emailAutorizacaoConfirmado) R.string.company_email_confirmed else R.string.company_email_pending)
        }

        binding.btnSave.setOnClickListener {
            val email = binding.edtEmail.text.toString().trim()
            // A badly formed address stops here and nothing is sent.
            if (!Utils.isEmailValid(email)) {
                binding.edtEmail.error = getString(R.string.incorrect_format)
                return@setOnClickListener
            }
            val data = mapOf(
                "cdPessoaUsuario" to login.id,
                "emailAutorizacao" to email,
                "cdTipoOrigem" to "6",
                "cdFilial" to configService.cdFilial,
                "cdApp" to configService.cdApp
            )
            // A new UserService is made for each tap; on failure the screen stays open so the
            // address can be corrected and saved again.
            UserService(dataManager, configService).request(GenericModel().alteraDadosUsuario(data)) { result ->
                if (!result.success) {
                    Toast.makeText(this, result.message.ifEmpty { getString(R.string.operation_failed) }, Toast.LENGTH_LONG).show()
                    return@request
                }
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
