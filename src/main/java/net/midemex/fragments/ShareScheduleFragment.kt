/*
 * Loads the signed-in user's scheduled rides from the web service and shows them in a list with a
 * count footer. Settings and login data come from the application object in onCreate, and
 * onCreateView inflates the list layout, shows the waiting state and then starts the request. The
 * response callback then either fills a RidesListAdapter or shows the no-data view. Tapping a ride
 * opens RideDetailsActivity with the ride as JSON.
 */
package net.midemex.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.RidesListAdapter
import net.midemex.components.ComponentListFooter
import net.midemex.data.DataManager
import net.midemex.enums.RidesType
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Constants
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * fragment das corridas AGENDADAS
 */
class ShareScheduleFragment : Fragment() {

    /**
     * Kept as a field because the response callback and the Utils helpers reach the views through
     * it after onCreateView has returned.
     */
    lateinit var mView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var listAdapter: RidesListAdapter
    private lateinit var dataManager: DataManager
    private lateinit var configService: ConfigService
    private lateinit var listFooter: ComponentListFooter

    companion object {
        fun newInstance() = ShareScheduleFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fragments get onCreate before onCreateView, so both services are set before
        // getScheduledRides reads them.
        dataManager = (requireActivity().application as MvpApp).dataManager
        configService = (requireActivity().application as MvpApp).configService
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.activity_recycleview, container, false)

        recyclerView = mView.findViewById<View>(R.id.list_recyclerview) as RecyclerView
        listFooter = mView.findViewById(R.id.listFooter)

        // The lookup is nullable, so a layout without an app bar is also handled, and a present
        // one is hidden.
        val appBar : AppBarLayout? = mView.findViewById(R.id.appbar)
        appBar?.visibility = View.GONE

        // setPadding takes raw pixels, so this padding looks different on screens of different
        // density.
        recyclerView.setPadding(16,16,16,16)

        // The waiting view and sort spinner are set up on the main thread first, so they appear
        // before the request starts; getScheduledRides then runs back on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                Utils.waiting(mView)
                Utils.prepareRides(this@ShareScheduleFragment, false, true, R.id.spinnerCSort)
            }
            getScheduledRides()
        }

        return mView
    }

    // #####################################################################################################
    // Buscar Corridas Agendadas
    // #####################################################################################################
    private fun getScheduledRides() {

        // When the setting is missing, the adapter gets "v1" as its request model.
        val modeRequestRide = configService.getConfigWithName("modelo_solicitar_corrida") ?: "v1"

        // Resetting to zero hides the footer while loading. An empty result leaves it hidden. The
        // footer is a view, so it changes on the main thread.
        CoroutineScope(Dispatchers.Main).launch { updateListItensCount(0) }

        // Login data is read on each load, so the payload uses whatever account is current at that
        // moment.
        val dataLogin = dataManager.dataLogin_2

        val payload: Map<String, Any?> = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "cdPerfil" to dataLogin.perfil,
            "dsOpt" to "S"
        )

        // enqueue returns at once; exactly one of the two callbacks below later receives the
        // outcome.
        RetrofitGenerator
            .getBaseInterfaceApi()
            .requestWS(GenericModel().listaCorridaAgendada(payload))
            .enqueue(object : Callback<GenericResponseEnvelope> {

                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    // context is null once the fragment is detached, and then the failure handler
                    // is skipped.
                    CoroutineScope(Dispatchers.Main).launch {
                        context?.handleFailure(this@ShareScheduleFragment)
                    }
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>?
                ) {
                    // The screen may have closed while the request ran
                    if (!isAdded) return
                    // A null response or body skips this block and reaches the noData call at the
                    // end. The return keeps a successful body from also reaching it.
                    response?.body()?.let { body ->
                        body.body.scheduledRidesResponse.let { scheduledResponse ->
                            scheduledResponse.scheduledRidesResult.let { list ->
                                if(list.isEmpty()){
                                    Utils.noData(mView)
                                }else{
                                    // Each load builds a new adapter; only the first click handler
                                    // does anything, and the other two ignore their ride.
                                    listAdapter =
                                        RidesListAdapter(
                                            list,
                                            requireActivity(),
                                            RidesType.SCHEDULED,
                                            modeRequestRide,
                                            { r: RidesModel -> clickRide(r) },
                                            { r: RidesModel -> },
                                            { r: RidesModel -> }
                                        )

                                    recyclerView.layoutManager =
                                        LinearLayoutManager(requireActivity())
                                    recyclerView.adapter = listAdapter

                                    Utils.loaded(mView)
                                    // For example, a list of 3 rides shows "3" in the footer and
                                    // makes it visible.
                                    updateListItensCount(list.size)
                                }
                            }
                        }
                        return
                    }
                    // sem resposta ou sem corpo
                    Utils.noData(mView)
                }
            })
    }

    private fun clickRide(ride: RidesModel) {
        val i = Intent(requireActivity(), RideDetailsActivity::class.java)
        // The ride crosses to the details screen as a Gson JSON string, which that screen has to
        // parse back.
        i.putExtra("ride", Gson().toJson(ride))
        i.putExtra("canRating", false)
        // Started through the activity, so the result with REQUEST_SCHEDULED_CODE comes back to
        // the activity's result handler, not to this fragment's.
        requireActivity().startActivityForResult(i, Constants.REQUEST_SCHEDULED_CODE)
    }

    fun updateListItensCount(qty: Int){
        listFooter.updateTotalItens(qty.toString())
        // Only a count of zero hides the footer; any other count, even negative, shows it.
        listFooter.visibility = if(qty == 0) View.GONE else View.VISIBLE
    }
}
