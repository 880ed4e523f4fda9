/*
 * Lists the login's credit cards and opens IframeCard to add one. getCards sends
 * listaCartaoCredito with the login's user, the client and the configured operator type, then
 * shows one row per dsCartao. The list loads again when IframeCard closes with RESULT_IFRAME_CODE.
 */
package net.midemex.ui.creditCard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityRequestListBinding
import net.midemex.model.GenericModel
import net.midemex.service.UserService
import net.midemex.ui.iframeCard.IframeCard
import net.midemex.util.Constants
import net.midemex.util.Utils

/**
 * The user's credit cards kept by the branch's card operator; a new one is added on the
 * operator's page (IframeCard).
 */
class CreditCardActivity : AppCompatActivity() {

    lateinit var binding: ActivityRequestListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.payment_methods)

        // The add button is labelled here but made visible only after the first answer arrives.
        binding.btnAction.setText(R.string.add_card)
        binding.btnAction.setOnClickListener {
            startActivityForResult(Intent(this, IframeCard::class.java), Constants.REQUEST_IFRAME_CODE)
        }
        getCards()
    }

    private fun getCards() {
        val app = application as MvpApp
        val login = app.dataManager.dataLogin_2
        val data = mapOf(
            "cdPessoaUsuario" to login.id,
            "cdPessoaCliente" to login.pessoaCliente,
            "cdTipoOperadora" to (app.configService.getConfigWithName("tipo_operadora_credito") ?: ""),
            "cdTipoOrigem" to "6",
            "cdFilial" to app.configService.cdFilial,
            "cdApp" to app.configService.cdApp
        )
        // The waiting state stays until the callback calls loaded.
        Utils.waiting(binding.root)
        // The callback does not read success, so whatever dataList holds is shown; an empty list
        // reveals textStatus.
        UserService(app.dataManager, app.configService).request(GenericModel().listaCartaoCredito(data)) { returned ->
            val cards = returned.dataList.map { (it as Map<*, *>)["dsCartao"].toString() }
            binding.listItems.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, cards)
            // The add button stays reachable when there is no card yet
            binding.btnAction.visibility = View.VISIBLE
            Utils.loaded(this)
            if (cards.isEmpty()) binding.textStatus.visibility = View.VISIBLE
        }
    }

    /**
     * Other request codes and result codes leave the list as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The operator's page closed: the new card, if any, is in the list now
        if (requestCode == Constants.REQUEST_IFRAME_CODE && resultCode == Constants.RESULT_IFRAME_CODE) getCards()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
