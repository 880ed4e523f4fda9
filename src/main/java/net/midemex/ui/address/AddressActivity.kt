/*
 * Lets the user pick an origin, destination or favorite address and returns it to the calling
 * screen as an activity result. onCreate reads the "type" extra to choose which shared address
 * model in MvpApp to edit. It then sets up the tabs and, depending on the "tipo_busca" config,
 * either a debounced repository search (SearchView plus RecyclerView) or a Places autocomplete
 * fragment. Choosing a row or a place asks AddressService for details keyed by a reference id. The
 * filled model is written back to MvpApp for "init" or "destiny", and the activity finishes with
 * Constants.RESULT_ADDRESS_CODE. Submitting a query opens MoreResultsActivity, whose result is
 * passed straight through, and onDestroy drops any pending or in-flight search.
 */
package net.midemex.ui.address

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressTabsAdapter
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityAddressBinding
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.model.GetGPDModel
import net.midemex.model.GetGPDPlaceModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.AddressService
import net.midemex.service.ConfigService
import net.midemex.ui.moreResults.MoreResultsActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import org.simpleframework.xml.core.Persister

import kotlin.math.max
import kotlin.math.min

class AddressActivity : AppCompatActivity(), AddressMvpView {
    lateinit var binding: ActivityAddressBinding
    private var mAddressPresenter: AddressPresenter<AddressMvpView>? = null
    /**
     * Rows currently shown in the list. clickAddress indexes it by adapter position, so it must be
     * replaced together with listAdapter.updateData to keep positions in step.
     */
    var myList:List<AddressModel> = arrayListOf()
    private lateinit var dataManager: DataManager
    /**
     * The MvpApp model picked in onCreate. Its lat, lng and countryCod seed every request, and it
     * is replaced by the detail result before the activity finishes.
     */
    private lateinit var addressModel: AddressModel
    lateinit var listAdapter: ListAdapter
    private lateinit var dialogLoading: Dialog
    private lateinit var configService: ConfigService
    private var placesClient: PlacesClient? = null
    /**
     * Debounce handler for typed searches; it is cleared on each keystroke and again in onDestroy.
     */
    private val mHandler = Handler()
    /**
     * Read by setTemplate to swap the tabs for the search frame.
     */
    var isSearching: Boolean = false
    /**
     * Default radii sent as nrRaio when config gives no value. radiusInit is used only for type
     * "init"; "favorite" and "destiny" both get radiusDestiny.
     */
    var radiusInit = 50000
    var radiusDestiny = 50000
    /**
     * The code checks the values "init", "favorite" and "destiny".
     */
    var type = "init"
    /**
     * Latest repository search call, kept so a newer search or onDestroy can cancel it.
     */
    var callPlace: Call<GenericResponseEnvelope>? = null
    val TAG = "TAG_ADDRESS_ACTIVITY"

    var searchText = ""
    /**
     * Starts from the code for "55"; setupRepositorySearch may replace it with the config language
     * or with the address's own country.
     */
    var countryCode = Utils.getCountryNameCode("55")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddressBinding.inflate(layoutInflater,null,false)

        setContentView(binding.root)
        (supportActionBar)?.hide()
        binding.toolbarAddress.setNavigationOnClickListener { this.onBackPressed() }
        Utils.setLightStatusBar(window)
        dataManager = (application as MvpApp).dataManager
        // A missing extra behaves as "init".
        type = intent.getStringExtra("type") ?: "init"
        // "favorite" edits the same model as "init"; any other value, including "destiny", edits
        // the destination model.
        addressModel = if (type == "init" || type == "favorite") (application as MvpApp).initAddressModel else (application as MvpApp).destinationAddressModel
        configService = (application as MvpApp).configService
        val adapter = AddressTabsAdapter(supportFragmentManager ,addressModel, this)
        // Keeps up to three pages on each side of the current tab alive instead of recreating
        // them.
        binding.viewpagerMain .offscreenPageLimit=3
        binding.viewpagerMain.setAdapter(adapter)

