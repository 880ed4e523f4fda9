/*
 * Lists the accredited network through showUserList, which sends the listaRedeCredenciada request
 * and shows dsNome on each row's first line and dsEndereco on its second; no result is set.
 */
package net.midemex.ui.network

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.midemex.R
import net.midemex.databinding.ActivityAccountListBinding
import net.midemex.model.GenericModel
import net.midemex.ui.messages.showUserList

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
        // The method reference receives the request map that showUserList builds from the user id,
        // origin, branch and app.
        showUserList(binding, GenericModel()::listaRedeCredenciada, arrayOf("dsNome", "dsEndereco"))
    }
}
