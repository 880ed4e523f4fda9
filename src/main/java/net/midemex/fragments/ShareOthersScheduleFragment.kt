/*
 * Shows a list of scheduled rides fetched from the web service and lets the user join one or see
 * its passengers. onCreate takes the shared DataManager and ConfigService from the application and
 * builds a UserService. onCreateView inflates the list layout and starts a coroutine that runs
 * loadOnMain, then requests the rides and the ride field list. The rides response builds a
 * RidesListAdapter whose callbacks lead to clickButton, which enqueues a passengers request, and
 * to clickAccept, which opens ShareRideActivity. When that activity returns the scheduled result
 * code, the list is requested again.
 */
package net.midemex.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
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
import net.midemex.components.ConfirmDialog
import net.midemex.data.DataManager
import net.midemex.enums.RidesType
import net.midemex.helpers.ProgressDialog
import net.midemex.model.GenericModel
import net.midemex.model.RideFieldsClassModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.shareRide.ShareRideActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShareOthersScheduleFragment : Fragment() {

    private lateinit var dataManager: DataManager
    private lateinit var configService: ConfigService
    private lateinit var userService: UserService
    private lateinit var recyclerView: RecyclerView
    private lateinit var listFooter: ComponentListFooter
    private lateinit var listAdapter: RidesListAdapter
    lateinit var mView: View
    /**
     * Filled by getRideFields only when the classifier request succeeds; each item is cast to
     * RideFieldsClassModel.
     */
    val rideFields: ArrayList<RideFieldsClassModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host application must be an MvpApp or this cast throws, and onCreate must run before
        // onCreateView, whose coroutine uses userService and configService.
        val application = requireActivity().application as MvpApp
        dataManager = application.dataManager
        configService = application.configService
        userService = UserService(dataManager, configService)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept in a field because the Retrofit callback later passes it to Utils.noData and
        // Utils.loaded.
        mView = inflater.inflate(R.layout.activity_recycleview, container, false)

        recyclerView = mView.findViewById(R.id.list_recyclerview)
        listFooter = mView.findViewById(R.id.listFooter)

        val toolbar: AppBarLayout? = mView.findViewById(R.id.appbar)
        // The layout may lack an appbar; the ?. skips the hide when findViewById returns null.
        toolbar?.visibility = View.GONE

        // setPadding takes pixels, so this is 16 px on every side whatever the screen density.
        recyclerView.setPadding(16, 16, 16, 16)

        // UI preparation runs on the main thread, then both lists are requested
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                loadOnMain(this@ShareOthersScheduleFragment)
            }
            // Both calls only enqueue work, so the rides answer and the field list can arrive in
            // either order.
            getScheduledRides()
            getRideFields()
        }

        return mView

    }

    companion object {
        fun newInstance(): ShareOthersScheduleFragment {
            return ShareOthersScheduleFragment()
        }
    }

    private fun getRideFields() {

        userService.listClassificatorRide {
            if (it.success) {
                it.dataList.forEach { ride ->
                    rideFields.add(ride as RideFieldsClassModel)
                }
            }
        }

    }

    private fun getScheduledRides() {
        // Falls back to "v1" when the "modelo_solicitar_corrida" config value is null; the chosen
        // mode is handed to the adapter.
        var modeRequestRide = "v1"
        val modo = configService.getConfigWithName("modelo_solicitar_corrida")

        if (modo != null) {
            modeRequestRide = modo
        }

        // This touches the footer view, and getScheduledRides is reached from an IO coroutine, so
        // the reset goes to the main thread.
        CoroutineScope(Dispatchers.Main).launch { updateListItensCount(0) }

        val dataLogin = dataManager.dataLogin_2
        val envelope: RequestGenericEnvelope =
            GenericModel().listaCorridaAgendada(mapOf(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdTipoOrigem" to 6,
                "cdFilial" to configService.cdFilial,
                "cdApp" to configService.cdApp,
                "cdPerfil" to dataLogin.perfil,
                "dsOpt" to "T"
            ))

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)

        // The enqueued callback keeps this fragment reachable until the request ends; an answer
        // that comes after the fragment left its activity is dropped.
        call.enqueue(object: Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                CoroutineScope(Dispatchers.Main).launch {
                    handleScheduleFailure(this@ShareOthersScheduleFragment)
                }
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>,
                response: Response<GenericResponseEnvelope>
            ) {
                if (!isAdded) return
                val r = response.body()

                // Retrofit gives a null body for a non-2xx response. Both a null body and an empty
                // list show the no-data view and leave the footer hidden from the earlier reset to
                // zero.
                if (r == null) {
                    Utils.noData(mView)
                    return
                }

                val scheduledRides = r.body.scheduledRidesResponse.scheduledRidesResult

                if (scheduledRides.isEmpty()) {
                    Utils.noData(mView)
                    return
                }

                // A new adapter is built on every load, so a reload replaces the old list. The
                // first lambda does nothing, the second runs clickButton, and the trailing lambda
                // runs clickAccept.
                listAdapter = RidesListAdapter(
                    scheduledRides,
                    requireActivity(),
                    RidesType.SHARE,
                    modeRequestRide,
                    {
                    },
                    {
                        clickButton(it)
                    })
                {
                    clickAccept(it)
                }

                recyclerView.layoutManager = LinearLayoutManager(requireActivity())
                recyclerView.adapter = listAdapter

                Utils.loaded(mView)
                updateListItensCount(scheduledRides.size)
            }
        })
    }

    private fun clickAccept(ride: RidesModel) {
        val goShareRide = Intent(requireActivity(), ShareRideActivity::class.java)
        // The ride travels as a Gson JSON string under "ride"; REQUEST_SCHEDULED_CODE is the code
        // onActivityResult checks.
        goShareRide.putExtra("ride", Gson().toJson(ride))
        requireActivity().startActivityForResult(goShareRide, Constants.REQUEST_SCHEDULED_CODE)
    }

    private fun clickButton(ride: RidesModel) {
        // The dialog is shown before the request is enqueued and is then passed to
        // SubscribeRideCallback together with this fragment and the ride.
        val progressDialog = ProgressDialog.progressDialog(requireActivity())
        progressDialog.show()

        val dataLogin = dataManager.dataLogin_2

        val map = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to "6",
            "cdPerfil" to dataLogin.perfil,
            "cdCorrida" to ride.cdCorrida
        )

        val envelope: RequestGenericEnvelope = GenericModel().listaCorridaSubAgendada(map)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope)

        call.enqueue(SubscribeRideCallback(
            progressDialog,
            this,
            ride
        ))
    }

    /**
     * Builds a numbered text with one line per passenger and one " - label: value" line per field.
     * For example, a passenger whose name is "A" and whose data is a list holding one map with
     * label "Seat" and data "2" yields "1. A\n - Seat: 2\n". Entries in "data" that are not maps
     * are skipped, and a "data" value that is not an ArrayList gives no field lines. The positive
     * button calls clickAccept with the same ride.
     */
    internal fun showPassengersDialog(ride: RidesModel, passengers: ArrayList<Map<String, Any>>) {
        var msg = ""
        var index = 1
        passengers.forEach { passenger ->
            msg += "$index. ${passenger["name"]}\n"
            val fields = (passenger["data"] as? ArrayList<*>)?.filterIsInstance<Map<*, *>>()
            Log.d("TAG_PASS", "-$fields-")
            fields?.forEach { data ->
                msg += " - ${data["label"]}: ${data["data"]}\n"
            }
            ++index
        }
        val title = resources.getString(R.string.passengers)
        val accept = getString(R.string.join_ride)
        val cancel = getString(R.string.close)
        val confirmDialog = ConfirmDialog.newInstance(title, msg, accept, cancel)
        confirmDialog.setOnPositive {
            clickAccept(ride)
        }
        confirmDialog.show(parentFragmentManager, "join_ride")
    }

    /**
     * Puts idRide as a string under "idRide", sets RESULT_IN_PROGRESS_CODE on the host activity
     * and finishes that activity.
     */
    fun closeRunnig(msg: String, idRide: Int) {
        val result = Intent()
        result.putExtra("idRide", idRide.toString())
        requireActivity().setResult(Constants.RESULT_IN_PROGRESS_CODE, result)
        requireActivity().finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // The list is requested again only when both codes match; any other result is ignored.
            requestCode == Constants.REQUEST_SCHEDULED_CODE && resultCode == Constants.RESULT_SCHEDULED_CODE -> {
                getScheduledRides()
            }
        }
    }

    fun updateListItensCount(qty: Int) {
        listFooter.updateTotalItens(qty.toString())
        // A count of 0 hides the footer; a count of 3 sets its text to "3" and shows it.
        listFooter.visibility = if (qty == 0) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

}
