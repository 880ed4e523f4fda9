/*
 * Lists the authorizations of the signed-in login and lets the user switch to one of them.
 * onCreate builds a UserService and asks for the authorizations, by e-mail or by login depending
 * on the modelo_auth_usuario setting; either answer lands in showAuthorizations.
 * showAuthorizations keeps the rows in authorizations, fills the list from them in the same order,
 * and checks the row whose authorized person matches the login. A tap maps its position back into
 * that list and passes the row to choose. choose copies the row into dataLogin_2 and asks the
 * server to change the authorization.
 */
package net.midemex.ui.authorization

import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityAccountListBinding
import net.midemex.enums.UserAuthModel
import net.midemex.model.AutorizationsModel
import net.midemex.model.ReturnModel
import net.midemex.service.UserService
import net.midemex.util.Constants
import net.midemex.util.Utils

/**
 * The user's authorizations (a client company and the user's profile there). Choosing one puts the
 * user's rides on it and returns 43, so the main screen starts over with it.
 */
class AuthorizationActivity : AppCompatActivity() {
    lateinit var binding: ActivityAccountListBinding
    private lateinit var dataManager: DataManager
    private lateinit var userService: UserService
    /**
     * Holds rows in the same order as the adapter built in showAuthorizations, so a click position
     * indexes it directly.
     */
    private var authorizations = listOf<AutorizationsModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.authorizations)
        dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        userService = UserService(dataManager, configService)

        // Before the answer arrives the list has no adapter and no rows, so no click can reach the
        // empty list.
        binding.listView.setOnItemClickListener { _, _, position, _ -> choose(authorizations[position]) }

        // The waiting state stays until showAuthorizations calls loaded or noData.
        Utils.waiting(binding.root)
        // As on the main screen: phone users are linked to their companies by e-mail
        val login = dataManager.dataLogin_2
        if (configService.getConfigWithName("modelo_auth_usuario") == UserAuthModel.PHONE.type) {
            // Both branches send their ReturnModel to showAuthorizations, so the rest of the
            // screen does not depend on which lookup ran.
            userService.getAuthorizationsByEmail(0, login, true, ::showAuthorizations)
        } else {
            userService.getAuthorizations(0, login, true, ::showAuthorizations)
        }
    }

    private fun showAuthorizations(result: ReturnModel) {
        // Stored before the check, so the click handler and the checked row both read this same
        // list.
        authorizations = result.dataList.map { it as AutorizationsModel }
        // A failed call and an empty list both end in the no-data state, and no adapter is set.
        if (!result.success || authorizations.isEmpty()) {
            Utils.noData(this)
            return
        }
        // The keys "client" and "profile" are bound to text1 and text2 by the from and to arrays
        // below; renaming one means renaming both.
        val rows = authorizations.map { mapOf("client" to it.nomeCliente, "profile" to it.nomePerfil) }
        binding.listView.adapter = SimpleAdapter(
            this, rows, android.R.layout.simple_list_item_activated_2,
            arrayOf("client", "profile"), intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        // The one the rides go on now is marked
        binding.listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // indexOfFirst gives -1 when the login's current authorized person is not among the rows,
        // and then no row is checked.
        val current = authorizations.indexOfFirst { it.cdPessoaAutorizado == dataManager.dataLogin_2.pessoaAutorizado }
        if (current >= 0) binding.listView.setItemChecked(current, true)
        Utils.loaded(this)
    }

    private fun choose(authorization: AutorizationsModel) {
        // The client, authorized person and profile fields of the login are set from the chosen
        // row and passed to changeAuthorization.
        val login = dataManager.dataLogin_2.apply {
            pessoaCliente = authorization.cdPessoaCliente
            nomeCliente = authorization.nomeCliente
            pessoaAutorizado = authorization.cdPessoaAutorizado
            perfil = authorization.cdPerfil
            nomePerfil = authorization.nomePerfil
        }
        userService.changeAuthorization(authorization, login, true) { result ->
            if (!result.success) {
                // An empty server message falls back to the generic failure text; the screen stays
                // open so another row can be tried.
                Toast.makeText(this, result.message.ifEmpty { getString(R.string.operation_failed) }, Toast.LENGTH_LONG).show()
                return@changeAuthorization
            }
            setResult(Constants.RESULT_LOGIN_AUTHORIZATION_CODE)
            finish()
        }
    }
}
