package net.midemex.service

import net.midemex.model.FormAuthorization

/**
 * The classificator forms the passenger filled in for the ride being requested, one list of fields
 * per authorization; the main screen turns them into the request's authorization data.
 */
class ClassificatorsFormService {
    /**
     * Starts empty, and the outer list is shared through this instance.
     */
    var arrayFormAut = ArrayList<ArrayList<FormAuthorization>>()
}
