package net.midemex.service

import net.midemex.model.ReturnModel
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of validateAccountToken: a status row, "0" when the token does not match. The server's
 * message is shown either way; errorMessage stands in for a failure without one.
 */
class ValidateAccountTokenCallback(
    private val callback: (ReturnModel) -> Unit,
    private val errorMessage: String
) : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        val row = response.body()?.body?.validateAccountTokenResponse?.validateAccountTokenResult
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
