/*
 * Runs the login screen's two network login flows and maps each server status to a view action.
 * Both startLogin and sendAnonymousLogin enqueue a request on the shared Retrofit API. On success
 * they store the returned id, open an XMPP connection through UserService and call setLoginData,
 * whose callback goes to finishLogin. Only finishLogin marks the user logged in. Network failures
 * and empty bodies both reach the view as the "operation_failed" key.
 */
package net.midemex.ui.login

import android.app.Activity
import android.util.Log

import net.midemex.data.DataManager
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.base.BasePresenter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginPresenter<V : LoginMvpView>(dataManager: DataManager, configService: ConfigService) : BasePresenter<V>(dataManager), LoginMvpPresenter<V> {

    /**
     * One UserService per presenter, built from the same DataManager and ConfigService, serves
     * both login flows.
     */
    private val userService: UserService = UserService(dataManager, configService)

    override fun startLogin(data: Map<String, Any>, activity: Activity) {

        // The callback reads the same form map again, so its keys drive both the request and the
        // routing below.
        val apiEnvelope = net.midemex.model.GenericModel().login(data)

        RetrofitGenerator
            .baseInterfaceApi
            .requestWS(apiEnvelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {

                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    if (t.message != null) {
                        Log.e("sendLogin", t.message.toString())
                    }
                    // The throwable is only logged, so the view gets the same fixed key whatever
                    // the cause.
                    mvpView!!.errorResponse("operation_failed")
                }

                override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {

                    // Retrofit's body() is null for non-2xx responses, which falls to the generic
                    // error at the end.
                    val responseEnvelope = response!!.body()

                    if (responseEnvelope != null) {
                        val loginResult = responseEnvelope.body.loginResponse.loginResult

                        // Status "0" with origin "1" shows the server message. With any other
                        // origin it opens registration, prefilled from the form. "1" completes the
                        // login, "2" and "3" open confirmation screens, and any other status is a
                        // generic error.
                        when (loginResult.status) {

                            "0" -> if (data["cdTipoLoginOrigem"] != "1") {
                                        // A missing key still yields the text "null" here, because
                                        // Kotlin's toString on a null value returns "null".
                                        mvpView!!.openRegisterActivity(
                                                data["dsNome"].toString(),
                                                data["dsLogin"].toString(),
                                                data["cdTipoLoginOrigem"].toString(),
                                                data["providerUserId"].toString()
                                        )
                                    } else mvpView!!.errorResponse(loginResult.msg!!)

                            "1" -> {

                                val id = loginResult.id!!
                                val aux = loginResult.aux

                                // The id and form data are stored before setLoginData answers. If
                                // finishLogin then reports failure, they stay saved while the user
                                // is not marked logged in.
                                dataManager.saveId(id)
                                dataManager.setDataFormLogin(data)
                                // The XMPP address is built from aux with a fixed domain and
                                // resource, and the id is passed separately.
                                userService.connectXmpp(
                                        activity,
                                        "$aux@xmpp.example/8.50",
                                        id
                                )
                                // "comum" tags a regular login, and the anonymous flow passes
                                // "anonimo".
                                userService.setLoginData(activity, id, "comum") { returned: ReturnModel ->
                                    finishLogin(returned)
                                }

                            }

                            "2" -> mvpView!!.openConfirmationActivity()

                            "3" -> mvpView!!.openSmsConfirmationActivity(data)

                            else -> mvpView!!.errorResponse("operation_failed")

                        }

                    } else mvpView!!.errorResponse("operation_failed")

                }

            })
        
    }

    /**
     * Runs only after setLoginData reports back; a failed ReturnModel leaves the user not marked
     * logged in and its message goes to the view.
     */
    private fun finishLogin(returned: ReturnModel) {
        if (returned.success) {
            dataManager.setLoggedIn()
            // The flag is true only when extra is exactly "showAuthorizations"; any other value
            // gives false.
            mvpView!!.openMainActivity(returned.extra == "showAuthorizations")
        } else {
            mvpView!!.errorResponse(returned.message)
        }
    }

    /**
     * Takes a prebuilt envelope and no form map. Only status "0" is a failure here, and every
     * other status is treated as success.
     */
    override fun sendAnonymousLogin(activity: Activity, model: RequestGenericEnvelope) {
        RetrofitGenerator.baseInterfaceApi
                .requestWS(model).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                if (t.message != null) {
                    Log.e("sendLogin", t.message!!)
                }
                mvpView!!.errorResponse("operation_failed")
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {

                val responseEnvelope = response.body()

                if (responseEnvelope != null) {

                    val loginAnonymousResult = responseEnvelope.body.loginAnonymousResponse.loginAnonimoResult

                    if (loginAnonymousResult.status == "0") {
                        mvpView!!.errorResponse(loginAnonymousResult.msg!!)
                    } else {

                        val userId = loginAnonymousResult.id!!

                        dataManager.saveId(userId)

                        // Here the user id goes in the address argument and the last argument is
                        // empty, unlike the call in startLogin.
                        userService.connectXmpp(activity, userId, "")
                        userService.setLoginData(activity, userId, "anonimo") { returned: ReturnModel ->
                            finishLogin(returned)
                        }

                    }
                } else mvpView!!.errorResponse("operation_failed")

            }

        })

    }

}