        binding. tabsMain.setupWithViewPager( binding.viewpagerMain)

        // A missing config counts as "REPO", so only the exact value "COMUM" selects Places
        // autocomplete; every other value uses the repository search.
        val searchType = configService.getConfigWithName("tipo_busca") ?: "REPO"
        if (searchType == "COMUM") {
            setupSearchGoogle()
        } else {
            setupRepositorySearch()
        }
        // Safe to create last because only user actions, which come later, show this dialog.
        dialogLoading = ProgressDialog.progressDialog(this)


    }

    /**
     * Resolves radii and country from config, then wires the result list and the SearchView
     * listeners.
     */
    private fun setupRepositorySearch() {
        // Setup
        val radiusInitTemp = configService.getConfigWithName("raio_busca_origem")
        if (!radiusInitTemp.isNullOrEmpty()) radiusInit = radiusInitTemp.toInt()
        val radiusDestinyTemp = configService.getConfigWithName("raio_busca_destino")
        if (!radiusDestinyTemp.isNullOrEmpty()) radiusDestiny = radiusDestinyTemp.toInt()
        val countryName = configService.getConfigWithName("lingua_padrao")
        if (!countryName.isNullOrEmpty()) countryCode = Utils.getCountryNameCode(countryName)
        // Precedence for countryCode: a non-empty countryCod on a set address wins over
        // "lingua_padrao", which wins over the "55" default.
        if (addressModel.isSet) {
            countryCode = if (addressModel.countryCod != null && addressModel.countryCod != "") {
                addressModel.countryCod.toString()
            } else countryCode
        }
        // The click callback's second argument is used as the index into myList.
        listAdapter = ListAdapter(myList) { _, id -> clickAddress(id) }
        binding.recyclerViewAddress.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewAddress.adapter = listAdapter
        binding.recyclerViewAddress.addItemDecoration(DividerItemDecoration(binding.recyclerViewAddress.context, LinearLayoutManager.VERTICAL))
        binding.searchView.queryHint = resources.getString(R.string.type_to_search)
        binding.searchView.clearFocus()
        binding.searchView.onActionViewExpanded()
        if (addressModel.isSet) {
            // Prefills the field with the current address without submitting it.
            binding.searchView.setQuery(addressModel.completeAddress, false)
        }

        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Every keystroke drops the pending search, so only text left unchanged for 700 ms
                // is searched; typing "Rua" and then "Rua A" within 700 ms sends one request, for
                // "Rua A". Empty text only cancels and leaves the layout as it was.
                mHandler.removeCallbacksAndMessages(null)
                if (newText == "") return false
                mHandler.postDelayed({ searchAddress(newText) }, 700)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting skips the debounce and opens the full results for this term.
                searchText = query
                openMoreResults()
                return false
            }

        })

        // After a failed search this text shows the "more results" message, and tapping it opens
        // the full list for the last term.
        binding.textStatusAdd.setOnClickListener {
            openMoreResults()
        }

    }


    /**
     * The radius follows the same init/destiny rule as startSearch. The answer comes back in
     * onActivityResult under REQUEST_MORE_RESULTS_CODE.
     */
    private fun openMoreResults() {
        val intent = Intent(this, MoreResultsActivity::class.java)
        intent.putExtra("searchText", searchText)
        intent.putExtra("type", type)
        intent.putExtra("radius", if (type == "init") radiusInit else radiusDestiny)
        startActivityForResult(intent, Constants.REQUEST_MORE_RESULTS_CODE)
    }

    private fun searchAddress(address: String) {
        // Stored so that clickAddress and openMoreResults send the same term that produced the
        // rows.
        searchText = address

        // Always true here, because onQueryTextChange never posts an empty text.
        isSearching = address != ""
        setTemplate()
        val self = this

        // The spinner is switched on the main thread; startSearch itself runs on the IO
        // dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) { loading() }
            startSearch(address, self)
        }

    }

    /**
     * Builds the getPlaces request and enqueues it, replacing any earlier one. The search centre
     * is the set address; for "destiny" without a set address it is the origin, and otherwise it
     * is 0.0, 0.0.
     */
    private fun startSearch(address: String, self: Activity) {
        var latitude = if (addressModel.isSet) addressModel.lat else 0.0
        var longitude = if (addressModel.isSet) addressModel.lng else 0.0
        if (type == "destiny") {
            if (!addressModel.isSet) {
                latitude = (application as MvpApp).initAddressModel.lat
                longitude = (application as MvpApp).initAddressModel.lng
            }
        }
        val loginDataSet = dataManager.dataLogin_2
        val currentIdiom = Utils.getCurrentLocale(applicationContext)
        // cdPessoaCliente falls back to 0 when the login data has no client id.
        val gpd = GenericModel().getGPD(
            mapOf(
                Pair("opt", "getPlaces"),
                Pair("nrRaio", if (type == "init") radiusInit else radiusDestiny),
                Pair("dsTermo", address),
                Pair("cdPais", countryCode),
                Pair("cdFilial", configService.cdFilial),
                Pair("cdTipoOrigem", 6),
                Pair("cdApp", configService.cdApp),
                Pair("uiAPP", "YOUR_APP_UI_ID"),
                Pair("nrLatitude", latitude),
                Pair("nrLongitude", longitude),
                Pair("cdReferencia", ""),
                Pair("stGoogle", ""),
                Pair("cdPessoaCliente", loginDataSet.pessoaCliente ?: 0),
                Pair("cdPaisTraducao", Utils.getCountryCode(currentIdiom.country)),
                Pair("nrVersaoApp", "8.50"),
                Pair("cdTipoPlataforma", 2),
            )
            )

            CoroutineScope(Dispatchers.IO).launch {
                // Cancelling the previous call makes Retrofit report it to onFailure. That shows
                // the no-data state briefly until this call answers.
                callPlace?.cancel()
                callPlace = RetrofitGenerator.getRepoInterfaceApi(5).requestWsRepositorio(gpd)

                // Retrofit on Android runs enqueue callbacks on the main thread, so views can be
                // changed here.
                callPlace!!.enqueue(object : Callback<GenericResponseEnvelope> {
                    override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                        // A row reads "Name - Address", as on the full results screen
                        val raw = response.body()?.body?.getGPDResponse?.getGPDResult
                        // An empty body or "<data></data>" gives no rows. Otherwise simple-xml
                        // reads the body in non-strict mode, and rows are kept only when status is
                        // "1".
                        val rows = if (raw.isNullOrEmpty() || raw == "<data></data>") null
                            else Persister().read(GetGPDPlaceModel::class.java, raw, false).takeIf { it.status == "1" }?.listPlaces
                        if (response.isSuccessful && !rows.isNullOrEmpty()) {
                            myList = rows.map { row ->
                                AddressModel(type).apply {
                                    referenceId = row.cdReferencia
                                    // "Mall - Main St 10" gives place "Mall" and completeAddress
                                    // "Main St 10". Text without " - " puts the whole string in
                                    // both fields.
                                    place = row.dsPlace.substringBefore(" - ")
                                    completeAddress = row.dsPlace.substringAfter(" - ", row.dsPlace)
                                }
                            }
                            // The adapter receives a mutable copy, not myList itself.
                            listAdapter.updateData(myList.toMutableList())
                            loaded()
                        } else {
                            // HTTP errors, an empty reply and a status other than "1" all end
                            // here.
                            noData(self, address)
                        }
                    }

                    override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                        noData(self, address)
                    }
                })
            }
    }

    /**
     * Puts the term into the "more results" message before revealing it, so a tap on it opens the
     * full list for that term.
     */
    internal fun noData(self: Activity, address: String) {
        binding.textStatusAdd.text = self.resources.getString(R.string.more_results, address)
        noData()
    }



    /**
     * Switches between the tabs and pager and the search frame; exactly one of the two is visible
     * after each call.
     */
    private fun setTemplate() {
        if (isSearching) {
            binding.tabsMain.visibility = View.GONE
            binding.viewpagerMain.visibility = View.GONE
            binding.frameSearch.visibility = View.VISIBLE
        } else {
            binding.tabsMain.visibility = View.VISIBLE
            binding.viewpagerMain.visibility = View.VISIBLE
            binding.frameSearch.visibility = View.GONE
        }
    }

    /**
     * Rows of type SEARCH only open the full results. Any other row is resolved through
     * getDetails, using its reference id and the same centre rule as startSearch.
     */
    private fun clickAddress(position: Int) {
        val item = myList[position]
        if (item.addressType == AddressType.SEARCH) {
            openMoreResults()
            return
        }
        var latitude = if (addressModel.isSet) addressModel.lat else 0.0
        var longitude = if (addressModel.isSet) addressModel.lng else 0.0
        if (type == "destiny") {
            if (!addressModel.isSet) {
                latitude = (application as MvpApp).initAddressModel.lat
                longitude = (application as MvpApp).initAddressModel.lng
            }
        }
        val configService = (application as MvpApp).configService
        val addressService = AddressService()
        val currentIdiom = Utils.getCurrentLocale(applicationContext)
        val params = mapOf(
            Pair("opt", "getDetails"),
            Pair("dsTermo", searchText),
            Pair("cdPais", countryCode),
            Pair("cdFilial", configService.cdFilial),
            Pair("cdTipoOrigem", 6),
            Pair("cdApp", configService.cdApp),
            Pair("uiAPP", "YOUR_APP_UI_ID"),
            Pair("cdReferencia", item.referenceId),
            Pair("stGoogle", ""),
            Pair("cdPaisTraducao", Utils.getCountryCode(currentIdiom.country)),
            Pair("nrLatitude", latitude),
            Pair("nrLongitude", longitude)
        )

        // Shown before the request and hidden in its callback on both outcomes.
        dialogLoading.show()
        addressService.getDetails(params) {
            dialogLoading.hide()
            if (it.success) {
                // Only the first element of the result list is used.
                val model = it.dataList[0] as GetGPDModel
                addressModel = addressService.setObjectAddress(model, addressModel)
                val intent = Intent()
                intent.putExtra("completeAddress", addressModel.completeAddress)
                intent.putExtra("place", addressModel.place)
                intent.putExtra("addressNumber", addressModel.number)
                // Both coordinates must be present in the detail result; a null throws here.
                intent.putExtra("latitude", addressModel.lat!!)
                intent.putExtra("longitude", addressModel.lng!!)
                intent.putExtra("type", addressModel.type)
                intent.putExtra("zipcode", addressModel.zipCode)
                // "R" marks a repository result, and "G" marks the Google fallback below.
                intent.putExtra("source", "R")
                // Only "init" and "destiny" are stored back; for "favorite" the result travels
                // only in the intent.
                if (type == "init") {
                    (application as MvpApp).initAddressModel = addressModel
                } else if (type == "destiny") {
                    (application as MvpApp).destinationAddressModel = addressModel
                }
                // The result must be set before finish so the caller receives it.
                setResult(Constants.RESULT_ADDRESS_CODE, intent)
                finish()
            } else {
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            }
        }


    }

    /**
     * Replaces the SearchView with the Places autocomplete card, initialised with the key from
     * config.
     */
    private fun setupSearchGoogle() {
        val addressService = AddressService()
        binding.searchView.visibility = View.GONE
        binding.cardSearchGoogle.visibility = View.VISIBLE
        val apiKey = configService.getConfigWithName("api_key_google") ?: "YOUR_GOOGLE_API_KEY"
        // Places must be initialised before a client is created and before the autocomplete
        // fragment runs a query.
        Places.initialize(applicationContext, apiKey)
        placesClient = Places.createClient(this)

        val autocompleteFragment = supportFragmentManager.findFragmentById(R.id.autocompleteFragment) as AutocompleteSupportFragment

        autocompleteFragment.view?.findViewById<View>(R.id.places_autocomplete_search_button)?.visibility = View.GONE
        findViewById<View>(R.id.places_autocomplete_search_button)?.visibility = View.GONE
        // The fragment's view must already exist at this point.
        val autocompleteInput = autocompleteFragment.view!!.findViewById<EditText>(R.id.places_autocomplete_search_input)
        if (addressModel.isSet) autocompleteInput.setText(addressModel.completeAddress)
        if (addressModel.isSet) {
            // Bias the autocomplete results to a box of 50 km around the current address
            val southWest = Utils.addDistanteToCoordinate(addressModel.lat!!, addressModel.lng!!, -50000)
            val northEast = Utils.addDistanteToCoordinate(addressModel.lat!!, addressModel.lng!!, 50000)
            autocompleteFragment.setLocationBias(
                    RectangularBounds.newInstance(
                            LatLng(min(southWest.latitude, northEast.latitude), min(southWest.longitude, northEast.longitude)),
                            LatLng(max(southWest.latitude, northEast.latitude), max(southWest.longitude, northEast.longitude))))
        } else if ((application as MvpApp).initAddressModel.lat != null && (application as MvpApp).initAddressModel.lng != null) {
            val lat = (application as MvpApp).initAddressModel.lat
            val lng = (application as MvpApp).initAddressModel.lng
            val southWest = Utils.addDistanteToCoordinate(lat!!, lng!!, -50000)
            val northEast = Utils.addDistanteToCoordinate(lat, lng, 50000)
            autocompleteFragment.setLocationBias(
                    RectangularBounds.newInstance(
                            LatLng(min(southWest.latitude, northEast.latitude), min(southWest.longitude, northEast.longitude)),
                            LatLng(max(southWest.latitude, northEast.latitude), max(southWest.longitude, northEast.longitude))))
        }
// Specify the types of place data to return.
        autocompleteFragment.setPlaceFields(listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS, Place.Field.ADDRESS, Place.Field.LAT_LNG))

