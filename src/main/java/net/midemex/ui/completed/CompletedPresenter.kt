/*
 * Fetches the signed-in user's completed rides for a date range and shows them in the activity's
 * recycler list. getCompletedRides stores the activity and resets the paging start; getRides then
 * builds a parameter map from the stored login, config values, a locale-based country code and the
 * status and date fields, and posts it through Retrofit. The asynchronous callback either reports
 * no data or failure, or builds a CompletedRidesListAdapter whose two callbacks send a row to the
 * activity's reorder or open the ride detail screen. getCompletedRides must run before getRides
 * because getRides reads mActivity.
 */
package net.midemex.ui.completed

import android.content.Intent
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import kotlin.collections.contentDeepToString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.CompletedRidesListAdapter
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.LoginModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.ui.base.BasePresenter
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CompletedPresenter<V: CompletedMvpView> (dataManager: DataManager, var configService: ConfigService): BasePresenter<V>(dataManager), CompletedMvpPresenter<V> {
    val TAG = "TAG_COMPLETED_PRESENTER"

    /**
     * Replaced with the real activity in getCompletedRides; getRides, the response callback and
     * clickRide read the activity through this field.
     */
    var mActivity                               :   CompletedActivity               =   CompletedActivity()
    /**
     * Start offset of the requested page; the request asks for rows initial to initial + 100, so
     * with 0 it asks for 0 to 100.
     */
    var initial                                 :   Int                             =   0
    lateinit var listAdapter                    :   CompletedRidesListAdapter
    var status                                  :   String                          =   ""
    /**
     * The pattern fixes the day to 01, so initialDate marks the first of a month while finalDate
     * keeps the day that Utils.getDates yields.
     */
    var initialDate                             :   String                          =   Utils.getDates(0, "01/MM/yyyy")
    var finalDate                               :   String                          =   Utils.getDates(0, "dd/MM/yyyy")

    override fun getCompletedRides(activity: CompletedActivity) {
        // Resets paging so each new load starts at the first row.
        initial = 0
        mActivity = activity
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                loadCompletedRides(this@CompletedPresenter)
            }
        }
        // Called without waiting for the launched coroutine that runs loadCompletedRides.
        getRides()
    }

    private fun getRides() {
        configService.getConfigWithName("modelo_solicitar_corrida")
        // Sets the shown count to 0 before the request; it is raised again only when rows arrive.
        mActivity.updateListItensCount(0)

        val mApp: MvpApp = mActivity.application as MvpApp
        val mDataManager: DataManager = mApp.dataManager
        val user:LoginModel  = mDataManager.dataLogin_2

        val cdFilial = configService.cdFilial

        // The country code is derived from the device language and sent as the translation
        // country.
        val language: String = Utils.getCurrentLocale(mActivity.applicationContext).language
        val cdPais: String = Utils.getCountryCode(language)

        val genericParameters = mapOf<String,Any>(
            "cdPessoaUsuario" to user.id,
            "cdPessoaCliente" to user.pessoaCliente,
            "cdPessoaAutorizado" to user.pessoaAutorizado,
            "cdPerfil" to user.perfil,
            "cdTipoOrigem" to 6,
            "cdFilial" to cdFilial,
            "cdApp" to configService.cdApp,
            "cdStatus" to status,
            "dsColOrder" to "",
            "nrColOrder" to "",
            "dtInicial" to initialDate,
            "dtFinal" to finalDate,
            "nrInicial" to initial,
            "nrFinal" to initial + 100,
            "cdPaisTraducao" to cdPais
        )

        // The parameters are wrapped by listaCorridaConcluida and sent to the generic web-service
        // endpoint; enqueue returns at once and the callback runs later.
        val genericModel = GenericModel().listaCorridaConcluida(genericParameters)
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(genericModel)
        call.enqueue(object: Callback<GenericResponseEnvelope> {
            override fun onFailure(
                call: Call<GenericResponseEnvelope>,
                t: Throwable
            ) {
                // The failure report runs in a coroutine on the IO dispatcher, so onFailure logs
                // the stack trace without waiting for it.
                CoroutineScope(Dispatchers.IO).launch {
                    reportRidesFailure(this@CompletedPresenter)
                }
                Log.e(TAG, t.stackTrace.contentDeepToString())
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {
                // A missing body, as Retrofit gives for a non-2xx response, goes to Utils.noData
                // and stops here.
                val body: GenericResponseEnvelope = response.body() ?: run {
                    Utils.noData(mActivity)
                    return
                }

                val rides: List<RidesModel> = body.body.completedResponse.completedResult
                // An empty result list is handled the same way as a missing body.
                if (rides.isEmpty()) {
                    Utils.noData(mActivity)
                    return
                }

                val recyclerView: RecyclerView = mActivity.findViewById(R.id.list_recyclerview)

                // A new adapter is built on every response, replacing the previous list instead of
                // appending to it.
                listAdapter = CompletedRidesListAdapter(
                    configService,
                    rides,
                    {
                        mActivity.reorderRide(it)
                    },
                    {
                        clickRide(it)
                    })

                recyclerView.layoutManager = LinearLayoutManager(mActivity)
                recyclerView.adapter = listAdapter

                Utils.loaded(mActivity)
                mActivity.updateListItensCount(rides.size)
            }
        })
    }

    private fun clickRide(ride: RidesModel) {
        val intent = Intent(mActivity, RideDetailsActivity::class.java)
        // The ride travels to the detail screen as a JSON string under the extra "ride", started
        // for a result with request code 14.
        intent.putExtra("ride", Gson().toJson(ride))
        mActivity.startActivityForResult(intent, 14)
    }
}
