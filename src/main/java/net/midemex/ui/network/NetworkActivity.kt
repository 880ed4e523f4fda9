package net.midemex.ui.network

import android.os.Bundle
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityAccountListBinding
import net.midemex.model.GenericModel
import net.midemex.service.UserService
import net.midemex.util.Utils

/**
 * The accredited network: the places accredited for the user's rides (name and address).
 */
class NetworkActivity : AppCompatActivity() {
    lateinit var binding: ActivityAccountListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.accredited)
        val dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService

        val data = mapOf(
            "cdPessoaUsuario" to dataManager.dataLogin_2.id,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp
        )
        Utils.waiting(binding.root)
        UserService(dataManager, configService).request(GenericModel().listaRedeCredenciada(data)) { result ->
            if (!result.success || result.dataList.isEmpty()) {
                Utils.noData(this)
                return@request
            }
            // The places have no model: each is the server's JSON object
            @Suppress("UNCHECKED_CAST")
            val rows = result.dataList as List<Map<String, *>>
            binding.listView.adapter = SimpleAdapter(
                this, rows, android.R.layout.simple_list_item_2,
                arrayOf("dsNome", "dsEndereco"), intArrayOf(android.R.id.text1, android.R.id.text2)
            )
            Utils.loaded(this)
        }
    }
}
