/*
 * Turns address searches into AddressModel values from three sources: repository lookups over
 * Retrofit, Google Places detail fetches, and saved favorites. getGPD and getDetails share
 * callPlace under a lock on the service, so starting either one cancels whichever lookup is still
 * pending. getGoogleDetails fetches a place through placesClient and maps it with
 * setObjectAddress. It returns the result to the caller and, in the background, stores it back to
 * the repository through setGPD. The setObjectAddress overloads copy fields from each source shape
 * into an AddressModel.
 */
package net.midemex.service

import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.midemex.adapter.AddressType
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import retrofit2.Call

class AddressService {

    /**
     * Holds the latest repository call from getGPD or getDetails so the next call to either can
     * cancel it. It is written only inside the synchronized blocks.
     */
    var callPlace: Call<GenericResponseEnvelope>? = null

    var token: AutocompleteSessionToken? = null
    /**
     * Must be assigned before getGoogleDetails is called; while it is null the fetch is skipped
     * and the callback is never invoked.
     */
    var placesClient: PlacesClient? = null

    /**
     * Builds the request on the caller's thread and hands only the cancel-and-enqueue step to an
     * IO coroutine. The result arrives through GpdCallback, which also receives this service.
     */
    fun getGPD(data: Map<String, Any?>, callback: (response: ReturnModel) -> Unit) {
        val objChildRequest = GenericModel().getGPD(data)
        // The cancel and the new enqueue run off the main thread, under a lock, so each lookup
        // cancels the one stored before it.
        CoroutineScope(Dispatchers.IO).launch {
            synchronized(this@AddressService) {
                // Cancel any pending lookup before starting a new one
                callPlace?.cancel()
                callPlace = RetrofitGenerator.getRepoInterfaceApi(60).requestWsRepositorio(objChildRequest)
                callPlace!!.enqueue(GpdCallback(this@AddressService, callback, "Erro ao listar endereços"))
            }
        }
    }

    /**
     * Builds the same getGPD request, but on a repo API created with 15 instead of 60, and it is
     * answered by DetailsCallback. Because it shares callPlace with getGPD, a details lookup
     * cancels a pending list lookup and the reverse.
     */
    fun getDetails(data: Map<String, Any?>, callback: (response: ReturnModel) -> Unit) {
        val objChildRequest = GenericModel().getGPD(data)
        CoroutineScope(Dispatchers.IO).launch {
            synchronized(this@AddressService) {
                // Cancel any pending lookup before starting a new one
                callPlace?.cancel()
                callPlace = RetrofitGenerator.getRepoInterfaceApi(15).requestWsRepositorio(objChildRequest)
                callPlace!!.enqueue(DetailsCallback(this@AddressService, callback, "Erro ao listar endereços"))
            }
        }
    }

    /**
     * address must carry the referenceId of a Places result. The ID, name, address components,
     * address text and coordinates requested here are what setObjectAddress(Place, ...) reads.
     */
    fun getGoogleDetails(searchText: String, address: AddressModel, callback: (response: ReturnModel) -> Unit) {
        val placeFields = Arrays.asList(
            Place.Field.ID,
            Place.Field.NAME,
            Place.Field.ADDRESS_COMPONENTS,
            Place.Field.ADDRESS,
            Place.Field.LAT_LNG
        )

        val request = FetchPlaceRequest.newInstance(address.referenceId, placeFields)
        placesClient?.fetchPlace(request)?.addOnSuccessListener { response ->
            val place = setObjectAddress(response.place!!, address)

            // setGPD is launched and not awaited, so the callback below runs without waiting for
            // the store, and nothing from that store reaches the caller.
            CoroutineScope(Dispatchers.IO).launch {
                setGPD(searchText, place)
            }

            callback.invoke(ReturnModel(true, "",  "",  "", arrayListOf(place)))
        }?.addOnFailureListener { exception ->
            val exception = exception as ApiException
            Log.e("TAG_DEBUG", "Place not found: " + exception.statusCode)
            Log.e("TAG_DEBUG", "Place not found: " + exception.message)
            // Only the status code reaches the caller; the exception message is only logged.
            callback.invoke(ReturnModel(false, "Place not found: " + exception.statusCode))
        }
    }

