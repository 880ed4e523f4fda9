package net.midemex.ui.waitingAuthorization

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.RidesListAdapter
import net.midemex.databinding.ActivityWaitingRidesBinding
import net.midemex.enums.RidesType
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.service.UserService
import net.midemex.util.Utils

/**
 * The user's rides waiting for pre-authorization: those the drawer's badge for server menu 80
 * counts. The attest (83) and finalization (94) lists are this screen with their own menu code.
 */
open class WaitingAuthorization : AppCompatActivity() {
    open val cdMenu = 80
    open val titleId = R.string.pre_authorization
    lateinit var binding: ActivityWaitingRidesBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWaitingRidesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(titleId)
        val dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService

        val login = dataManager.dataLogin_2
        val data = mapOf(
            "cdPessoaUsuario" to login.id,
            "cdPessoaAutorizado" to login.pessoaAutorizado,
            "cdMenu" to cdMenu,
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp
        )
        Utils.waiting(binding.root)
        UserService(dataManager, configService).request(GenericModel().listaCorridaAguardando(data)) { result ->
            if (!result.success || result.dataList.isEmpty()) {
                Utils.noData(this)
                return@request
            }
            val modeRequestRide = configService.getConfigWithName("modelo_solicitar_corrida") ?: "v1"
            binding.listRecyclerview.layoutManager = LinearLayoutManager(this)
            binding.listRecyclerview.adapter = RidesListAdapter(
                result.dataList.map { it as RidesModel }, this, RidesType.RUNNING, modeRequestRide, {}, {}, {}
            )
            Utils.loaded(this)
        }
    }
}
