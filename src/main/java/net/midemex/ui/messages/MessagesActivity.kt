package net.midemex.ui.messages

import android.os.Bundle
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.databinding.ActivityAccountListBinding
import net.midemex.model.GenericModel
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.service.UserService
import net.midemex.util.Constants
import net.midemex.util.Utils

/**
 * The messages the user received (title and text). Returns 43: a message may tell of a new
 * authorization, so the main screen checks the user's login and authorizations again.
 */
class MessagesActivity : AppCompatActivity() {
    lateinit var binding: ActivityAccountListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.messages)
        // Set before anything loads, so leaving at any point, even on an empty list, still answers
        // 43.
        setResult(Constants.RESULT_LOGIN_AUTHORIZATION_CODE)
        // Bound reference: listaMensagem builds the request envelope from the map that
        // showUserList makes.
        showUserList(binding, GenericModel()::listaMensagem, arrayOf("dsTitulo", "dsMensagem"))
    }
}

/**
 * Asks the server for one of the user's lists and shows each row in two lines, from the two keys.
 * The rows have no model: each is the server's JSON object.
 */
fun AppCompatActivity.showUserList(binding: ActivityAccountListBinding, request: (Map<String, Any?>) -> RequestGenericEnvelope, keys: Array<String>) {
    // The application must be MvpApp, or both casts throw.
    val dataManager = (application as MvpApp).dataManager
    val configService = (application as MvpApp).configService

    // Every list request sends the logged user, origin "6", branch and app.
    val data = mapOf(
        "cdPessoaUsuario" to dataManager.dataLogin_2.id,
        "cdTipoOrigem" to "6",
        "cdFilial" to configService.cdFilial,
        "cdApp" to configService.cdApp
    )
    // The waiting state is left by loaded on success or by noData otherwise.
    Utils.waiting(binding.root)
    UserService(dataManager, configService).request(request(data)) { result ->
        if (!result.success || result.dataList.isEmpty()) {
            Utils.noData(this)
            return@request
        }
        @Suppress("UNCHECKED_CAST")
        val rows = result.dataList as List<Map<String, *>>
        // simple_list_item_2 has two lines: keys[0] goes to text1 and keys[1] to text2.
        binding.listView.adapter = SimpleAdapter(
            this, rows, android.R.layout.simple_list_item_2,
            keys, intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        Utils.loaded(this)
    }
}
