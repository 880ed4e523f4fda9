package net.midemex.ui.loginWithPhone

import android.util.Log
import net.midemex.data.DataManager
import net.midemex.model.ReturnModel
import net.midemex.network.BaseInterfaceWsAppPassageiroApi.Result
import net.midemex.network.RetrofitGenerator
import net.midemex.service.ConfigService
import net.midemex.ui.base.BasePresenter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Presenter of the phone sign-in: talks to the phone sign-in service (WsAppPassageiro) and hands
 * the account it answers with to the view, which connects and loads the profile.
 */
class LoginWithPhonePresenter<V : LoginWithPhoneMvpView>(
    dataManager: DataManager,
    private val configService: ConfigService
) : BasePresenter<V>(dataManager) {

    /**
     * Success when an account has this phone; otherwise data carries the service's status, which
     * is "not_found" when no account has it.
     */
    fun validateAccount(ddi: Int, phone: String, callback: (ReturnModel) -> Unit) {
        RetrofitGenerator.getWsAppPassageiroInterfaceApi(configService)
            .validateAccount(ddi, phone)
            .enqueue(object : Callback<Result> {
                override fun onResponse(call: Call<Result>, response: Response<Result>) {
                    val result = response.body()
                    // A missing body gives failure with an empty message and empty data, which
                    // callers can tell apart from "not_found".
                    callback(ReturnModel(result?.status == "ok", result?.message ?: "", result?.status ?: ""))
                }

                override fun onFailure(call: Call<Result>, t: Throwable) {
                    Log.e("validateAccount", t.message.toString())
                    // A network failure also leaves data empty, so it never reads as "not_found".
                    callback(ReturnModel(false, ""))
                }
            })
    }

    /**
     * data holds ddi, phone and password as strings. A phone not yet validated goes to SMS
     * validation with the same values.
     */
    fun startLogin(data: Map<String, String>) {
        RetrofitGenerator.getWsAppPassageiroInterfaceApi(configService)
            .login(data)
            .enqueue(object : Callback<Result> {
                override fun onResponse(call: Call<Result>, response: Response<Result>) {
                    val result = response.body()
                    // A null status covers both a missing body and a body without status.
                    when (result?.status) {
                        "ok" -> {
                            // Kept so the main screen can tell a phone login ("ddi") from an
                            // e-mail one when the sign-in model changes.
                            dataManager.setDataFormLogin(data)
                            // status matched "ok", so result is non-null here. A phone login is
                            // never anonymous.
                            mvpView!!.onLoginSuccess(result.id, result.idTemp, result.jabberId, false)
                        }
                        "not_found" -> mvpView!!.errorResponse("not_found")
                        "sms-pendente" -> mvpView!!.openConfirmationActivity(
                            result.id,
                            data["ddi"]!!.toInt(),
                            data["phone"]!!,
                            data["password"]!!
                        )
                        null -> mvpView!!.errorResponse("operation_failed")
                        else -> mvpView!!.errorResponse(result.message ?: "operation_failed")
                    }
                }

                override fun onFailure(call: Call<Result>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                    mvpView!!.errorResponse("operation_failed")
                }
            })
    }

    /**
     * data holds the device id under "nrIMEI".
     */
    fun sendAnonymousLogin(data: Map<String, String>) {
        RetrofitGenerator.getWsAppPassageiroInterfaceApi(configService)
            .loginAnonymous(data)
            .enqueue(object : Callback<Result> {
                override fun onResponse(call: Call<Result>, response: Response<Result>) {
                    val result = response.body()
                    when (result?.status) {
                        "ok" -> mvpView!!.onLoginSuccess(result.id, result.idTemp, result.jabberId, true)
                        null -> mvpView!!.errorResponse("operation_failed")
                        else -> mvpView!!.errorResponse(result.message ?: "operation_failed")
                    }
                }

                override fun onFailure(call: Call<Result>, t: Throwable) {
                    Log.e("sendLogin", t.message.toString())
                    mvpView!!.errorResponse("operation_failed")
                }
            })
    }

    /**
     * Runs once the profile is stored; the authorizations screen is asked for only when extra is
     * "showAuthorizations".
     */
    fun finishLogin(returned: ReturnModel) {
        if (returned.success) {
            // The logged-in flag is set only here. A failed profile load leaves the user logged
            // out.
            dataManager.setLoggedIn()
            mvpView!!.openMainActivity(returned.extra == "showAuthorizations")
        } else {
            mvpView!!.errorResponse(returned.message)
        }
    }
}
