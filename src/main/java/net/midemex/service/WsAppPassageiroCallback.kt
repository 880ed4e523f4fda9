package net.midemex.service

import net.midemex.model.ReturnModel
import net.midemex.network.BaseInterfaceWsAppPassageiroApi.Result
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * An answer of the phone sign-in service as a ReturnModel: a success on "ok", otherwise the
 * service's message (errorMessage when it gives none) with its status in data.
 */
class WsAppPassageiroCallback(
    private val callback: (ReturnModel) -> Unit,
    private val errorMessage: String
) : Callback<Result> {

    override fun onResponse(call: Call<Result>, response: Response<Result>) {
        val result = response.body()
        // Only the exact status "ok" is a success; a missing body falls through to the failure
        // below with an empty status.
        if (result?.status == "ok") {
            callback(ReturnModel(true, result.message ?: ""))
            return
        }
        // An empty message counts as none, so the caller always gets text to show.
        callback(ReturnModel(false, if (result?.message.isNullOrEmpty()) errorMessage else result.message, result?.status ?: ""))
    }

    override fun onFailure(call: Call<Result>, t: Throwable) {
        callback(ReturnModel(false, errorMessage))
    }
}
