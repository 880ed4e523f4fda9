/*
 * Builds a form with one EditText for each field the server lists for the client and authorization
 * of the ride. The listaClassificadorCorrida answer creates the fields and enables submit, and
 * with autoValidate the form is sent at once. sendForm goes through the fields in order and stops
 * at the first required one that is empty. Otherwise it stores a single form in
 * classificatorsFormService.arrayFormAut and returns RESULT_CLASSIFICATORS_CODE.
 */
package net.midemex.ui.classificators

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRequestFormBinding
import net.midemex.model.FormAuthorization
import net.midemex.model.GenericModel
import net.midemex.service.UserService
import net.midemex.util.Constants

/**
 * The classificators (cost centre, project, ...) the client of the ride's authorization asks for.
 * They are typed in when the payment lets the passenger add them (canAdd), or taken as the server
 * fills them and sent at once (autoValidate).
 */
class ClassificatorsActivity : AppCompatActivity() {

    lateinit var binding: ActivityRequestFormBinding
    /**
     * Each pair keeps the server's field map next to its EditText, in display order, so sendForm
     * can read stObrigatorio and dsTipoCampo for each typed value.
     */
    private val fields = ArrayList<Pair<Map<*, *>, EditText>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestFormBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.classificators)

        // Both extras default to false: the fields are read-only, and nothing is sent until the
        // user taps submit.
        val canAdd = intent.getBooleanExtra("canAdd", false)
        val autoValidate = intent.getBooleanExtra("autoValidate", false)
        val app = application as MvpApp
        val data = mapOf(
            "cdPessoaUsuario" to app.dataManager.dataLogin_2.id,
            "cdPessoaCliente" to intent.getStringExtra("clientId"),
            "cdPessoaAutorizado" to intent.getStringExtra("authorizationId"),
            "cdTipoOrigem" to "6",
            "cdFilial" to app.configService.cdFilial,
            "cdApp" to app.configService.cdApp
        )
        UserService(app.dataManager, app.configService).request(GenericModel().listaClassificadorCorrida(data)) { returned ->
            binding.progressBar.visibility = View.GONE
            // A failed listing closes the screen without setting a result, so the caller gets no
            // classificators.
            if (!returned.success) {
                Toast.makeText(this, returned.message.ifEmpty { getString(R.string.operation_failed) }, Toast.LENGTH_LONG).show()
                finish()
                return@request
            }
            // The fields as the server sent them (dsTipoCampo, dsCampo, stObrigatorio, dsPessoaCampoLista)
            val objeto = returned.Retorno?.get("oObjeto")
            // oObjeto may be a single map or a list of maps; a single one is wrapped, and a null
            // one yields no fields.
            for (field in if (objeto is List<*>) objeto else listOfNotNull(objeto)) {
                field as Map<*, *>
                val editText = EditText(this)
                editText.hint = field["dsCampo"]?.toString()
                editText.setText(field["dsPessoaCampoLista"]?.toString())
                // With canAdd false, the value the server filled in is shown but cannot be edited.
                editText.isEnabled = canAdd
                binding.formLayout.addView(editText)
                fields.add(Pair(field, editText))
            }
            // Submit is enabled only here, after every field exists.
            binding.btnSubmit.isEnabled = true
            binding.btnSubmit.setOnClickListener { sendForm() }
            // If a required field arrives empty, the automatic send stops with the error shown and
            // the screen stays open.
            if (autoValidate) sendForm()
        }
    }

    private fun sendForm() {
        val form = ArrayList<FormAuthorization>()
        for ((field, editText) in fields) {
            val value = editText.text.toString().trim()
            // stObrigatorio is compared with the string "1"; any other value, or a missing key,
            // makes the field optional. For example, a field with "1" and blank text gets the
            // error, and nothing is stored.
            if (field["stObrigatorio"] == "1" && value.isEmpty()) {
                editText.error = getString(R.string.field_required)
                // Returns at the first failing field, so later fields are not checked and no
                // partial form is stored.
                return
            }
            form.add(FormAuthorization().apply {
                // A missing dsTipoCampo key turns into the text "null" through toString.
                dsTipoCampo = field["dsTipoCampo"].toString()
                dsPessoaCampoLista = value
            })
        }
        // One form: the ride's own authorization
        (application as MvpApp).classificatorsFormService.arrayFormAut = arrayListOf(form)
        setResult(Constants.RESULT_CLASSIFICATORS_CODE)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
