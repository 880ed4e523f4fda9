package net.midemex.service

import net.midemex.R
import net.midemex.model.ReturnModel
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.main.MainActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of getValidaContrato: a status row, "0" for an invalid contract (its msg shown). data
 * carries aux, "1" when the contract needs the classificators filled in.
 */
class ValidContractCallback(
    private val callback: (ReturnModel) -> Unit,
    private val activity: MainActivity
) : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        val row = response.body()?.body?.getValidaContratoResponse?.getValidaContratoResult
        if (row == null || row.status == "0") {
            callback(ReturnModel(false, if (row?.msg.isNullOrEmpty()) activity.getString(R.string.operation_failed) else row!!.msg))
            return
        }
        callback(ReturnModel(true, "", row.aux ?: ""))
    }

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        callback(ReturnModel(false, activity.getString(R.string.operation_failed)))
    }
}
