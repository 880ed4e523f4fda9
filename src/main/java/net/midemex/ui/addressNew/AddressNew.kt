/*
 * The screen searches the address repository for the typed text and lists the rows it finds. A tap
 * fetches that row's details and returns them as RESULT_ADDRESS_CODE extras with source "R". Both
 * calls go through AddressService with the map from params, which differs only in opt and
 * reference. Results and details are therefore looked up around the same point and radius. The map
 * and point-of-interest buttons finish at once with their own result codes. places holds the last
 * successful search's rows, and clickAddress indexes into it by the tapped position.
 */
package net.midemex.ui.addressNew

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.ListAdapter
import net.midemex.components.AddressType
import net.midemex.databinding.ActivityAddressNewBinding
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AddressModel
import net.midemex.model.GetGPDModel
import net.midemex.model.GetGPDPlaceRowModel
import net.midemex.service.AddressService
import net.midemex.service.ConfigService
import net.midemex.util.Constants
import net.midemex.util.Utils

/**
 * Search for the origin ("init") or the destination in the address repository, or hand the choice
 * back to the main screen: on the map (destination only) or among the points of interest.
 */
class AddressNew : AppCompatActivity() {

    lateinit var binding: ActivityAddressNewBinding
    private lateinit var configService: ConfigService
    private lateinit var dialogLoading: Dialog
    private lateinit var listAdapter: ListAdapter
    private val addressService = AddressService()
    /**
     * Replaced together with the adapter's rows after each successful search, so a tapped position
     * always points at the row shown.
     */
    private var places: List<AddressModel> = listOf()
    var type = "init"
    /**
     * Set by search and also sent by params for getDetails, so details are requested with the last
     * search text.
     */
    var searchText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddressNewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        configService = (application as MvpApp).configService
        type = intent.getStringExtra("type") ?: "init"
        title = getString(if (type == "init") R.string.initial else R.string.destination)
        dialogLoading = ProgressDialog.progressDialog(this)

        // The adapter starts on the empty list, and updateData replaces its rows after each
        // search.
        listAdapter = ListAdapter(places) { _, position -> clickAddress(position) }
        binding.listAddress.layoutManager = LinearLayoutManager(this)
        binding.listAddress.adapter = listAdapter
        binding.listAddress.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))

        binding.btnSearch.setOnClickListener { search() }
        // The listener returns true only for the search action, so other keyboard actions keep
        // their default handling.
        binding.editSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            actionId == EditorInfo.IME_ACTION_SEARCH
        }

        // The origin is already picked by moving the map, so only the destination offers it
        binding.btnMap.visibility = if (type == "init") View.GONE else View.VISIBLE
        binding.btnMap.setOnClickListener {
            setResult(Constants.RESULT_SET_DESTINATION_MAP)
            finish()
        }
        binding.btnPointInterest.setOnClickListener {
            // Maps the string type onto AddressType; any value other than "init" counts as
            // destination.
            val addressType = if (type == "init") AddressType.INITIAL else AddressType.DESTINY
            setResult(Constants.RESULT_SET_POINT_INTEREST, Intent().putExtra("addressType", addressType))
            finish()
        }
    }

    private fun search() {
        searchText = binding.editSearch.text.toString().trim()
        // Blank input only shows a hint and sends no request.
        if (searchText.isEmpty()) {
            Toast.makeText(this, R.string.type_address_to_search, Toast.LENGTH_SHORT).show()
            return
        }
        // Utils.waiting, noData and loaded switch the root view's state around the call. On
        // failure, places and the adapter keep the previous search's rows.
        Utils.waiting(binding.root)
        // getPlaces is sent with no reference; the search term goes in dsTermo from searchText.
        addressService.getGPD(params("getPlaces", "")) { returned ->
            if (!returned.success) {
                Utils.noData(binding.root)
                return@getGPD
            }
            // A row reads "Name - Address"; a row without a name is all address
            places = returned.dataList.map {
                val row = it as GetGPDPlaceRowModel
                AddressModel(type).apply {
                    referenceId = row.cdReferencia
                    // For "Mall - Main St 1", place is "Mall" and completeAddress is "Main St 1".
                    // For "Main St 1" with no separator, both are "Main St 1", because
                    // substringBefore and substringAfter fall back to the whole string.
                    place = row.dsPlace.substringBefore(" - ")
                    completeAddress = row.dsPlace.substringAfter(" - ", row.dsPlace)
                }
            }
            listAdapter.updateData(places.toMutableList())
            Utils.loaded(binding.root)
        }
    }

    private fun clickAddress(position: Int) {
        dialogLoading.show()
        // The tapped row's referenceId is sent as cdReferencia with opt getDetails.
        addressService.getDetails(params("getDetails", places[position].referenceId)) { returned ->
            dialogLoading.dismiss()
            if (!returned.success) {
                Toast.makeText(this, returned.message, Toast.LENGTH_SHORT).show()
                return@getDetails
            }
            // The first detail row and a new AddressModel of this screen's type are passed to
            // setObjectAddress.
            val address = addressService.setObjectAddress(returned.dataList[0] as GetGPDModel, AddressModel(type))
            // The extras MapHelper.setAddressPosition reads
            val intent = Intent()
            intent.putExtra("completeAddress", address.completeAddress)
            // The !! requires the details to carry a latitude and longitude; a null value throws
            // NullPointerException.
            intent.putExtra("latitude", address.lat!!)
            intent.putExtra("longitude", address.lng!!)
            intent.putExtra("type", type)
            // The source is always "R" here, whereas AddressEditActivity passes on the stored
            // model's source.
            intent.putExtra("source", "R")
            intent.putExtra("place", address.place)
            intent.putExtra("number", address.number)
            intent.putExtra("neighborhood", address.neighborhood)
            intent.putExtra("city", address.city)
            intent.putExtra("state", address.state)
            intent.putExtra("zipcode", address.zipCode)
            setResult(Constants.RESULT_ADDRESS_CODE, intent)
            finish()
        }
    }

    // The repository's search around the address being edited; an unset destination searches
    // around the origin, as AddressActivity does
    private fun params(opt: String, reference: String?): Map<String, Any?> {
        val app = application as MvpApp
        var around = if (type == "init") app.initAddressModel else app.destinationAddressModel
        if (!around.isSet) around = app.initAddressModel
        // Origin and destination searches read different radius configs.
        val radius = configService.getConfigWithName(if (type == "init") "raio_busca_origem" else "raio_busca_destino")
        // A missing or empty radius falls back to 50000, and a non-numeric one makes toInt throw.
        // cdPais comes from getCountryNameCode on lingua_padrao, or on "55" when that config is
        // unset.
        return mapOf(
            "opt" to opt,
            "nrRaio" to if (radius.isNullOrEmpty()) 50000 else radius.toInt(),
            "dsTermo" to searchText,
            "cdPais" to Utils.getCountryNameCode(configService.getConfigWithName("lingua_padrao") ?: "55"),
            "cdFilial" to configService.cdFilial,
            "cdTipoOrigem" to 6,
            "cdApp" to configService.cdApp,
            "nrLatitude" to around.lat,
            "nrLongitude" to around.lng,
            "cdReferencia" to reference,
            "stGoogle" to ""
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
