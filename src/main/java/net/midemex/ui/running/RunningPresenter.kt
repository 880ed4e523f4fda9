/*
 * Loads the logged-in user's in-progress rides from the web service and shows them in the
 * activity's RecyclerView. getRunningRides stores the activity and runs loadRunningRidesOnMain on
 * the main dispatcher. Once that step returns, it calls getRides from an IO coroutine. getRides
 * builds a request map from the login data and the config, then enqueues the call; its callback
 * either fills the list through RidesListAdapter or marks the screen as having no data. Tapping a
 * ride goes through clickRide to the attached view's closeRunnig.
 */
package net.midemex.ui.running

import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.RidesListAdapter
import net.midemex.data.DataManager
import net.midemex.enums.RidesType
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RunningPresenter<V : RunningMvpView>(
    dataManager: DataManager,
    var configService: ConfigService
) :
    BasePresenter<V>(dataManager), RunningMvpPresenter<V> {

    /**
     * A new adapter is built on every non-empty response, and reading this before the first such
     * response throws UninitializedPropertyAccessException.
     */
    lateinit var listAdapter: RidesListAdapter
    /**
     * getRides and both callbacks read this for the application, the views and the Utils helpers,
     * so getRunningRides must set it before getRides runs.
     */
    var mActivity: RunningActivity = RunningActivity()

    override fun getRunningRides(
        activity: RunningActivity
    ) {
        mActivity = activity
        CoroutineScope(Dispatchers.IO).launch {
            // withContext suspends the IO coroutine, so loadRunningRidesOnMain finishes on the
            // main thread before getRides starts.
            withContext(Dispatchers.Main) {
                loadRunningRidesOnMain(this@RunningPresenter)
            }
            getRides()
        }
    }

    private fun getRides() {
        // Read once per request and handed to the adapter; a null config value falls back to "v1".
        val modeRequestRide: String = configService.getConfigWithName("modelo_solicitar_corrida") ?: "v1"
        // Resets the shown count first, so if the request fails or returns no rides the count
        // stays at 0 rather than keeping the previous load's size.
        mActivity.updateListItensCount(0)

        val dataLogin = (mActivity.application as MvpApp).dataManager.getDataLogin_2()
        // Values are typed as Any, so the login ids, the fixed origin type 6 and the config's
        // cdFilial and cdApp go into listaCorridaEmAndamento as they are.
        val map = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "cdPerfil" to dataLogin.perfil
        )
        val call: Call<GenericResponseEnvelope> = RetrofitGenerator.getBaseInterfaceApi().requestWS(
            GenericModel().listaCorridaEmAndamento(map)
        )
        // enqueue returns at once, and exactly one of onFailure or onResponse runs later.
        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                // The failure notice runs in its own IO coroutine, which no lifecycle owns, while
                // the stack trace is logged right away as one string.
                CoroutineScope(Dispatchers.IO).launch {
                    notifyRidesFailure(this@RunningPresenter)
                }
                Log.e(
                    "GET_FAVORITES", t.stackTrace.contentDeepToString()
                )
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {
                // Retrofit's body() is null for non-2xx responses, so HTTP errors end in the same
                // no-data state as an empty list.
                val listResponse: GenericResponseEnvelope? = response.body()
                if (listResponse != null) {
                    val ridesList = listResponse.body.ridesResponse.ridesResult
                    if (ridesList.isEmpty()) {
                        Utils.noData(mActivity)
                    } else {
                        val recyclerView = mActivity.findViewById<RecyclerView>(R.id.list_recyclerview)
                        // Only the first callback is wired, to clickRide, and the other two do
                        // nothing; with three rides the list shows three rows and the count
                        // becomes 3.
                        listAdapter = RidesListAdapter(
                            ridesList,
                            mActivity,
                            RidesType.RUNNING,
                            modeRequestRide,
                            { ride ->
                                clickRide(ride)
                            },
                            { ride -> },
                            { ride -> }
                        )
                        recyclerView.layoutManager = LinearLayoutManager(mActivity)
                        recyclerView.adapter = listAdapter
                        Utils.loaded(mActivity)
                        mActivity.updateListItensCount(ridesList.size)
                    }
                } else {
                    Utils.noData(mActivity)
                }
            }
        })
    }

    private fun clickRide(ride: RidesModel) {
        // The !! throws if no view is attached; the first argument is always an empty string and
        // the second is the ride's cdCorrida.
        mvpView!!.closeRunnig("", ride.cdCorrida)
    }

}