    /**
     * Builds completeAddress as "name - street, number" and place as "name - street". The name
     * part is dropped when it is null or empty, and the number when it is null or empty. For
     * example, name "Home", street "Rua A" and number "10" give completeAddress "Home - Rua A, 10"
     * and place "Home - Rua A". objAddress is mutated, completeInfo is recomputed, and the same
     * object is returned.
     */
    fun setObjectAddress(
        addressObject: net.midemex.model.GetGPDModel,
        objAddress: AddressModel
    ): AddressModel {
        var dsEndereco = addressObject.dsEndereco
        var endereco = ""
        if (addressObject.dsNome != null && addressObject.dsNome != "") {
            endereco = addressObject.dsNome + " - "
            dsEndereco = addressObject.dsNome + " - " + addressObject.dsEndereco
        }
        endereco = endereco + addressObject.dsEndereco
        if (addressObject.dsNumero != "" && addressObject.dsNumero != null) {
            endereco = endereco + ", " + addressObject.dsNumero
        }
        objAddress.completeAddress = endereco
        objAddress.lat = addressObject.nrLatitude
        objAddress.lng = addressObject.nrLongitude
        objAddress.zipCode = addressObject.nrCep
        objAddress.place = dsEndereco
        objAddress.number = addressObject.dsNumero
        objAddress.city = addressObject.dsCidade
        objAddress.neighborhood = addressObject.dsBairro

        objAddress.completeInfo = objAddress.checkCompleteInfo()
        return objAddress
    }

    /**
     * Copies the favorite's origin fields into objAddress. completeAddress is the street, plus ",
     * number" when the number is neither null nor empty. Unlike the GetGPDModel overload, this one
     * leaves completeInfo, city and neighborhood as they were.
     */
    fun setObjectAddress(
        addressObject: net.midemex.model.FavoritesModel,
        objAddress: AddressModel
    ): AddressModel {
        var dsEndereco: String? = ""

        dsEndereco = addressObject.dsLogradouroOrigem

        objAddress.completeAddress = dsEndereco
        if (addressObject.dsNumeroOrigem != "" && addressObject.dsNumeroOrigem != null) {
            objAddress.completeAddress = objAddress.completeAddress + ", " + addressObject.dsNumeroOrigem
        }

        objAddress.lat = addressObject.nrLatitudeOrigem.toDouble()
        objAddress.lng = addressObject.nrLongitudeOrigem.toDouble()
        objAddress.place = addressObject.dsLogradouroOrigem
        objAddress.number = addressObject.dsNumeroOrigem
        objAddress.id = addressObject.cdPessoaCorridaFavorito
        objAddress.zipCode = addressObject.nrCepOrigem

        return objAddress
    }

