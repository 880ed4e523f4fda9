/*
 * Sends a voucher code to the web service on behalf of the logged-in user and passes the server's
 * reply to a callback supplied by the caller. getVoucher builds a parameter map, has GenericModel
 * turn it into a request body, and queues the call through RetrofitGenerator's base interface.
 */
package net.midemex.ui.addCouponVoucher

import android.app.Activity
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.ui.base.BasePresenter

class AddCouponVoucherPresenter<V : AddCouponVoucherMvpView>(
    dataManager: DataManager
) : BasePresenter<V>(dataManager), AddCouponVoucherMvpPresenter<V> {

    fun getVoucher(activity: Activity, code: String, callback: (ReturnModel) -> Unit) {
        // The user id is read from the stored login data on every call, so each request carries
        // whoever is logged in at that moment.
        val userId = dataManager.getDataLogin_2().id

        val params = mapOf(
            "opt" to "cancela",
            "cdPessoaUsuario" to userId,
            "cdTipoOrigem" to 6,
            "cdTipoPlataforma" to 2,
            "cdFilial" to "449",
            "dsCodigoVoucher" to code,
            "uiAPP" to "YOUR_APP_UUID",
            "nrVersaoApp" to "8.50"
        )

        val body = GenericModel().getVoucher(params)

        // The call is queued asynchronously, so getVoucher returns before any reply arrives;
        // VoucherCallback is given the callback and the activity to handle the response.
        RetrofitGenerator.getBaseInterfaceApi()
            .requestWsApp(body)
            .enqueue(VoucherCallback(callback, activity))
    }
}
