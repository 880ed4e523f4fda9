/*
 * Drives the Google map on MainActivity: it sets the map up, follows the device location, keeps
 * the origin and destination AddressModels in step with the camera centre, geocodes them through
 * the backend, draws routes, and places markers and the camera during a ride. The usual flow is
 * setupMap, then the activity's map callback, then onMapReady, which stores mMap, positions the
 * camera and calls setUpMap to install the camera and marker listeners and start location updates.
 * Camera-idle events in steps "1" and "mapDestination" write the target into an address model and
 * send it to getLocationByWs. Nearly every branch reads mActivity.currentStep, and the address
 * models are rebound to the ones held by MvpApp. Methods that touch mMap need onMapReady to have
 * run first; isMapInitialized is the guard some callers use.
 */
package net.midemex.helpers

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.google.maps.android.PolyUtil
import java.math.RoundingMode
import java.sql.Timestamp
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressType
import net.midemex.data.DataManager
import net.midemex.model.AddressModel
import net.midemex.model.CarMarkerModel
import net.midemex.model.GenericModel
import net.midemex.model.InProgressModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.ui.main.MainActivity
import net.midemex.util.Utils
import org.json.JSONObject
import retrofit2.Call

/**
 * dataManager supplies the login, the last saved position and the stored historic addresses;
 * mActivity supplies the current step, the presenter, the permissions and the map fragment.
 */
class MapHelper(private val dataManager: DataManager, val mActivity: MainActivity) {

    val DEBUG_TAG = "MapHelper"
    /**
     * Read once at construction from the application object; config values such as the fallback
     * coordinates and the API key come from here.
     */
    private val configService: ConfigService = (mActivity.application as MvpApp).configService
    /**
     * Assigned only in onMapReady here; use isMapInitialized before touching it from code that can
     * run earlier.
     */
    lateinit var mMap: GoogleMap
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationRequest: LocationRequest
    /**
     * Latest fix from either the one-shot lastLocation or the periodic callback;
     * getHistoricAddressByDistance measures distances from it.
     */
    lateinit var currentLocation: Location
    /**
     * Must be assigned before the camera-idle listener runs in step "1"; setAddressPosition
     * replaces it with the instance held by MvpApp.
     */
    lateinit var initAddressModel: AddressModel
    lateinit var destinationAddressModel: AddressModel
    var updatingDriverPositions = false
    var updateRoute = false
    var lastDriverPosition: Timestamp? = null
    var noDriverPosition = false
    var newRoute = true
    var zoomMarker = true
    /**
     * Set to true by getRoute's error listener; nothing in this class resets it.
     */
    var routeError = false
    /**
     * Non-null exactly while polylines from setRoutePath are on the map; removeRoute checks it
     * before clearing them.
     */
    var lastRoute: List<List<LatLng>>? = null
    var alertGeoCodeError: AlertDialog? = null
    var geoCodeRequestCount: Int = 0
    /**
     * Set to true by setupMap, by a camera move with reason 1 and after the first location
     * centring. setAddressPosition clears it when the user picks an address, and that cleared
     * state is what lets the position-set callbacks run.
     */
    var updateAddress = true
    /**
     * Keeps the completeAddress of the last origin chosen through setAddressPosition; an empty
     * string stands in for a null address.
     */
    private var newAddress = ""