    fun setObjectAddress(
        place: Place,
        address: AddressModel
    ): AddressModel {
        // The address text is cut at the first " - ", so "Rua A, 10 - Centro" becomes "Rua A, 10".
        // The full text is still kept in formatedAddress below.
        var addressTmp = place.address!!
        if (addressTmp.contains(" - ")) {
            val addressList = addressTmp.split(" - ")
            addressTmp = addressList[0]
        }

        // A new AddressModel is returned; from the passed address only type and referenceId are
        // carried over.
        var placeReturn = AddressModel(address.type)
        placeReturn.completeAddress = addressTmp
        placeReturn.lat = place.latLng?.latitude
        placeReturn.lng = place.latLng?.longitude
        placeReturn.addressType = AddressType.PLACES
        placeReturn.type = address.type
        placeReturn.source = "G"
        placeReturn.referenceId = address.referenceId
        placeReturn.formatedAddress = place.address!!

        // An empty string marks a field not yet found, so the first matching component wins and
        // later matches are ignored.
        var placeCEP = ""
        var placeCity = ""
        var placeState = ""
        var placeStateCod = ""
        var placeNeighborhood = ""
        var placeNumber = ""
        var placePlace = ""
        var placeCountry = ""
        var placeCountryCod = ""
        // Components are walked in the order Places returns them. One component can list several
        // types and fill several fields. City takes administrative_area_level_2 or locality,
        // whichever appears first, and neighborhood takes sublocality_level_1 or sublocality in
        // the same way.
        for (addressComponent in place.addressComponents!!.asList()) {
            for (type in addressComponent.types) {
                // Country and state keep both the long name and the short code. CEP, city,
                // neighborhood and number take the short name, and route takes the long name.
                when (type) {
                    "country" -> {
                        if (placeCountry == "") {
                            placeCountry = addressComponent.name
                            placeCountryCod = addressComponent.shortName ?: ""
                        }
                    }
                    "postal_code" -> {
                        if (placeCEP == "") {
                            placeCEP = addressComponent.shortName ?: ""
                        }
                    }
                    "administrative_area_level_1" -> {
                        if (placeState == "") {
                            placeState = addressComponent.name
                            placeStateCod = addressComponent.shortName ?: ""
                        }
                    }
                    "administrative_area_level_2" -> {
                        if (placeCity == "") {
                            placeCity = addressComponent.shortName ?: ""
                        }
                    }
                    "locality" -> {
                        if (placeCity == "") {
                            placeCity = addressComponent.shortName ?: ""
                        }
                    }
                    "sublocality_level_1" -> {
                        if (placeNeighborhood == "") {
                            placeNeighborhood = addressComponent.shortName ?: ""
                        }
                    }
                    "sublocality" -> {
                        if (placeNeighborhood == "") {
                            placeNeighborhood = addressComponent.shortName ?: ""
                        }
                    }
                    "street_number" -> {
                        if (placeNumber == "") {
                            placeNumber = addressComponent.shortName ?: ""
                        }
                    }
                    "route" -> {
                        if (placePlace == "") {
                            placePlace = addressComponent.name
                        }
                    }
                }
            }
        }

        placeReturn.zipCode = placeCEP
        placeReturn.city = placeCity
        placeReturn.state = placeState
        placeReturn.stateCod = placeStateCod
        placeReturn.neighborhood = placeNeighborhood
        placeReturn.number = placeNumber
        placeReturn.place = placePlace
        placeReturn.country = placeCountry
        placeReturn.countryCod = placeCountryCod

        // This runs only after every parsed field is assigned, so checkCompleteInfo sees the final
        // values.
        placeReturn.completeInfo = placeReturn.checkCompleteInfo()

        return placeReturn
    }

    /**
     * Sends the resolved address back to the repository together with the search text that found
     * it, under dsTermo. The call is fire-and-forget: SetGpdCallback is given no caller callback,
     * so the outcome never reaches the UI.
     */
    fun setGPD(searchText: String, address: AddressModel) {
        val data = mapOf(
            "cdReferencia" to address.referenceId,
            "dsNome" to address.nickname,
            "nrCep" to address.zipCode,
            "dsEndereco" to address.place,
            "dsNumero" to address.number,
            "dsBairro" to address.neighborhood,
            "dsCidade" to address.city,
            "cdEstado" to address.stateCod,
            "dsEstado" to address.state,
            "cdPais" to address.countryCod,
            "dsPais" to address.country,
            "nrLatitude" to address.lat,
            "nrLongitude" to address.lng,
            "cdTipoOrigem" to 6,
            "dsEnderecoCompleto" to address.formatedAddress,
            "dsTermo" to searchText,
            "cdFilial" to "449",
            "cdTipoOrigem" to 6,
            "uiAPP" to "YOUR_APP_ID"
        )

        val objChildRequest = GenericModel().setGPD(data)

        // This goes through the base API's requestWsRepositorio, not the getRepoInterfaceApi
        // instance used by the lookups.
        RetrofitGenerator.getBaseInterfaceApi().requestWsRepositorio(objChildRequest)
            .enqueue(SetGpdCallback())
    }
}
