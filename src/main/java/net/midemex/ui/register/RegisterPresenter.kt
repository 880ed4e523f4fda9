package net.midemex.ui.register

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

/**
 * Presenter of the e-mail registration (criaUsuario). Status "1" is a created account: one coming
 * from a Google or Facebook sign-in (completeRegister) is logged in at once, any other confirms
 * its e-mail first. "2" is an existing user, "3" an account waiting for SMS validation.
 */
class RegisterPresenter<V : RegisterMvpView>(
    dataManager: DataManager,
    configService: ConfigService
) : BasePresenter<V>(dataManager) {

    private val userService: UserService = UserService(dataManager, configService)

    fun sendRegister(
        data: MutableMap<String, Any>,
        body: RequestGenericEnvelope,
        completeRegister: Boolean,
        activity: RegisterActivity
    ) {
        // Retrofit on Android calls back on the main thread, so the view is used directly.
        RetrofitGenerator.getBaseInterfaceApi()
            .requestWS(body)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                    // A missing body or result has no status and falls to the generic failure
                    // below.
                    val result = response.body()?.body?.criaUsuarioResponse?.criaUsuarioResult
                    when (result?.status) {
                        "0" -> mvpView!!.errorRegister(result.msg ?: "operation_failed")
                        "1" -> if (completeRegister) {
                            // A created account must carry its id here; without one this throws.
                            val id = result.id!!
                            // As after a login: the id and the form first, since the push
                            // channel and setLoginData read them from the data manager.
                            dataManager.saveId(id)
                            dataManager.setDataFormLogin(data)
                            // The push channel address is built from the server's aux value.
                            userService.connectXmpp(activity, "${result.aux}@xmpp.example/8.50", id)
                            userService.setLoginData(activity, id, "comum") { returned: ReturnModel ->
                                if (returned.success) {
                                    dataManager.setLoggedIn()
                                    // The login's extra decides whether the main screen opens on
                                    // the authorizations.
                                    mvpView!!.openMainActivity(returned.extra == "showAuthorizations")
                                } else {
                                    mvpView!!.errorRegister(returned.message)
                                }
                            }
                        } else {
                            mvpView!!.openConfirmActivity(data)
                        }
                        "2" -> mvpView!!.existingUser()
                        "3" -> mvpView!!.openSmsValidationActivity(data["dsLogin"].toString())
                        else -> mvpView!!.errorRegister("operation_failed")
                    }
                }

                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    Log.e("sendRegister", t.message.toString())
                    // A transport failure has no status, so the view gets the generic failure.
                    mvpView!!.errorRegister("operation_failed")
                }
            })
    }
}