// Set up a PlaceSelectionListener to handle the response.
        autocompleteFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            // Tries the repository first, with the place id as cdReferencia and its address as the
            // term, and sends no coordinates. On failure it falls back to Google details.
            override fun onPlaceSelected(p: Place) {
                val configService = (application as MvpApp).configService
                val currentIdiom = Utils.getCurrentLocale(applicationContext).country
                val params = mapOf(
                    Pair("opt", "getDetails"),
                    Pair("dsTermo", p.address),
                    Pair("cdPais", countryCode),
                    Pair("cdFilial", configService.cdFilial),
                    Pair("cdTipoOrigem", 6),
                    Pair("cdApp", configService.cdApp),
                    Pair("uiAPP", "YOUR_APP_UI_ID"),
                    Pair("cdReferencia", p.id),
                    Pair("stGoogle", ""),
                    Pair("cdPaisTraducao", Utils.getCountryCode(currentIdiom.toString())),
                )

                // Hidden when the repository answers. Dismissed only after the Google fallback
                // answers.
                dialogLoading.show()
                addressService.getDetails(params) {
                    dialogLoading.hide()
                    if (it.success) {
                        val model = it.dataList[0] as GetGPDModel
                        addressModel = addressService.setObjectAddress(model, addressModel)
                        val intent = Intent()
                        intent.putExtra("completeAddress", addressModel.completeAddress)
                        intent.putExtra("place", addressModel.place)
                        intent.putExtra("addressNumber", addressModel.number)
                        intent.putExtra("latitude", addressModel.lat!!)
                        intent.putExtra("longitude", addressModel.lng!!)
                        intent.putExtra("type", addressModel.type)
                        intent.putExtra("zipcode", addressModel.zipCode)
                        intent.putExtra("source", "R")
                        if (type == "init") {
                            (application as MvpApp).initAddressModel = addressModel
                        } else if (type == "destiny") {
                            (application as MvpApp).destinationAddressModel = addressModel
                        }
                        setResult(Constants.RESULT_ADDRESS_CODE, intent)
                        finish()
                    } else {
                        // Not found in the repository: fall back to Google place details
                        addressModel.referenceId = p.id
                        addressService.placesClient = Places.createClient(applicationContext)
                        // The address is present because Place.Field.ADDRESS is among the
                        // requested fields.
                        val address = p.address!!
                        addressService.getGoogleDetails(address, addressModel) {
                            dialogLoading.dismiss()
                            // If the fallback fails, nothing more happens and the screen stays
                            // open.
                            if (it.success) {
                                addressModel = it.dataList[0] as AddressModel
                                // Marks the model as chosen, so later searches take their centre
                                // from it.
                                addressModel.isSet = true
                                val intent = Intent()
                                intent.putExtra("completeAddress", addressModel.completeAddress)
                                intent.putExtra("latitude", addressModel.lat!!)
                                intent.putExtra("longitude", addressModel.lng!!)
                                intent.putExtra("place", addressModel.place)
                                // This path sends the activity's type instead of the model's and
                                // includes no zipcode.
                                intent.putExtra("type", type)
                                intent.putExtra("source", "G")
                                intent.putExtra("addressNumber", addressModel.number)
                                if (type == "init") {
                                    (application as MvpApp).initAddressModel = addressModel
                                } else if (type == "destiny") {
                                    (application as MvpApp).destinationAddressModel = addressModel
                                }
                                setResult(Constants.RESULT_ADDRESS_CODE, intent)
                                finish()
                            }
                        }

                    }
                }
            }

            override fun onError(status: Status) {
                // Autocomplete errors are only logged; the user stays on the screen.
                Log.e("TAG_Aaddress", "onError: $status")
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Leaving through the home button sets no result.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful MoreResultsActivity answer with data is forwarded. The received intent
        // itself becomes this activity's result.
        if (requestCode == Constants.REQUEST_MORE_RESULTS_CODE) {
            // Make sure the request was successful
            if (resultCode == Constants.RESULT_MORE_RESULTS_CODE) {
                if (data != null) {
                    val intent = Intent()
                    intent.putExtra("completeAddress", data.getStringExtra("completeAddress"))
                    intent.putExtra("latitude", data.getDoubleExtra("latitude", 0.0))
                    intent.putExtra("longitude", data.getDoubleExtra("longitude", 0.0))
                    intent.putExtra("type", data.getStringExtra("type"))
                    intent.putExtra("source", data.getStringExtra("source"))
                    setResult(Constants.RESULT_ADDRESS_CODE, data)
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        // A search still pending or in flight would land on a closed screen
        mHandler.removeCallbacksAndMessages(null)
        callPlace?.cancel()
        super.onDestroy()
    }

    // UI
    fun loading() {
        // Spinner state: only the progress bar is visible.
        binding.textStatusAdd.visibility = View.GONE
        binding.listLayoutAdd.visibility = View.GONE
        binding.progressBarAdd.visibility = View.VISIBLE
    }

    fun loaded() {
        // List state: only the result list is visible.
        binding.textStatusAdd.visibility = View.GONE
        binding.progressBarAdd.visibility = View.GONE
        binding.listLayoutAdd.visibility = View.VISIBLE
    }

    fun noData() {
        // Empty state: only the status text is visible, and it is tappable to open more results.
        binding.progressBarAdd.visibility = View.GONE
        binding.listLayoutAdd.visibility = View.GONE
        binding.textStatusAdd.visibility = View.VISIBLE
    }



}
