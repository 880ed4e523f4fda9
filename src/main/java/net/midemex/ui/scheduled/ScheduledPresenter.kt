/*
 * Loads the logged-in user's scheduled rides from the web service, lists them in the activity's
 * RecyclerView and opens a details screen when one is tapped. getScheduledRides stores the
 * activity and runs loadScheduledRidesOnMain on the main dispatcher. It then calls getRides from
 * the same IO coroutine. getRides builds the request map from the login data and the config,
 * enqueues listaCorridaAgendada and lets the callback either install a ScheduledRidesListAdapter
 * or show the no-data state. clickRide passes the chosen ride as JSON to RideDetailsActivity and
 * waits for a result.
 */
package net.midemex.ui.scheduled

import android.content.Intent
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.ScheduledRidesListAdapter
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.ui.base.BasePresenter
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Constants
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScheduledPresenter<V : ScheduledMvpView>(
    dataManager: DataManager,
    var configService: ConfigService
) :
    BasePresenter<V>(dataManager), ScheduledMvpPresenter<V> {

    /**
     * A new adapter is built on every non-empty response, and reading this earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listAdapter: ScheduledRidesListAdapter
    /**
     * getRides, the callbacks and clickRide all read this activity, so getScheduledRides must set
     * it before getRides runs.
     */
    var mActivity: ScheduledActivity = ScheduledActivity()

    override fun getScheduledRides(
        activity: ScheduledActivity
    ) {
        mActivity = activity
        CoroutineScope(Dispatchers.IO).launch {
            // withContext suspends the IO coroutine, so loadScheduledRidesOnMain completes on the
            // main thread before the request is built.
            withContext(Dispatchers.Main) {
                loadScheduledRidesOnMain(this@ScheduledPresenter)
            }
            getRides()
        }
    }

    private fun getRides() {
        configService.getConfigWithName("modelo_solicitar_corrida")

        // The login data comes from the application's DataManager, so mActivity must already be
        // attached to its application when this runs.
        val dataLogin = (mActivity.application as MvpApp).dataManager.getDataLogin_2()
        // Same keys and values as the running-rides request, including the fixed origin type 6;
        // only the GenericModel builder differs.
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
            GenericModel().listaCorridaAgendada(map)
        )
        // enqueue returns at once, and exactly one of onFailure or onResponse runs later.
        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                // The failure notice runs in a separate IO coroutine with no owner, while the
                // stack trace is logged immediately as one string.
                CoroutineScope(Dispatchers.IO).launch {
                    notifyScheduledRidesFailure(this@ScheduledPresenter)
                }
                Log.e(
                    "GET_FAVORITES", t.stackTrace.contentDeepToString()
                )
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {
                // Retrofit's body() is null for non-2xx responses, so HTTP errors land in the same
                // no-data branch as an empty list.
                val listResponse: GenericResponseEnvelope? = response.body()
                if (listResponse != null) {
                    val ridesList = listResponse.body.scheduledRidesResponse.scheduledRidesResult

                    // updateListItensCount is not called on this path or on failure, so the last
                    // count set earlier stays on screen.
                    if (ridesList.isEmpty()) {
                        Utils.noData(mActivity)
                    } else {
                        val recyclerView = mActivity.findViewById<RecyclerView>(R.id.list_recyclerview)
                        // Only the first callback is wired, to clickRide, and the other two are
                        // no-ops.
                        listAdapter = ScheduledRidesListAdapter(
                            ridesList,
                            mActivity,
                            { ride ->
                                clickRide(ride)
                            },
                            { ride -> },
                            { ride -> }
                        )
                        recyclerView.layoutManager = LinearLayoutManager(mActivity)
                        recyclerView.adapter = listAdapter
                        Utils.loaded(mActivity)
                        // With five scheduled rides the list shows five rows and the count becomes
                        // 5.
                        mActivity.updateListItensCount(ridesList.size)
                    }
                } else {
                    Utils.noData(mActivity)
                }
            }
        })
    }

    private fun clickRide(ride: RidesModel) {

        var myIntent: Intent = Intent(
            mActivity,
            RideDetailsActivity::class.java
        )
        // The ride goes as a Gson JSON string under "ride", so RideDetailsActivity must parse it
        // back with matching field names; canRating is always false from this screen.
        myIntent.putExtra("ride", Gson().toJson(ride))
        myIntent.putExtra("canRating", false)
        // REQUEST_SCHEDULED_CODE tags this launch so the activity's onActivityResult can tell this
        // result apart from others.
        mActivity.startActivityForResult(myIntent, Constants.REQUEST_SCHEDULED_CODE)

    }

}
