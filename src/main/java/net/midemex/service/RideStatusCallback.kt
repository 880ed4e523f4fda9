package net.midemex.service

import net.midemex.R
import net.midemex.model.ReturnModel
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.main.MainActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of getCorridaEmAndamento: the ride's state (an InProgressModel in dataList), with the
 * ride id in extra so the next poll asks for the same ride. No state means the ride is not found.
 */
class RideStatusCallback(
    private val callback: (ReturnModel) -> Unit,
    private val idRide: String
) : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        val rideInfo = response.body()?.body?.getCorridaEmAndamentoResponse?.getCorridaEmAndamentoResult
        // No state covers both an HTTP error without a body and an answer without a result.
        if (rideInfo == null) {
            callback(ReturnModel(false, MainActivity.getInstance().getString(R.string.operation_failed)))
            return
        }
        // idRide is the ride this callback was created for, not a value read from the answer.
        callback(ReturnModel(true, "", "", idRide, arrayListOf(rideInfo)))
    }

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        // A newer status request cancels this one; only the newer answer counts
        if (call.isCanceled) return
        callback(ReturnModel(false, MainActivity.getInstance().getString(R.string.operation_failed)))
    }
}
