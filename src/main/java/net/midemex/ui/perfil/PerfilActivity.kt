/*
 * Fills the form from the stored login record and checks that name and phone are filled. It then
 * sends alteraDadosUsuario with the edited fields and persists the record through setDataLogin
 * only after the server accepts them. The logout button returns its code without saving anything.
 * onCreate sets dataManager and configService, and save reads them.
 */
package net.midemex.ui.perfil

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityPerfilBinding
import net.midemex.helpers.ProgressDialog
import net.midemex.model.GenericModel
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.util.Constants

/**
 * The user's own data (name, mobile phone, e-mail), changed at the server and then in the login
 * record. Returns 25 once saved; 55 asks the main screen to log the user out.
 */
class PerfilActivity : AppCompatActivity() {
    lateinit var binding: ActivityPerfilBinding
    private lateinit var dataManager: DataManager
    private lateinit var configService: ConfigService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPerfilBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.profile)
        dataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService

        val login = dataManager.dataLogin_2
        binding.edtName.setText(login.nome)
        binding.edtPhone.setText(login.celular)
        binding.edtEmail.setText(login.email)

        binding.btnSave.setOnClickListener { save() }
        binding.btnLogout.setOnClickListener {
            setResult(Constants.RESULT_LOGOUT_USER)
            finish()
        }
    }

    private fun save() {
        // The ride request sends the user here while the name or the phone is missing
        for (field in listOf(binding.edtName, binding.edtPhone)) {
            // The loop stops at the first blank field, so one error shows at a time and the name
            // is checked before the phone; the e-mail may stay blank.
            if (field.text.isBlank()) {
                field.error = getString(R.string.field_required)
                return
            }
        }

        // The trimmed values are written into this login object before the request is sent, and
        // setDataLogin stores it only on a successful answer.
        val login = dataManager.dataLogin_2
        login.nome = binding.edtName.text.toString().trim()
        login.celular = binding.edtPhone.text.toString().trim()
        login.email = binding.edtEmail.text.toString().trim()
        // cdTipoOrigem "6" is the same origin value that the list and ride-status requests in
        // these screens send.
        val data = mapOf(
            "cdPessoaUsuario" to login.id,
            "nome" to login.nome,
            "celular" to login.celular,
            "email" to login.email,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp
        )

        val dialog = ProgressDialog.progressDialog(this)
        dialog.show()
        UserService(dataManager, configService).request(GenericModel().alteraDadosUsuario(data)) { result ->
            dialog.dismiss()
            // On failure the dialog is already dismissed and the screen stays open with the edits
            // still in the fields; an empty server message falls back to the generic failure text.
            if (!result.success) {
                Toast.makeText(this, result.message.ifEmpty { getString(R.string.operation_failed) }, Toast.LENGTH_LONG).show()
                return@request
            }
            dataManager.setDataLogin(login)
            setResult(Constants.RESULT_PERFIL_CODE)
            finish()
        }
    }
}
