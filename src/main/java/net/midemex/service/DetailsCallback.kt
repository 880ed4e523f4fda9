package net.midemex.service

import net.midemex.model.GetGPDModel
import net.midemex.model.ReturnModel

/**
 * Answer of getGPD with opt "getDetails": the place (GetGPDModel). When the repository does not
 * know it, the screens ask Google.
 */
class DetailsCallback(addressService: AddressService, callback: (ReturnModel) -> Unit, errorMessage: String) :
    GpdResultCallback<GetGPDModel>(GetGPDModel::class.java, callback, errorMessage, { place -> listOf(place) })
