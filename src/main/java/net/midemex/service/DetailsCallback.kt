package net.midemex.service

import net.midemex.model.GetGPDModel
import net.midemex.model.ReturnModel
import net.midemex.response.generic.GenericResponseEnvelope
import org.simpleframework.xml.core.Persister
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of getGPD with opt "getDetails": the place (GetGPDModel) read from the XML text in
 * getGPDResult. "" or an empty <data> means the repository does not know it, and the screens
 * then ask Google.
 */
class DetailsCallback(
    addressService: AddressService,
    private val callback: (ReturnModel) -> Unit,
    private val errorMessage: String
) : Callback<GenericResponseEnvelope> {

    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
        val resultRaw = response.body()?.body?.getGPDResponse?.getGPDResult
        if (resultRaw.isNullOrEmpty() || resultRaw == "<data></data>") {
            callback(ReturnModel(false, errorMessage))
            return
        }
        val place = Persister().read(GetGPDModel::class.java, resultRaw, false)
        callback(ReturnModel(true, "", "", "", arrayListOf(place)))
    }

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        // A newer lookup cancels this one and answers instead
        if (call.isCanceled) return
        callback(ReturnModel(false, errorMessage))
    }
}
