/*
 * Runs the ride-cancellation screen's logic. getCancelOptions stores the activity and runs a
 * main-thread UI step. It then requests the cancellation reasons, shows their descriptions in
 * list_view and keeps the full options in myList. cancelRide later looks up the chosen row in
 * myList to get its cancellation type code, and posts a status-change request whose reply goes to
 * cancelRideCallback. mActivity and myList are the state these calls share, so getCancelOptions
 * and a successful reply need to come before selectedReason or cancelRide.
 */
package net.midemex.ui.cancel

import android.app.Activity
import android.util.Log
import android.widget.ListView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.CancelReasonAdapter
import net.midemex.adapter.CancelReasonItem
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.CancelOptionsModel
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CancelPresenter<V : CancelMvpView>(dataManager: DataManager) : BasePresenter<V>(dataManager),
    CancelMvpPresenter<V> {
    /**
     * Starts as an activity instance created here rather than the running screen. getCancelOptions
     * replaces it, and getOptions, selectedReason and cancelRide all read views or the application
     * from it.
     */
    var mActivity: Activity = CancelActivity()
    /**
     * Holds the options in the order the server returned them, which is also the row order given
     * to the adapter, so a row index picks the same option here.
     */
    private var myList: List<CancelOptionsModel> = ArrayList()

    override
    fun getCancelOptions(activity: Activity) {
        mActivity = activity

        // Run the UI step on the main thread first, then request the options
        CoroutineScope(Dispatchers.IO).launch {
            // withContext suspends the IO coroutine until the main-thread step finishes, so
            // getOptions only starts after cancelOptionsBlock has run.
            withContext(Dispatchers.Main) {
                cancelOptionsBlock(this@CancelPresenter)
            }
            getOptions()
        }
    }

    private fun getOptions(){
        val configService =
            (mActivity.application as MvpApp).configService
        val dataLogin = dataManager.dataLogin_2

        // LinkedHashMap keeps the keys in the order they are inserted below.
        val params: MutableMap<String, Any> = LinkedHashMap()
        params["cdPessoaUsuario"] = dataLogin.id
        params["cdPessoaCliente"] = dataLogin.pessoaCliente
        params["cdPessoaAutorizado"] = dataLogin.pessoaAutorizado
        params["cdPerfil"] = dataLogin.perfil
        params["cdFilial"] = configService.cdFilial
        params["cdApp"] = configService.cdApp

        val envelope =
            GenericModel().getTipoCorridaCancelamento(params)

        RetrofitGenerator.getBaseInterfaceApi()
            .requestWS(envelope)
            .enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onResponse(
                    call: Call<GenericResponseEnvelope>,
                    response: Response<GenericResponseEnvelope>
                ) {
                    val result = response.body()

                    // In Retrofit a null body covers unsuccessful HTTP replies, and those take the
                    // noData path.
                    if (result != null) {
                        myList = result.body.cancelOptionsResponse.cancelOptionsResult

                        val arrayList = mutableListOf<CancelReasonItem>()
                        // Takes one description per option, so with three options the list shows
                        // three rows whose indices 0 to 2 match myList.
                        for (value in myList) {
                            arrayList += CancelReasonItem(
                                value.dsTipoCorridaCancelamento
                            )
                        }

                        mActivity.findViewById<ListView>(R.id.list_view).adapter =
                            CancelReasonAdapter(mActivity, arrayList, 0)

                        Utils.loaded(mActivity)
                    } else {
                        Utils.noData(mActivity)
                    }
                }

                override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                    // Logs the stack trace and the message separately, then shows the no-data
                    // state.
                    Log.e("ERROR_CALL", t.stackTrace.contentDeepToString())
                    Log.e("ERROR_CALL", t.message.toString())
                    Utils.noData(mActivity)
                }
            })
    }

    /**
     * Only valid after a successful getOptions has placed a CancelReasonAdapter on list_view.
     */
    val selectedReason: Int
        get() {
            val adapter = mActivity.findViewById<ListView>(R.id.list_view).adapter as CancelReasonAdapter
            return adapter.getSelectedIdx()
        }


    override fun cancelRide(activity: CancelActivity,
                            idRide: Int,
                            selectedId: Int) {
        val progressDialog = ProgressDialog.progressDialog(activity)
        // selectedId is a position in myList. For example, 2 takes the third option returned by
        // the server. An index outside the loaded list throws here, before the dialog is shown.
        val item = myList[selectedId]

        progressDialog.show()

        val configService =
            (mActivity.application as MvpApp).configService

        val initAddressModel =
            (mActivity.application as MvpApp).initAddressModel
        val dataLogin = dataManager.dataLogin_2

        val params = mapOf(
            Pair("opt", "cancela"),
            Pair("cdPessoaUsuario", dataLogin.id),
            Pair("cdPessoaCliente", dataLogin.pessoaCliente),
            Pair("cdPessoaAutorizado", dataLogin.pessoaAutorizado),
            Pair("dsUsuario", dataLogin.email),
            Pair("cdCorrida", idRide),
            Pair("cdTipoOrigem", "6"),
            Pair("nrLatitude", initAddressModel.lat ?: 0),
            Pair("nrLongitude", initAddressModel.lng ?: 0),
            Pair("dsMotivo", activity.binding.textMotive.text),
            Pair("cdTipoCorridaCancelamento", item.cdTipoCorridaCancelamento),
            Pair("cdFilial", configService.cdFilial),
            Pair("cdApp", configService.cdApp),
            Pair("cdTipoPlataforma", 2),
            Pair("nrVersaoApp", "8.50")
        )

        val envelope = GenericModel().corridaTrocaStatus(params)

        // The callback receives the dialog, the activity, this presenter and the ride id, so the
        // reply can be handled there.
        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope).enqueue(
            cancelRideCallback(
                progressDialog,
                activity,
                this, idRide
            )
        )
    }

    private fun clickRide(ride: RidesModel) {
        mvpView!!.closeRunnig("", ride.cdCorrida)
    }
}
