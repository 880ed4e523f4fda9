/*
 * Builds request maps for sending and for checking an account-validation token tied to an email,
 * wraps each in a GenericModel request, and enqueues it asynchronously through RetrofitGenerator's
 * base API. The caller's callback and a localized failure message go to a callback object for each
 * operation.
 */
package net.midemex.service

import android.app.Activity
import net.midemex.R
import net.midemex.enums.AccountValidationType
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator

class AccountValidationService {
    fun sendValidationToken(
        activity: Activity,
        email: String,
        accountValidationType: AccountValidationType,
        callback : (response: ReturnModel) -> Unit
    ) {
        // cdTipoValidacao takes the enum's type value, so one method covers each
        // AccountValidationType.
        val data = mapOf(
            "dsEmail" to email,
            "cdFilial" to "449",
            "cdTipoValidacao" to accountValidationType.type
        )

        // The text is read here from the activity's resources because the callback object receives
        // only this string, not the activity.
        var errorMessage: String = activity.resources.getString(R.string.operation_failed)

        val objChildRequest = GenericModel().gerarTokenValidacaoConta(data)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(objChildRequest)
            .enqueue(SendValidationTokenCallback(callback, errorMessage))
    }

    fun validateAccountToken(
        activity: Activity,
        email: String,
        token: String,
        accountValidationType: AccountValidationType,
        callback : (response: ReturnModel) -> Unit
    ) {
        // Unlike the send request, this map carries the token to check and has no cdFilial entry.
        val data = mapOf(
            "dsEmail" to email,
            "dsTokenValidacao" to token,
            "cdTipoValidacao" to accountValidationType.type
        )

        var errorMessage: String = activity.resources.getString(R.string.operation_failed)

        val objChildRequest = GenericModel().validateAccountToken(data)

        RetrofitGenerator.getBaseInterfaceApi().requestWS(objChildRequest)
            .enqueue(ValidateAccountTokenCallback(callback, errorMessage))
    }
}
