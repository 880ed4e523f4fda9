/*
 * Searches a remote web service for places that match a term, lists them, and hands the chosen
 * place's details back to the hosting activity as its result. onCreate reads the search text, type
 * and radius from the activity's intent and picks a country code from configuration. It then
 * starts getMoreResults on a background coroutine, whose Retrofit callback fills the view that
 * onCreateView inflated. Parsed rows go into myList. Tapping a row calls clickAddress, which
 * fetches that place's details, stores the updated address in the application object for the
 * "init" or "destiny" type, and finishes the activity. Both requests share countryCode and the
 * coordinate rules.
 */
package net.midemex.fragments

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import java.io.StringReader
import net.midemex.MvpApp
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.databinding.FragmentNearBinding
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.model.GetGPDModel
import net.midemex.model.GetGPDPlaceModel
import net.midemex.model.GetGPDPlaceRowModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.AddressService
import net.midemex.service.ConfigService
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.simpleframework.xml.core.Persister
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity passed in supplies the intent extras, the application object, the loading dialog
 * and the result. selectedAddress is replaced after a detail lookup succeeds.
 */
class MoreResultsFragment(private var selectedAddress: AddressModel, private val activity: Activity) : Fragment() {

    lateinit var binding: FragmentNearBinding
    lateinit var configService: ConfigService
    private lateinit var dialogLoading: android.app.Dialog
    lateinit var listAdapter: ListAdapter
    /**
     * Rows in the order shown. clickAddress indexes this list by the adapter position, so the two
     * must stay aligned.
     */
    private val myList = mutableListOf<AddressModel>()

    var type = ""
    /**
     * Default used when the intent has no "radius" extra. The request sends twice this value, so
     * 50000 becomes nrRaio 100000.
     */
    var radius = 50000
    var searchText = ""
    /**
     * The starting code is derived from "55". A non-empty "lingua_padrao" config value replaces
     * it, and a set selected address with a non-empty countryCod replaces it again.
     */
    private var countryCode: String? = Utils.getCountryNameCode("55")

    companion object {
        fun newInstance(selectedAddress: AddressModel, activity: Activity) = MoreResultsFragment(selectedAddress, activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Gets Parameters
        searchText = activity.intent.getStringExtra("searchText")!!
        type = activity.intent.getStringExtra("type") ?: ""
        radius = activity.intent.getIntExtra("radius", radius)
        configService = (activity.application as MvpApp).configService

        // Gets country code
        val country = configService.getConfigWithName("lingua_padrao")
        if (country != null && country != "") {
            countryCode = Utils.getCountryNameCode(country)
        }

        // enqueue returns at once. Its callbacks use binding, which is assigned in onCreateView.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
            }
            getMoreResults()
        }

        // Created here but only shown in clickAddress, around the detail request.
        dialogLoading = ProgressDialog.progressDialog(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentNearBinding.inflate(inflater, container, false)
        return binding.root
    }

