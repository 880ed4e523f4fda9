package net.midemex.service

import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator

/**
 * The user's credit cards, kept by the card operator of the branch (config "tipo_operadora_credito").
 */
class CreditCardService(private val dataManager: DataManager, private val configService: ConfigService) {

    /**
     * The token the card operator gives the app for this user, or null when the server gives
     * none. Runs on the caller's (background) thread; a network failure throws.
     */
    fun getTokenAPP(): String? {
        val login = dataManager.dataLogin_2
        val data = mapOf(
            "cdPessoaUsuario" to login.id,
            "cdPessoaCliente" to login.pessoaCliente,
            "cdTipoOperadora" to (configService.getConfigWithName("tipo_operadora_credito") ?: ""),
            "cdTipoOrigem" to "6",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp
        )
        val response = RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().getTokenApp(data)).execute()
        // A missing body or ResponseData gives null. A ResponseData of another type throws
        // ClassCastException.
        val result = response.body()?.ResponseData as ReturnModel? ?: return null
        if (!result.success) return null
        // The token is the first dataList item. A non-string item throws ClassCastException.
        return result.dataList.firstOrNull() as String?
    }
}
