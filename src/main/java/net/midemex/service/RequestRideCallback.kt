package net.midemex.service

import net.midemex.R
import net.midemex.model.ReturnModel
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.main.MainActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of registrarCorrida: the status row (GenericModel) in dataList, whose status the main
 * screen acts on. A ride waiting for its payment ("63") brings the payment page in aux, kept for
 * the payment dialog.
 */
class RequestRideCallback(
    private val callback: (ReturnModel) -> Unit
) : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        val row = response.body()?.body?.registrarCorridaResponse?.registrarCorridaResult
        // No row covers both an HTTP error without a body and an answer without a result.
        if (row == null) {
            callback(ReturnModel(false, MainActivity.getInstance().getString(R.string.operation_failed)))
            return
        }
        // Stored before the callback runs, so it is already set when the main screen acts on
        // status "63".
        if (row.status == "63") MainActivity.getInstance().dataManager.setPendingPaymentRideUrl(row.aux)
        callback(ReturnModel(true, "", "", "", arrayListOf(row)))
    }

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        callback(ReturnModel(false, MainActivity.getInstance().getString(R.string.operation_failed)))
    }
}
