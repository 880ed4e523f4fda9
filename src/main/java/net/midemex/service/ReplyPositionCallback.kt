package net.midemex.service

import android.content.Context
import net.midemex.R
import net.midemex.model.ReturnModel
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of retornoPosicaoPassageiro: a status row, "0" when the server did not take the position.
 */
class ReplyPositionCallback(
    private val callback: (ReturnModel) -> Unit,
    private val context: Context
) : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        val row = response.body()?.body?.retornoPosicaoPassageiroResponse?.retornoPosicaoPassageiroResult
        if (row == null || row.status == "0") {
            callback(ReturnModel(false, if (row?.msg.isNullOrEmpty()) context.getString(R.string.operation_failed) else row!!.msg))
            return
        }
        callback(ReturnModel(true, row.msg ?: ""))
    }

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        callback(ReturnModel(false, context.getString(R.string.operation_failed)))
    }
}
