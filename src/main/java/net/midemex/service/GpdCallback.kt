package net.midemex.service

import net.midemex.model.GetGPDPlaceModel
import net.midemex.model.ReturnModel
import net.midemex.response.generic.GenericResponseEnvelope
import org.simpleframework.xml.core.Persister
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of getGPD with opt "getPlaces": the places found, as the GetGPDPlaceRowModel rows of the
 * XML text in getGPDResult. "" or an empty <data> means nothing was found.
 */
class GpdCallback(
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
        val places = Persister().read(GetGPDPlaceModel::class.java, resultRaw, false)
        if (places.status != "1" || places.listPlaces.isNullOrEmpty()) {
            callback(ReturnModel(false, errorMessage))
            return
        }
        callback(ReturnModel(true, "", "", "", ArrayList<Any>(places.listPlaces)))
    }

    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
        // A newer lookup cancels this one and answers instead
        if (call.isCanceled) return
        callback(ReturnModel(false, errorMessage))
    }
}
