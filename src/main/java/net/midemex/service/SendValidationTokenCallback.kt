package net.midemex.service

import net.midemex.model.ReturnModel
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of gerarTokenValidacaoConta: a status row, "0" when no token could be sent. errorMessage
 * stands in when the server gives no message of its own.
 */
class SendValidationTokenCallback(
    private val callback: (ReturnModel) -> Unit,
    private val errorMessage: String
) : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        val row = response.body()?.body?.gerarTokenValidacaoContaResponse?.gerarTokenValidacaoContaResult
        if (row == null || row.status == "0") {
            callback(ReturnModel(false, if (row?.msg.isNullOrEmpty()) errorMessage else row!!.msg))
            return
        }
        callback(ReturnModel(true, row.msg ?: ""))
    }

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        callback(ReturnModel(false, errorMessage))
    }
}
