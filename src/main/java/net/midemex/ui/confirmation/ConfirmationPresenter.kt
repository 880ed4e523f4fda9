/*
 * Presenter that asks the server to send the confirmation e-mail again and reports the outcome to
 * the attached view. The envelope comes from the caller, and the answer is read from
 * reenviarEmailConfirmacaoResult.
 */
package net.midemex.ui.confirmation

import android.util.Log
import net.midemex.data.DataManager
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Presenter of the e-mail confirmation screen; sends the request to mail the confirmation again.
 */
class ConfirmationPresenter<V : ConfirmationMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    /**
     * onAttach must run first, because each callback dereferences mvpView with !!.
     */
    fun sendRequest(envelope: RequestGenericEnvelope) {
        RetrofitGenerator.getBaseInterfaceApi()
            .requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    val result = response.body()?.body?.reenviarEmailConfirmacaoResponse?.reenviarEmailConfirmacaoResult
                    when {
                        // A missing body or result passes the plain text "operation_failed", not a
                        // resource id, to the view.
                        result == null -> mvpView!!.errorResponse("operation_failed")
                        // Only status "1" counts as success; a null message becomes an empty
                        // string.
                        result.status == "1" -> mvpView!!.successResponse(result.msg ?: "")
                        else -> mvpView!!.errorResponse(result.msg ?: "operation_failed")
                    }
                }

                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendRequest", t.message.toString())
                    // A network failure reports the same "operation_failed" text as an empty
                    // answer.
                    mvpView!!.errorResponse("operation_failed")
                }
            })
    }
}
