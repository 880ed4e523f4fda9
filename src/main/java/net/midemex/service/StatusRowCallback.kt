package net.midemex.service

import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of an operation whose result is a status row (the GenericModel that result picks from the
 * Body): "0" or no row is a failure with the row's msg, errorMessage when it has none; any other
 * status a success carrying its msg.
 */
open class StatusRowCallback(
    private val callback: (ReturnModel) -> Unit,
    private val errorMessage: String,
    private val result: (GenericResponseEnvelope.Body) -> GenericModel?
) : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        val row = response.body()?.body?.let(result)
        // Any status other than "0", null included, counts as success.
        if (row == null || row.status == "0") {
            callback(ReturnModel(false, if (row?.msg.isNullOrEmpty()) errorMessage else row.msg))
            return
        }
        callback(success(row))
    }

    /**
     * Open so a subclass can put more of the row into the result.
     */
    protected open fun success(row: GenericModel) = ReturnModel(true, row.msg ?: "")

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        callback(ReturnModel(false, errorMessage))
    }
}
