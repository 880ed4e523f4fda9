package net.midemex.service

import net.midemex.model.GetGPDPlaceModel
import net.midemex.model.ReturnModel

/**
 * Answer of getGPD with opt "getPlaces": the places found, as GetGPDPlaceRowModel rows; a status
 * other than "1" means none.
 */
class GpdCallback(addressService: AddressService, callback: (ReturnModel) -> Unit, errorMessage: String) :
    GpdResultCallback<GetGPDPlaceModel>(GetGPDPlaceModel::class.java, callback, errorMessage, { places ->
        places.listPlaces.takeIf { places.status == "1" && !it.isNullOrEmpty() }
    })