    /**
     * Runs from onMapReady, so mMap is set. Location work happens only with fine-location
     * permission; otherwise permissions are requested with request code 0. The three listeners are
     * installed in both cases.
     */
    private fun setUpMap() {
        if (ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Access to the location has been granted to the app.
            mMap.isMyLocationEnabled = true

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity)
            // This one-shot fix can centre the map before the first periodic update arrives; a
            // null location, which the provider can return, is ignored.
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                location?.let {
                    updateCurrentLocation(location)
                }
            }
            // Stops a second set of periodic updates from being started when setUpMap runs again
            // after startLocation has already been called.
            if (!this::locationCallback.isInitialized) {
                startLocation()
            }
        } else {
            // READ_PHONE_STATE is asked for together with location here, but startLocation asks
            // only for location.
            val permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
            )
            ActivityCompat.requestPermissions(mActivity, permissions, 0)
        }



        // While the user picks a point (steps "1", "mapDestination" and "confirmAddress"), the
        // centre pin switches to its lifted icon as soon as the camera starts moving.
        mMap.setOnCameraMoveStartedListener { reason ->
            if (mActivity.currentStep == "1" || mActivity.currentStep == "mapDestination" || mActivity.currentStep == "confirmAddress") {
                changeCenterMarker(true)
            }
            // Only a move started with reason 1 re-arms updateAddress; moves started by code leave
            // the flag as it is.
            if (reason == 1) {
                updateAddress = true
            }
        }
        // When the camera settles, the pin drops back and, in the picking steps, the new centre
        // becomes the address being edited.
        mMap.setOnCameraIdleListener {
            // In "confirmAddress" the pin is only redrawn; the address is not moved or geocoded.
            if (mActivity.currentStep == "confirmAddress") {
                changeCenterMarker(false)
                return@setOnCameraIdleListener
            }
            if (mActivity.currentStep == "1" || mActivity.currentStep == "mapDestination") {
                changeCenterMarker(false)
                val cameraPosition: CameraPosition = mMap.cameraPosition
                val latLng: LatLng = cameraPosition.target
                if (mActivity.currentStep == "1") {
                    initAddressModel.lat = latLng.latitude
                    initAddressModel.lng = latLng.longitude
                    getAddressOnIdle(initAddressModel)
                } else if (mActivity.currentStep == "mapDestination") {
                    destinationAddressModel.lat = latLng.latitude
                    destinationAddressModel.lng = latLng.longitude
                    getAddressOnIdle(destinationAddressModel)
                }
                // Vehicles are requested again for the new centre after each settle in steps "1"
                // and "mapDestination".
                mActivity.getVehicle()
            }
        }
        // Marker taps open the edit modals only in step "2", and only for markers titled "destiny"
        // or "init".
        mMap.setOnMarkerClickListener { marker ->
            if (mActivity.currentStep == "2"){
                when (marker.title) {
                    "destiny" -> {
                        mActivity.openAddressModal(destinationAddressModel)
                    }
                    "init" -> {
                        mActivity.openAddressEditModal(initAddressModel)
                    }
                }
                marker.hideInfoWindow()
            }
            // Returning true consumes the tap in every step, so the Maps SDK does not run its
            // default marker behaviour (centring and info window).
            true
        }
    }

    /**
     * Camera-idle lookups go through here to getLocationByWs with no extra processing.
     */
    private fun getAddressOnIdle(addressObject: AddressModel) {
        getLocationByWs(addressObject)
    }

    /**
     * Makes the automatic centring on a location fix happen only once, on the first fix that
     * arrives while in step "1" with the map ready.
     */
    private var locationPassed = false
    /**
     * Chooses between animating and jumping the camera on that first centring; onMapReady sets it
     * to true.
     */
    private var alreadyPosition = false
    /**
     * Every fix updates currentLocation; only the first one in step "1" also places the origin. A
     * nearby historic address wins over the raw fix, and a toast tells the user when that happens.
     */
    private fun updateCurrentLocation(location: Location) {
        currentLocation = location
        if (mActivity.currentStep == "1" && !locationPassed && isMapInitialized()) {
            val locationTemp = Location("")
            // A missing or empty config value gives -1; for example "500" gives 500.0. The value
            // is the upper distance bound passed to getHistoricAddressByDistance.
            val distSelecaoEndOrigemBasedHistory: Double = (configService.getConfigWithName("distancia_selecao_end_origem_baseado_historico")?.let {
                if (it.isNotEmpty()) it.toDouble() else -1 } ?: -1).toDouble()
            // getHistoricAddressByDistance returns (0,0) when no address qualifies, and the check
            // below treats a zero latitude or longitude as that empty result.
            val historicLatLng: LatLng = getHistoricAddressByDistance(distSelecaoEndOrigemBasedHistory)

            //if it is empty, get current location
            if (historicLatLng.latitude == 0.0 || historicLatLng.longitude == 0.0) {
                locationTemp.latitude = location.latitude
                locationTemp.longitude = location.longitude
            } else {
                // get current location by historic address
                locationTemp.latitude = historicLatLng.latitude
                locationTemp.longitude = historicLatLng.longitude

                Toast.makeText(mActivity, mActivity.getString(R.string.origin_selected_by_history),
                    Toast.LENGTH_SHORT).show()
            }
            initAddressModel.setLatLng(locationTemp)
            val cameraUpdate =  CameraUpdateFactory
                .newLatLngZoom(LatLng(locationTemp.latitude, locationTemp.longitude), 16.5f)
            // Animates over 400 ms when the camera already has a starting position, otherwise
            // jumps straight to zoom 16.5.
            if (alreadyPosition) {
                mMap.animateCamera(cameraUpdate, 400, null)
            } else {
                mMap.moveCamera(cameraUpdate)
            }
            // Re-arms the address lookup so the idle event caused by this camera move geocodes the
            // new origin.
            updateAddress = true
            locationPassed = true
        }
    }

    /**
     * Icon rules: step "1" uses center_marker_off while moving and center_marker when idle;
     * "mapDestination" uses the red pair the same way; "confirmAddress" always shows
     * center_marker_red.
     */
    private fun changeCenterMarker(pointer: Boolean) {
        var drawable = if (pointer) {
            R.drawable.center_marker_off
        } else {
            R.drawable.center_marker
        }
        if (pointer && mActivity.currentStep == "mapDestination") {
            drawable = R.drawable.center_marker_red_off
        } else if (!pointer && mActivity.currentStep == "mapDestination" ){
            drawable = R.drawable.center_marker_red
        }
        if (mActivity.currentStep == "confirmAddress"){
            drawable = R.drawable.center_marker_red
        }
        // Launching on IO and switching to Main posts the icon change to the main thread instead
        // of running it inline, so it is applied after the current listener returns.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                changeCenterMarkerUi(this@MapHelper, drawable)
            }
        }

    }

    /**
     * Sends the address's coordinates to the backend geocoder through sendGeocodeRequest, with the
     * login, device and locale data the request map needs. The spinner for the current step is
     * switched on before sending.
     */
    fun getLocationByWs(addressObject: AddressModel) {
        val login = dataManager.getDataLogin_2()
        val androidId = Settings.Secure.getString(mActivity.contentResolver, Settings.Secure.ANDROID_ID)
        // Coordinates are formatted with up to 6 fraction digits, rounding half up, and any comma
        // is turned into a dot. For example -23.5505199 becomes "-23.55052" and a comma-locale
        // 46,6333 becomes "46.6333". A null coordinate is sent as "0".
        val formatter = NumberFormat.getInstance()
        formatter.maximumFractionDigits = 6
        formatter.roundingMode = RoundingMode.HALF_UP
        var latitude = if (addressObject.lat != null) {
            formatter.format(
                addressObject.lat
            ).replace(",", ".")
        } else { "0" }
        var longitude = if (addressObject.lng != null) {
           formatter.format(
                addressObject.lng
            ).replace(",", ".")
        } else {
           "0"
        }
        // The device language is turned into a country code for cdPaisTraducao; tpEndereco is "O"
        // for an address of type "init" and "D" for any other type.
        val currentLang: String = Utils.getCurrentLocale(mActivity.applicationContext).language
        val hashMap: Map<String, Any> = mapOf(
            "cdFilial" to configService.getCdFilial(),
            "stComAcento" to 1,
            "nrLatitude" to latitude,
            "nrLongitude" to longitude,
            "cdTipoOrigem" to 6,
            "cdTipoPlataforma" to 2,
            "cdApp" to configService.getCdApp(),
            "cdPessoaUsuario" to (login.id ?: 0),
            "cdPessoaCliente" to (login.pessoaCliente ?: 0),
            "nrIMEI" to androidId,
            "nrIP" to Utils.getIpAdress(true),
            "cdPaisTraducao" to Utils.getCountryCode(currentLang),
            "tpEndereco" to if (addressObject.type == "init") "O" else "D"
        )
        // The request object is built here but sent by sendGeocodeRequest, which also receives the
        // formatted coordinate strings.
        val request = GenericModel().getGeocode(hashMap)
        // Only steps "1" and "mapDestination" show a spinner (origin and destination,
        // respectively); other steps send the request without one.
        if (mActivity.currentStep == "1") {
            mActivity.mMainPresenter.loading(true, mActivity)
        } else if (mActivity.currentStep == "mapDestination") {
            mActivity.mMainPresenter.loadingDest(true, mActivity)
        }
        // The call runs in a fresh IO scope, so it is not tied to the activity lifecycle and this
        // method returns at once.
        sendGeocodeRequest(
            CoroutineScope(Dispatchers.IO),
            request,
            this,
            addressObject,
            mActivity,
            latitude,
            longitude
        )
    }

    /**
     * Builds, but does not show, the dialog for a geocode status. Status 0 gets a single OK
     * button, status 2 gets the recovery options, and any other status gives null, which callers
     * must handle.
     */
    fun showGeoCodeErrorDialog(status: Int, addressType: String) : AlertDialog?  {
        return when(status) {
            0 -> {
                val builder = AlertDialog.Builder(mActivity)
                    .setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss();
                    }
                builder.setMessage(R.string.geocode_status_0)
                builder.create()
            }
            2 -> {
                val builder = AlertDialog.Builder(mActivity)
                    .setPositiveButton(R.string.new_address) { dialog, _ ->
                        dialog.dismiss()
                        // The "new address" button first shows an explanation; the camera move
                        // below happens only from that dialog's action.
                        Utils.showBasicDialog(mActivity,
                            mActivity.getString(R.string.attention),
                            mActivity.getString(R.string.app_move_origin_to_establishment_area)
                        ) {
                            val latitude: Double = configService.getConfigWithName("nr_ip_latitude")?.toDouble() ?: 0.0
                            val longitude: Double = configService.getConfigWithName("nr_ip_longitude")?.toDouble() ?: 0.0
                            // The move happens only when both config coordinates are non-zero;
                            // missing values become 0.0 and so skip it.
                            if (latitude != 0.0 && longitude != 0.0) {
                                val latLng: LatLng = LatLng(latitude, longitude);
                                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16.5f)
                                mMap.moveCamera(cameraUpdate)
                                // Stores the action that opens a blank address modal of the failed
                                // type; it is only kept here, not run.
                                locationByWsCallback = {
                                    mActivity.openAddressModal(AddressModel(addressType))
                                }
                            }
                        }
                    }
                // The contact button is added only when the config value parses as true
                // (case-insensitive "true") and a button title is configured.
                val showCentralContact: String? = configService.getConfigWithName("mostra_contato_central")
                if (showCentralContact != null && showCentralContact.toBoolean()) {
                    val titleCentralPhone: String? =
                        configService.getConfigWithName("titulo_telefone_central")
                    if (titleCentralPhone != null) {
                        builder.setNegativeButton(titleCentralPhone) { dialog, _ ->
                            run {
                                mActivity.contactCentral()
                            }
                        }
                    }
                }

                // The neutral button closes every activity in this task through finishAffinity.
                builder.setNeutralButton(R.string.exit_app) { dialog, _ ->
                    run {
                        mActivity.finishAffinity()
                    }
                }
                builder.setMessage(R.string.geocode_status_2)
                // A non-empty configured message replaces the default status-2 text.
                val statusMessage2: String? = configService.getConfigWithName("msg_status_2_geocode")
                if (statusMessage2 != null && statusMessage2 != "") {
                    builder.setMessage(statusMessage2)
                }
                builder.setTitle(R.string.geocode_dialog_title)
                builder.create()
            }
            else -> {
                // Returning null lets the caller skip showing a dialog for statuses with no
                // message.
                null
            }
        }
    }

    // obs: MapReady can be called in a different time of onCreate
    fun isMapInitialized(): Boolean {
        return this::mMap.isInitialized
    }

    fun isCurrentLocationInitialized(): Boolean {
        return this::currentLocation.isInitialized
    }

    /**
     * Does nothing before the first fix; when there is a fix it needs mMap to be set.
     */
    fun moveToCurrentLocation() {
        if (this::currentLocation.isInitialized) {
            val cameraUpdate =  CameraUpdateFactory
                .newLatLngZoom(LatLng(currentLocation.latitude, currentLocation.longitude), 16.5f)
            mMap.animateCamera(cameraUpdate, 400, null)
        }
    }

    /**
     * Defaults to a no-op; showGeoCodeErrorDialog replaces it with the action for the status-2
     * recovery.
     */
    var locationByWsCallback: () -> Unit = {}
    /**
     * Applies an address returned in an Intent. Any type other than "init", including a missing
     * type, is treated as the destination. The whole call is skipped until the map exists.
     */
    fun setAddressPosition(data: Intent) {
        if (isMapInitialized()) {
            val completeAddress = data.getStringExtra("completeAddress")
            // Missing coordinates default to 0.0 and are applied as they are, so the caller must
            // supply both.
            val latitude = data.getDoubleExtra("latitude", 0.0)
            val longitude = data.getDoubleExtra("longitude", 0.0)
            val type = data.getStringExtra("type")
            val source = data.getStringExtra("source")
            val place = data.getStringExtra("place")
            val number = data.getStringExtra("number")
            val neighborhood = data.getStringExtra("neighborhood")
            val city = data.getStringExtra("city")
            val state = data.getStringExtra("state")
            val zipcode = data.getStringExtra("zipcode")

            // Choosing a destination moves the flow to step "2" if it is not there already, before
            // the model is filled.
            if (type != "init"){
                if (mActivity.currentStep != "2") {
                    mActivity.setupStep("2", )
                }

                val app = mActivity.application as MvpApp
                // Rebinds to the model held by MvpApp, so changes here are seen by other holders
                // of that instance.
                this.destinationAddressModel = app.destinationAddressModel

                val locationDest = Location("").apply {
                    setLatitude(latitude)
                    setLongitude(longitude)
                }
                this.destinationAddressModel.setLatLng(locationDest)
                this.destinationAddressModel.completeAddress = completeAddress
                this.destinationAddressModel.isSet = true
                this.destinationAddressModel.source = source
                this.destinationAddressModel.place = place
                this.destinationAddressModel.number = number
                this.destinationAddressModel.state = state
                this.destinationAddressModel.city = city
                this.destinationAddressModel.zipCode = zipcode
                this.destinationAddressModel.neighborhood = neighborhood
                // The destination is geocoded again through the backend right after it is set from
                // the Intent data.
                getLocationByWs(destinationAddressModel)
                mActivity.mMainPresenter.setDestinationMarker(mActivity, destinationAddressModel)
                mActivity.lifecycleScope.launch { mActivity.checkEstimativeType() }

            } else {
                val app = mActivity.application as MvpApp
                this.initAddressModel = app.initAddressModel

                // Clearing the flag tells the rest of the flow that this origin came from a chosen
                // address; newAddress keeps its text.
                updateAddress = false
                newAddress = completeAddress ?: ""

                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 16.5f)
                mMap.animateCamera(cameraUpdate, 400, null)

                val locationOrigin: Location = Location("").apply {
                    setLatitude(latitude)
                    setLongitude(longitude)
                }
                initAddressModel.setLatLng(locationOrigin)
                initAddressModel.completeAddress = completeAddress
                initAddressModel.place = place
                initAddressModel.number = number
                initAddressModel.source = source
                initAddressModel.neighborhood = neighborhood
                initAddressModel.state = state
                initAddressModel.city = city
                initAddressModel.zipCode = zipcode
                // completeInfo is recalculated from the newly copied fields, so it must come after
                // them.
                initAddressModel.completeInfo = initAddressModel.checkCompleteInfo()

                if (mActivity.currentStep == "2") {
                    mActivity.mMainPresenter.setInitMarker(mActivity, initAddressModel)
                    mActivity.lifecycleScope.launch { mActivity.checkEstimativeType() }
                }
                // The flag was cleared above in this same call, so unless something sets it back
                // the main-thread callback is posted and runs after this method returns.
                if (!updateAddress) {
                    CoroutineScope(Dispatchers.IO).launch {
                        withContext(Dispatchers.Main) { onMainAddressPositionSet(this@MapHelper) }
                    }
                }

            }

        }
    }


    /**
     * Same job as the Intent version, but for a model that is already filled. It requires isSet
     * and non-null lat and lng, copies fewer fields, does not geocode the destination, and reports
     * through onMainAddressPositionChanged.
     */
    fun setAddressPosition(addressModel: AddressModel) {
        if (isMapInitialized() && addressModel.isSet) {
            if (addressModel.type == "init") {
                val app = mActivity.application as MvpApp
                this.initAddressModel = app.initAddressModel

                updateAddress = false
                newAddress = addressModel.completeAddress ?: ""

                val cameraUpdate =  CameraUpdateFactory
                    .newLatLngZoom(LatLng(addressModel.lat, addressModel.lng), 16.5f)
                mMap.animateCamera(cameraUpdate, 400, null)


                val locationOrigin = Location("").apply {
                    // The !! throws if an isSet model has no coordinates.
                    setLatitude(addressModel.lat!!)
                    setLongitude(addressModel.lng!!)
                }
                val addOrigin = initAddressModel
                addOrigin.setLatLng(locationOrigin)
                addOrigin.completeAddress = addressModel.completeAddress
                addOrigin.place = addressModel.place
                addOrigin.number = addressModel.number
                addOrigin.source = addressModel.source

                if (mActivity.currentStep == "2") {
                    mActivity.mMainPresenter.setInitMarker(mActivity, addOrigin)
                    mActivity.lifecycleScope.launch { mActivity.checkEstimativeType() }
                }
                if (!updateAddress) {
                    CoroutineScope(Dispatchers.IO).launch {
                        withContext(Dispatchers.Main) { onMainAddressPositionChanged(this@MapHelper) }
                    }
                }

            } else {
                // In "confirmAddress" the step is left unchanged; any other step except "2"
                // switches to "2".
                if (mActivity.currentStep != "2" && mActivity.currentStep != "confirmAddress") {
                    mActivity.setupStep("2")
                }

                val app = mActivity.application as MvpApp
                this.destinationAddressModel = app.destinationAddressModel

                val locationDestiny = Location("").apply {
                    setLatitude(addressModel.lat!!)
                    setLongitude(addressModel.lng!!)
                }
                val addDestiny = destinationAddressModel
                addDestiny.setLatLng(locationDestiny)
                addDestiny.completeAddress = addressModel.completeAddress
                addDestiny.isSet = true
                addDestiny.source = addressModel.source
                addDestiny.place = addressModel.place
                addDestiny.number = addressModel.number
                mActivity.mMainPresenter.setDestinationMarker(mActivity, addDestiny)
                // The estimate check is skipped while confirming an address.
                if(mActivity.currentStep != "confirmAddress") {
                    mActivity.lifecycleScope.launch { mActivity.checkEstimativeType() }
                }

            }
        }

    }

    /**
     * Re-arms the address lookup and asks the fragment for the map; the map arrives through
     * mActivity's callback, and mMap stays unset until onMapReady runs.
     */
    fun setupMap() {
        updateAddress = true
        // The !! throws if the layout has no fragment with id map.
        val mapFragment = mActivity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(mActivity)
    }

    /**
     * Sets up periodic high-accuracy fixes and routes each one to updateCurrentLocation on the
     * main looper.
     */
    fun startLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity)

        // A fix about every 10 s, and never more often than every 5 s even when other clients
        // trigger updates.
        locationRequest = LocationRequest.create().apply {
            interval = 10000L
            fastestInterval = 5000L
            priority = Priority.PRIORITY_HIGH_ACCURACY
        }

        // Only the last location of each batch is used; a null one is skipped.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                locationResult.lastLocation?.let { location ->
                    updateCurrentLocation(location)
                }
            }
        }
        if (ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) {
            // Access to the location has been granted to the app.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            // The updates end with the screen, so the callback does not outlive it
            val callback = locationCallback
            // Each call that gets permission registers its own observer; the captured callback is
            // the one removed, even if locationCallback is reassigned by a later call.
            mActivity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    fusedLocationClient.removeLocationUpdates(callback)
                }
            })
        } else {
            // Without permission, only fine location is requested, with request code 0, and no
            // updates start.
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            ActivityCompat.requestPermissions(mActivity, permissions, 0)
        }
    }



    /**
     * Disables the built-in location button, rotation and tilt, then places the camera before
     * installing the listeners.
     */
    fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.uiSettings.isMyLocationButtonEnabled = false
        mMap.uiSettings.isRotateGesturesEnabled = false
        mMap.uiSettings.isTiltGesturesEnabled = false
        // Padding of 25 px on the sides and 100 px top and bottom shifts the map's centre and the
        // controls inward.
        mMap.setPadding(25, 100, 25, 100)


        val lastLat = dataManager.getLastLat()
        val lastLng = dataManager.getLastLng()
        // A missing or zero saved coordinate falls back to the configured coordinates, and to
        // (0,0) if those are missing as well.
        val lastPosition: LatLng = if (lastLat == null || lastLng == null || lastLat == 0.0 || lastLng == 0.0) {
            val latitude = configService.getConfigWithName("nr_ip_latitude")?.toDouble() ?: 0.0
            val longitude = configService.getConfigWithName("nr_ip_longitude")?.toDouble() ?: 0.0
            // Both branches set the flag, so the first fix after this animates the camera rather
            // than jumping it.
            alreadyPosition = true
            LatLng(latitude, longitude)
        } else {
            alreadyPosition = true
            LatLng(lastLat, lastLng)
        }
        
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPosition, 16.5f))
        // setUpMap relies on mMap, so it must come after the assignment above.
        setUpMap()

    }

    /**
     * The polylines drawn for lastRoute; removeRoute deletes them from the map and replaces the
     * list.
     */
    var lastPolyline : ArrayList<Polyline> = ArrayList<Polyline>()
    /**
     * Draws one 13 px polyline per segment in colorPrimary after clearing the previous route. When
     * zoom is true, the camera fits every point using the full screen size.
     */
    fun setRoutePath(path: List<List<LatLng>>, zoom: Boolean) {
        val boundsBuilder = LatLngBounds.Builder()
        // Clearing first stops routes from piling up; it works because lastRoute was set by the
        // previous draw.
        removeRoute()
        for (i in path.indices) {
            lastPolyline.add(
                mMap.addPolyline(
                    PolylineOptions().width(13f)
                        .addAll(path[i])
                        .color(ContextCompat.getColor(mActivity, R.color.colorPrimary))
                )
            )
            if(zoom) {
                for (latLong: LatLng in path[i]) {
                    boundsBuilder.include(latLong)
                }
            }
        }
        // Saved so zoomRoutePath can fit the same route later and removeRoute knows polylines
        // exist.
        lastRoute = path

        if(zoom) {
            val bounds = boundsBuilder.build();
            val width = mActivity.resources.displayMetrics.widthPixels;
            // Padding is 15% of the screen width; for example a 1080 px screen gives 162 px on
            // every side.
            val marginHorizontal = (width * 0.15).toInt();
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                bounds, width,
                mActivity.resources.displayMetrics.heightPixels,
                marginHorizontal
            );
            mMap.animateCamera(cameraUpdate, 400, null)
        }

    }


    /**
     * Fits the saved route into a shorter area: 70% of the screen height with 30% of the width as
     * padding, which on 1080 × 2400 gives 1680 px and 324 px. Any failure, such as a null
     * lastRoute, falls back to zoomRoute.
     */
    fun zoomRoutePath() {
        try {
            val boundsBuilder = LatLngBounds.Builder()
            for (i in lastRoute!!.indices) {
                for (latLong: LatLng in lastRoute!![i]) {
                    boundsBuilder.include(latLong)
                }
            }
            val bounds = boundsBuilder.build();
            val width = mActivity.resources.displayMetrics.widthPixels;
            val marginHorizontal = ((width * 0.3).toInt());
            val height = mActivity.resources.displayMetrics.heightPixels;
            val marginVertical = (height * 0.7f).toInt();

            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, marginVertical, marginHorizontal)
            mMap.animateCamera(cameraUpdate, 400, null);
        } catch (e: Exception) {
            // The fallback fits the markers instead of the route.
            zoomRoute()
        }
    }

    /**
     * Fits the camera to the set origin and destination markers and the driver marker. It returns
     * early if the presenter has not created the origin marker yet.
     */
    fun zoomRoute() {
        val mainPresenter = mActivity.mMainPresenter
        // The marker properties read below are only safe after the presenter has created them.
        if (!mainPresenter.isInitAddressMarkerInitialized()) { return }
        val boundsBuilder = LatLngBounds.Builder()
        if(initAddressModel.isSet) {
            boundsBuilder.include(mainPresenter.initAddressMarker.position)
        }
        if(destinationAddressModel.isSet) {
            boundsBuilder.include(mainPresenter.destinationAddressMarker.position)
        }
        // The driver marker is included only when the presenter holds one.
        if(mainPresenter.driverMarker != null) {
            val driverMarker: CarMarkerModel = mainPresenter.driverMarker!!
            boundsBuilder.include(driverMarker.marker.position)
        }
        val bounds = boundsBuilder.build();
        val width = mActivity.resources.displayMetrics.widthPixels;
        val marginHorizontal = (width * 0.15).toInt();

        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width,
            mActivity.resources.displayMetrics.heightPixels,
            marginHorizontal);
        mMap.animateCamera(cameraUpdate, 400, null);
    }

    /**
     * Does nothing unless a route is recorded. Otherwise each polyline is removed from the map and
     * both the list and lastRoute are reset.
     */
    fun removeRoute() {
        if (lastRoute != null) {
            for (polyline: Polyline in lastPolyline) {
                polyline.remove()
            }
            lastPolyline = ArrayList<Polyline>()
            lastRoute = null
        }
    }

    /**
     * Rebuilds the ride markers from the server's ride info. With cdStatus 4 only the destination
     * marker is shown; with any other status only the origin marker. Both isSet flags are cleared
     * first.
     */
    fun setMarkersRide(rideInfo: InProgressModel) {
        val mainPresenter = mActivity.mMainPresenter
        // The old markers and isSet flags are cleared so that only the marker chosen below counts
        // in the camera fit.
        mainPresenter.removeAddressMarkers()

        destinationAddressModel.isSet = false
        initAddressModel.isSet = false
        if (rideInfo.cdStatus == 4) {
            // The route is cleared only when the presenter's last status was not 4, so repeated
            // updates with status 4 keep the drawn route.
            if(mainPresenter.solicitationService.lastStatus != 4) {
                removeRoute()
            }

            if (rideInfo.nrLatitudeDestino != "0.000000" &&
                rideInfo.nrLongitudeDestino != "0.000000"
            ) {
                destinationAddressModel.lat = rideInfo.nrLatitudeDestino.toDouble()
                destinationAddressModel.lng = rideInfo.nrLongitudeDestino.toDouble()
                destinationAddressModel.isSet = true
                mainPresenter.destinationAddressMarker = (
                    mainPresenter.setAddressMarker(
                        mActivity,
                        destinationAddressModel
                    )
                )
            }
        } else {
            initAddressModel.lat = rideInfo.nrLatitudeOrigem.toDouble()
            initAddressModel.lng = rideInfo.nrLongitudeOrigem.toDouble()
            initAddressModel.isSet = true
            mainPresenter.initAddressMarker = (
                mainPresenter.setAddressMarker(mActivity, initAddressModel)
            )
        }
        // The camera follows these updates until one arrives in step "3"; that update still moves
        // the camera and then turns the follow off.
        if (zoomMarker) {
            if (mActivity.currentStep == "3") {
                zoomMarker = false;
            }

            // With only the origin set, the camera zooms to it at 16.5; otherwise it fits
            // whichever markers are set.
            if (initAddressModel.isSet && !destinationAddressModel.isSet) {
                val cameraUpdate =  CameraUpdateFactory
                    .newLatLngZoom(LatLng(initAddressModel.lat, initAddressModel.lng!!), 16.5f);
                mMap.animateCamera(cameraUpdate, 400, null);
            } else {
                val boundsBuilder = LatLngBounds.Builder()
                var add = false
                if(initAddressModel.isSet){
                    add = true
                    boundsBuilder.include(mainPresenter.initAddressMarker.position)
                }
                if(destinationAddressModel.isSet) {
                    add = true
                    boundsBuilder.include(mainPresenter.destinationAddressMarker.position)
                }
                if (add) {
                    val bounds = boundsBuilder.build();
                    // Padding is 20 px, and the fit runs only when at least one marker was added.
                    val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 20);
                    mMap.animateCamera(cameraUpdate, 400, null);
                }
            }
        }
    }

    /**
     * Reads the stored historic addresses (JSON strings) and keeps those closer to currentLocation
     * than distanceRule. It sorts them with historicDistanceComparator and returns the last one,
     * or (0,0) when none qualify.
     */
    fun getHistoricAddressByDistance(distanceRule: Double): LatLng {
        val storeSet = dataManager.getHistoricAddress()
        val historicAddressList: MutableList<AddressModel> = ArrayList<AddressModel>()
        for (data in storeSet) {
            try {
                // Parse the stored JSON string into an address
                val addressDetailsAux =
                    Gson().fromJson(data, AddressModel::class.java).apply {
                        addressType = AddressType.HISTORIC
                        source = "H"
                        isSet = true
                    }
                // Here we set the current location of user as a reference to calculate the distance
                addressDetailsAux.calcDistance(currentLocation.latitude, currentLocation.longitude)

                // The comparison is strict; with the -1 default, only an address whose distance is
                // below -1 would pass.
                if (addressDetailsAux.distance < distanceRule) {
                    historicAddressList.add(addressDetailsAux)
                }
            } catch (e: Exception) {
            }
        }
        if (historicAddressList.size > 0) {
            if (historicAddressList.size > 1) {
                historicAddressList.sortWith(historicDistanceComparator())
            }

            // The last element after sorting is the result; with a single match it is that
            // address.
            val last: AddressModel = historicAddressList[historicAddressList.count() - 1]

            return LatLng(last.lat, last.lng)
        }

        // (0,0) is the empty result that updateCurrentLocation checks for; it also comes back when
        // every entry fails, for example before currentLocation is set.
        return LatLng(0.0,0.0)
    }


    /**
     * Requests driving directions from the Google Directions API and draws them. Each step of the
     * first leg of the first route is decoded into its own segment and passed to setRoutePath.
     */
    fun getRoute (init: LatLng, destination: LatLng, zoom: Boolean) {
        val pathList = ArrayList<List<LatLng>>()
        val apiKey = configService.getConfigWithName("api_key_google")
        // Without a configured key the request still goes out with the literal placeholder in the
        // URL.
        val finalApiKey = apiKey ?: "YOUR_GOOGLE_MAPS_API_KEY"
        val url = "https://maps.googleapis.com/maps/api/directions/json?origin=${init.latitude},${init.longitude}&destination=${destination.latitude},${destination.longitude}&key=${finalApiKey}"
        val directionsListener =
            Response.Listener<String> { response ->
                val jsonResponse = JSONObject(response)
                // Get routes
                val routes = jsonResponse.getJSONArray("routes")
                // An empty routes array leaves the map and lastRoute unchanged.
                if (routes != null && routes.length() > 0) {
                    val legs = routes.getJSONObject(0).getJSONArray("legs")
                    val steps = legs.getJSONObject(0).getJSONArray("steps")
                    for (i in 0 until steps.length()) {
                        val points: String =
                            steps.getJSONObject(i).getJSONObject("polyline").getString("points")
                        Log.d("TAG_ROUTE", points)
                        Log.d("TAG_ROUTE", PolyUtil.decode(points).toString())
                        // Each step's encoded polyline becomes one list of LatLng, so path has one
                        // entry per step.
                        pathList.add(PolyUtil.decode(points))
                    }
                    setRoutePath(pathList, zoom)
                }
            }
        // A failed request only sets routeError and logs it; the current route stays drawn.
        val directionsErrorListener =
            Response.ErrorListener { error ->
                routeError = true
                Log.e(DEBUG_TAG, "${error.localizedMessage} ${error.message}")

            }

        val request = DirectionsRequest(
            url,
            directionsListener,
            directionsErrorListener)

        // Volley runs the request in the background and calls the listeners on the main thread.
        routeQueue.add(request)
    }

    // One Volley queue serves every route request.
    private val routeQueue: RequestQueue by lazy { Volley.newRequestQueue(mActivity) }

    /**
     * Pending backend calls keyed by request name; getRouteWS uses GET_ROUTE_WS so only its latest
     * call is kept.
     */
    private val requests = HashMap<String, Call<GenericResponseEnvelope>>()

    /**
     * Requests a route from the backend instead of Google. Any call still pending under
     * GET_ROUTE_WS is cancelled first, so only the latest origin and destination get a response,
     * and routeWsCallback handles that response with destination and zoom.
     */
    fun getRouteWS(init: LatLng, destination: LatLng, zoom: Boolean) {
        // Cancelling an already finished call has no effect in Retrofit, so the check does not
        // need to know whether the previous call is still running.
        if (requests.containsKey(GET_ROUTE_WS)) {
            requests[GET_ROUTE_WS]?.cancel()
        }
        val login = dataManager.getDataLogin_2()
        val currentLang: String = Utils.getCurrentLocale(mActivity.applicationContext).language
        val hashMap: Map<String, Any> = mapOf(
            "opt" to "getRoutes",
            "cdTipoOrigem" to 6,
            "nrLatitudeOrigem" to init.latitude,
            "nrLongitudeOrigem" to init.longitude,
            "nrLatitudeDestino" to destination.latitude,
            "nrLongitudeDestino" to destination.longitude,
            "cdFilial" to configService.getCdFilial(),
            "cdPessoaCliente" to (login.pessoaCliente ?: 0),
            "cdPaisTraducao" to Utils.getCountryCode(currentLang),
            "nrVersaoApp" to "8.50",
            "cdTipoPlataforma" to 2
        )
        val request = GenericModel().getGPD(hashMap)

        // The Call is stored under GET_ROUTE_WS before it is sent, so that the next getRouteWS
        // call can cancel it.
        val call = RetrofitGenerator.getRepoInterfaceApi().requestWsRepositorio(request)
        requests[GET_ROUTE_WS] = call
        // enqueue is itself asynchronous; the IO coroutine only schedules it.
        CoroutineScope(Dispatchers.IO).launch {
            call.enqueue(routeWsCallback(this@MapHelper, destination, zoom))
        }
    }

    /**
     * Keys for the requests map.
     */
    companion object Requests {
        const val GET_ROUTE_WS = "getRouteWS"
    }
}