    private fun getMoreResults() {
        val dataLogin = (activity.application as MvpApp).dataManager.dataLogin_2

        // The selected address's country takes priority only when the address is set and its code
        // is non-empty.
        if (selectedAddress.isSet) {
            selectedAddress.countryCod?.let { code ->
                if (code != "") {
                    countryCode = code
                }
            }
        }

        // Get location position
        var lat = if (selectedAddress.isSet) selectedAddress.lat else 0.0
        var lng = if (selectedAddress.isSet) selectedAddress.lng else 0.0

        // In case it's a custom destiny, use the suggestion to approximate the location
        if (type == "destiny" && !selectedAddress.isSet) {
            lat = (activity.application as MvpApp).initAddressModel.lat
            lng = (activity.application as MvpApp).initAddressModel.lng
        }

        val ws = GenericModel()

        // cdPessoaCliente falls back to 0 when the login data has no client.
        val parameters = mapOf(
            "opt" to "getPlaces",
            "nrRaio" to (radius * 2),
            "dsTermo" to searchText,
            "cdPais" to countryCode,
            "cdFilial" to configService.cdFilial,
            "cdTipoOrigem" to 6,
            "cdApp" to configService.cdApp,
            "uiAPP" to "YOUR_UI_APP_ID",
            "nrLatitude" to lat,
            "nrLongitude" to lng,
            "cdReferencia" to "",
            "stGoogle" to "",
            "cdPessoaCliente" to (dataLogin.pessoaCliente ?: 0),
            "nrVersaoApp" to "8.50",
            "cdTipoPlataforma" to 2)

        // getGPD turns the parameter map into the request body sent through requestWsRepositorio.
        val request = ws.getGPD(parameters)

        RetrofitGenerator.getBaseInterfaceApi().requestWsRepositorio(request)
                .enqueue(object : Callback<GenericResponseEnvelope> {

                    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                        // Any transport failure is logged and leaves the list in its no-data
                        // state.
                        Log.e("GET_FAVORITES", t.stackTrace.contentDeepToString())

                        Utils.noData(binding.root)
                    }

                    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {

                        val responseXML = response.body()
                        if (responseXML != null) {
                            val resultRaw = responseXML.body.getGPDResponse.getGPDResult
                            // An empty string or "<data></data>" counts as no result and falls
                            // through to noData.
                            if (resultRaw != "" && resultRaw != "<data></data>") { // We get the result
                                val serializer = Persister()
                                val source = StringReader(resultRaw)
                                // strict is false, so XML elements without a matching field are
                                // ignored instead of failing the parse.
                                val model: GetGPDPlaceModel = serializer.read(GetGPDPlaceModel::class.java, source, false)

                                // A null place list marks loading as done and shows no data. A
                                // status other than "1" or an empty list skips both branches and
                                // reaches noData below.
                                if (model.listPlaces == null) {
                                    Utils.loaded(binding.root)
                                    Utils.noData(binding.root)
                                    return
                                } else if (model.status == "1" && model.listPlaces.size > 0) {
                                    for (row: GetGPDPlaceRowModel in model.listPlaces) {
                                        var place = row.dsPlace!!
                                        var completeAddress = ""
                                        // Only the first two pieces are kept. "Central Park - 5th
                                        // Ave - NY" gives place "Central Park" and completeAddress
                                        // "5th Ave", and anything after a second separator is
                                        // dropped. Without " - " the whole text is the place and
                                        // completeAddress stays empty.
                                        if (place.contains(" - ")) {
                                            place = row.dsPlace!!.split(" - ")[0]
                                            completeAddress = row.dsPlace!!.split(" - ")[1]
                                        }

                                        val itemAddress = AddressModel("")
                                        itemAddress.referenceId = row.cdReferencia
                                        itemAddress.place = place
                                        itemAddress.completeAddress = completeAddress
                                        itemAddress.addressType = AddressType.PLACES
                                        myList.add(itemAddress)
                                    }

                                    // The second argument of the click lambda is used as the index
                                    // into myList.
                                    listAdapter = ListAdapter(myList) { _, id -> clickAddress(id) }
                                    binding.listNear.apply {
                                        layoutManager = LinearLayoutManager(activity)
                                        adapter = listAdapter
                                    }
                                    // A divider is added each time a successful response is
                                    // handled.
                                    binding.listNear.addItemDecoration(DividerItemDecoration(binding.listNear.context, DividerItemDecoration.VERTICAL))

                                    Utils.loaded(binding.root)
                                    return
                                }
                            }

                        }
                        Utils.noData(binding.root)
                    }
                })
    }

    /**
     * Fetches full details for the tapped row using its reference id, merges them into
     * selectedAddress, and returns them to the caller.
     */
    private fun clickAddress(position: Int) {
        val addressService = AddressService()
        // position must be a valid index into myList.
        val item = myList[position]

        // The country code comes from the tapped item only when that item is set and has a
        // non-empty countryCod. Otherwise the value from the search stays.
        if (item.isSet) {
            item.countryCod?.let {
                if (it != "") {
                    countryCode = it
                }
            }
        }

        // Get location position
        var lat = if (selectedAddress.isSet) selectedAddress.lat else 0.0
        var lng = if (selectedAddress.isSet) selectedAddress.lng else 0.0
        // In case it's a custom destiny, use the suggestion to approximate the location
        if (type == "destiny" && !selectedAddress.isSet) {
            lat = (activity.application as MvpApp).initAddressModel.lat
            lng = (activity.application as MvpApp).initAddressModel.lng
        }

        // This request identifies the place through cdReferencia and sends no radius.
        val parameters = mapOf(
            "opt" to "getDetails",
            "dsTermo" to searchText,
            "cdPais" to countryCode,
            "cdFilial" to configService.cdFilial,
            "cdTipoOrigem" to 6,
            "cdApp" to configService.cdApp,
            "uiAPP" to "YOUR_UI_APP_ID",
            "cdReferencia" to item.referenceId,
            "stGoogle" to "",
            "nrLatitude" to lat,
            "nrLongitude" to lng)

        // The callback dismisses the dialog only while the activity is not finishing.
        dialogLoading.show()
        addressService.getDetails(parameters) { returned ->
            if (!activity.isFinishing) {
                dialogLoading.dismiss()
            }

            if (returned.success) {
                // Only the first entry of dataList is used, cast to GetGPDModel.
                val address = returned.dataList[0] as GetGPDModel
                selectedAddress = addressService.setObjectAddress(address, selectedAddress)

                var completeAddress = address.dsEndereco
                // The number is appended only when it is non-null and non-empty: street "Rua A"
                // with number "12" gives "Rua A, 12".
                if (address.dsNumero != "" && address.dsNumero != null) completeAddress += ", ${address.dsNumero}"

                val intent = Intent().apply {
                    putExtra("completeAddress", completeAddress)
                    putExtra("place", selectedAddress.place)
                    putExtra("latitude", address.nrLatitude)
                    putExtra("longitude", address.nrLongitude)
                    putExtra("type", selectedAddress.type)
                    putExtra("addressNumber", address.dsNumero)
                    putExtra("zipcode", address.nrCep)
                    putExtra("neighborhood", address.dsBairro)
                    putExtra("city", address.dsCidade)
                    putExtra("source", "R")
                }

                // The address is marked set before being stored, so later searches with this type
                // use its coordinates.
                selectedAddress.isSet = true
                // Types other than "init" and "destiny" store nothing in the application.
                if (type == "init") (activity.application as MvpApp).initAddressModel = selectedAddress
                else if (type == "destiny") (activity.application as MvpApp).destinationAddressModel = selectedAddress

                // The caller receives the extras above under RESULT_MORE_RESULTS_CODE. A failed
                // lookup neither sets a result nor finishes the activity.
                activity.setResult(Constants.RESULT_MORE_RESULTS_CODE, intent)
                activity.finish()
            }
        }
    }
}
