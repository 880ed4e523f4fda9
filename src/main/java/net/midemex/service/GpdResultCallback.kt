package net.midemex.service

import net.midemex.model.ReturnModel
import net.midemex.response.generic.GenericResponseEnvelope
import org.simpleframework.xml.core.Persister
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of getGPD: getGPDResult holds the XML text of model (root <data>), whose rows become the
 * result's dataList. "" or an empty <data> means the repository found nothing, as do no rows (null).
 */
open class GpdResultCallback<T>(
    private val model: Class<T>,
    private val callback: (ReturnModel) -> Unit,
    private val errorMessage: String,
    private val rows: (T) -> List<Any>?
) : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        val resultRaw = response.body()?.body?.getGPDResponse?.getGPDResult
        // Non-strict reading skips XML elements the model lacks. Malformed XML throws out of
        // onResponse.
        val found = if (resultRaw.isNullOrEmpty() || resultRaw == "<data></data>") null else rows(Persister().read(model, resultRaw, false))
        if (found == null) {
            // "Nothing found" and "no rows" end the same way, as a failure with errorMessage.
            callback(ReturnModel(false, errorMessage))
            return
        }
        callback(ReturnModel(true, "", "", "", ArrayList(found)))
    }

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        // A newer lookup cancels this one and answers instead
        if (call.isCanceled) return
        callback(ReturnModel(false, errorMessage))
    }
}
