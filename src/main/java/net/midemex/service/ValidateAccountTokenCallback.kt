package net.midemex.service

import net.midemex.model.ReturnModel

/**
 * Answer of validateAccountToken: a status row, "0" when the token does not match.
 */
class ValidateAccountTokenCallback(callback: (ReturnModel) -> Unit, errorMessage: String) :
    StatusRowCallback(callback, errorMessage, { it.validateAccountTokenResponse?.validateAccountTokenResult })
