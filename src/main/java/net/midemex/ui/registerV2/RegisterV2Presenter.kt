/*
 * Posts the user map to the passenger API's register call and maps the answer onto the view.
 * Status "ok" opens confirmation with the new id plus the ddi, phone and password taken from the
 * same map. The ddi entry must therefore be stored as an Int for that cast to succeed. Any other
 * status passes on the server message, or the generic key, together with the status.
 */
package net.midemex.ui.registerV2

import android.util.Log
import net.midemex.data.DataManager
import net.midemex.network.BaseInterfaceWsAppPassageiroApi.Result
import net.midemex.network.RetrofitGenerator
import net.midemex.service.ConfigService
import net.midemex.ui.base.BasePresenter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Presenter of the phone registration; a created account goes on to SMS validation.
 */
class RegisterV2Presenter<V : RegisterV2MvpView>(
    dataManager: DataManager,
    private val configService: ConfigService
) : BasePresenter<V>(dataManager) {

    /**
     * userMap holds name, ddi (Int), phone, email and password.
     */
    fun sendRegister(userMap: MutableMap<String, Any>) {
        RetrofitGenerator.getWsAppPassageiroInterfaceApi(configService)
            .register(userMap)
            .enqueue(object : Callback<Result> {
                override fun onResponse(call: Call<Result>, response: Response<Result>) {
                    val result = response.body()
                    // A missing body and a body without a status both fall into the null branch,
                    // which gives the view no status code.
                    when (result?.status) {
                        "ok" -> mvpView!!.openConfirmActivity(
                            result.id,
                            userMap["ddi"] as Int,
                            userMap["phone"].toString(),
                            userMap["password"].toString()
                        )
                        null -> mvpView!!.errorRegister("operation_failed", null)
                        else -> mvpView!!.errorRegister(result.message ?: "operation_failed", result.status)
                    }
                }

                // Transport failures report the same generic key and null status as a missing
                // body.
                override fun onFailure(call: Call<Result>, t: Throwable) {
                    Log.e("sendRegister", t.message.toString())
                    mvpView!!.errorRegister("operation_failed", null)
                }
            })
    }
}
