/*
 * Drives the main ride-request map screen. At construction it reads display options from
 * ConfigService, then moves the screen between the steps "1", "2", "3", "mapDestination",
 * "confirmAddress" and "confirmFixedPrice" by sliding frames in and out, placing address markers
 * and resizing the map. Nearby vehicle positions come in through getVehicles and pass through
 * moveMarker into arrayMarkers, where a 20-second sweep removes markers that have gone stale. In
 * step "3", getStatusRide and onResultRideStatus store the ride in solicitationService, steer the
 * single driverMarker along a route that is trimmed as the driver moves, and poll the status again
 * every 30 seconds. Many methods read mActivity, so getVehicles, getCategoriesV2, getCategories or
 * getStatusRide must have stored it first.
 */
package net.midemex.ui.main

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.maps.android.PolyUtil
import com.pkmmte.view.CircularImageView
import com.squareup.picasso.Picasso
import java.sql.Timestamp
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.CategoryAdapter
import net.midemex.components.AddressType
import net.midemex.components.OkDialog
import net.midemex.data.DataManager
import net.midemex.databinding.AddressMarkerBinding
import net.midemex.databinding.ListCardCategoryComplexFullWidthBinding
import net.midemex.databinding.ListCardCategoryFullWidthBinding
import net.midemex.enums.CategoryLayoutOrientation
import net.midemex.enums.VehicleType
import net.midemex.helpers.LatLngInterpolator
import net.midemex.helpers.MarkersHelper
import net.midemex.helpers.SnapHelperOneByOne
import net.midemex.model.AddressModel
import net.midemex.model.CarMarkerModel
import net.midemex.model.Category
import net.midemex.model.GenericModel
import net.midemex.model.InProgressModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.service.SolicitationService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.CategoryUtils
import net.midemex.util.ShapeUtils
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds all mutable map and category state for MainActivity between calls: the address markers,
 * the vehicle markers, the driver marker, the category adapter and several Handlers. Pending posts
 * on those Handlers are the only schedule the repeating polls have. The Handlers are built with
 * the no-argument constructor, so each one binds to the looper of the thread that constructs the
 * presenter.
 */
class MainPresenter<V : MainMvpView>(dataManager: DataManager, var configService: ConfigService) : BasePresenter<V>(dataManager), MainMvpPresenter<V> {
    val TAG: String = "TAG_MAIN_PRESENTER"
    /**
     * The one marker for the ride's driver in step "3". It is null until setDriverMarker creates
     * it and is set back to null by removeDriver.
     */
    var driverMarker: CarMarkerModel? = null
    /**
     * Markers of the vehicles shown around the user, matched by CarMarkerModel.id in inArray. Both
     * the stale sweep and removeAllMarkers replace this with a new list instead of clearing it.
     */
    var arrayMarkers: ArrayList<CarMarkerModel> = ArrayList()
    var lastCategoryPos = -1
    val markersHelper = MarkersHelper()
    /**
     * Holds the pending 30-second vehicle refresh. getVehicles removes everything queued on it
     * before each request, so any earlier refresh that is still waiting is dropped.
     */
    var handlerVehicles: Handler = Handler()
    var handlerDriver: Handler = Handler()
    /**
     * Assigned only in getStatusRide. moveDriverMarker, setDriver, onResultRideStatus and the
     * step-three info methods read it, and reading this lateinit before any ride status was
     * requested throws.
     */
    lateinit var solicitationService: SolicitationService
    /**
     * Set by getVehicles, getCategoriesV2, getCategories and getStatusRide. Reading it before any
     * of these has run throws, which is why moveMarker and the frameBottom2 helpers check
     * isInitialized first.
     */
    lateinit var mActivity: MainActivity
    /**
     * Becomes true once either setupCategoryAdapter method has created categoryAdapter.
     * setupStepOne and scrollToSelectedCategory test it before they touch the adapter.
     */
    var recyclerIsSet = false
    /**
     * clickCategory clears this just before it starts a smooth scroll itself.
     * categoryScrollListener receives this presenter and can read the flag.
     */
    var categoryScrollStartedByScroll = true
    /**
     * Together with runnableStatusRide, this holds the single pending ride-status reload.
     * reloadStatus removes the old runnable before it posts a new one.
     */
    var handlerStatusRide: Handler  = Handler()
    var runnableStatusRide: Runnable? = null
    @JvmField var categoryCall: Call<GenericResponseEnvelope>? = null
    /**
     * The three defaults below are overwritten in init when the matching config key exists.
     */
    var modeRequestRide = "v1"
    var modelCategory = "simples"
    var paymentMethodButtonDisplayMode = "sempre"
    /**
     * Set in init to 4 for the "complexo" category model and to 2 for any other model.
     */
    var minPeekingItens = 2
    var categoryLayoutOrientation:CategoryLayoutOrientation = CategoryLayoutOrientation.HORIZONTAL
    /**
     * The address markers are replaced, not moved, by setInitMarker and setDestinationMarker. They
     * stay unset until the first address is placed, so most readers check isInitialized first.
     */
    lateinit var initAddressMarker: Marker
    lateinit var destinationAddressMarker: Marker
    /**
     * Seconds without a driver position after which checkLastDriverPosition sets noDriverPosition.
     * For example, a last position 46 s ago gives 46 > 45, so the offline warning is shown.
     */
    val noDriverPositionTimeLimit = 45
    /**
     * Created by setupCategoryAdapterVertical or setupCategoryAdapterHorizontal.
     * setCategorySelected and updateSelectedCategoryLayout read it without checking recyclerIsSet.
     */
    lateinit var categoryAdapter: CategoryAdapter
    /**
     * Guards checkMarkersOff so that only one sweep loop starts for this presenter. Nothing sets
     * it back to false.
     */
    var isCheckingMarkers: Boolean = false

    init{
        // A missing key counts as "horizontal". Only a value equal to VERTICAL.type switches the
        // list to vertical; any other string leaves it horizontal.
        val configOrientation = configService.getConfigWithName("orientacao_lista_categoria") ?: "horizontal"
        if(configOrientation == CategoryLayoutOrientation.VERTICAL.type){
            categoryLayoutOrientation = CategoryLayoutOrientation.VERTICAL
        }
        configService.getConfigWithName("modelo_solicitar_corrida")?.let {
            modeRequestRide = it
        }
        configService.getConfigWithName("modelo_categoria")?.let {
            modelCategory = it
        }
        configService.getConfigWithName("tipo_exibicao_botao_forma_pagto")?.let {
            paymentMethodButtonDisplayMode = it
        }
        // Depends on modelCategory, so it must be computed after the "modelo_categoria" override
        // above.
        minPeekingItens = if(modelCategory == "complexo"){
            4
        }else{
            2
        }
    }

    /**
     * Lets callers outside the class test the lateinit pickup marker without risking an
     * uninitialized-property exception.
     */
    fun isInitAddressMarkerInitialized(): Boolean {
        return ::initAddressMarker.isInitialized
    }

    // GET VEHICLES HANDLER --------------------------------------------------------------------- //
    override fun getVehicles(activity: MainActivity, model: RequestGenericEnvelope, gMaps: GoogleMap, car_marker: Bitmap) {
        // The activity is stored before anything else because moveMarker returns early without it.
        mActivity = activity

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsTerminal(model)
        // Removing all pending callbacks drops any earlier scheduled refresh. Only the refresh
        // posted by this response's handler remains.
        handlerVehicles.removeCallbacksAndMessages(null)

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            // A failed request is only logged. No refresh is posted, so polling waits until
            // getVehicles is called again.
            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                t.message?.let { errorMessage ->
                    Log.e("GET_VEHICLE", errorMessage)
                }
            }
            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                // A null body reports an error through mvpView and, like a failure, posts no next
                // refresh.
                if(response.body() != null){
                    // The msg text is compared against the R.string.date resource value. When the
                    // two are equal, the positions are skipped.
                    val data = mActivity.resources.getString(R.string.date)
                    val url = response.body()!!.body.vehicleResponse.ReqMotoPosicaoResult.msg
                    val status = response.body()!!.body.vehicleResponse.ReqMotoPosicaoResult.status

                    // Positions are parsed only when status is 2 and msg differs from that
                    // resource string.
                    if((status.toInt() == 2) && ( url != data )){
                        // Each row returned by slipPositions is read by index: 0 as cf, 1 as cp, 2
                        // as latitude and 3 as longitude. Every row therefore needs at least four
                        // fields, with numbers at 2 and 3. statusType is empty, so none of these
                        // markers blink or trigger the contention text.
                        val jsonInfo = markersHelper.slipPositions(url)

                        // looping drivers retuned:
                        if(jsonInfo.isNotEmpty()){
                            jsonInfo.forEach { markerItem ->
                                val m = CarMarkerModel(mapOf(
                                    "lat" to markerItem[2].toDouble(),
                                    "lng" to markerItem[3].toDouble(),
                                    "cp" to markerItem[1],
                                    "cf" to markerItem[0],
                                    "cs" to 0,
                                    "fx" to "1",
                                    "tv" to "1",
                                    "statusType" to ""
                                ))
                                moveMarker(gMaps, m, car_marker)
                            }
                        }
                    }

                    // The next poll is scheduled 30 000 ms later on handlerVehicles. When it
                    // fires, vehicleRefresh is started on the IO dispatcher with this presenter.
                    handlerVehicles.postDelayed({
                        CoroutineScope(Dispatchers.IO).launch { vehicleRefresh(this@MainPresenter) }
                    }, 30000)
                } else {
                    // mvpView is asserted non-null, so this throws if no view is attached when the
                    // response arrives.
                    mvpView!!.errorResponse("Erro ao buscar táxis")
                }
            }
        })
    }

    /**
     * Routes one position update. In step "3", positions not tagged "279" go to the driver path.
     * Otherwise a known vehicle marker is updated by id, or a new one is created. Calls that reach
     * the end also make sure the stale-marker sweep is running.
     */
    override fun moveMarker(gMaps: GoogleMap, marker: CarMarkerModel, car_marker: Bitmap) {
        if(!::mActivity.isInitialized){
            return
        }
        if(mActivity.currentStep == "3" && marker.statusType != "279"){
            this.moveDriverMarker(marker, car_marker)
        }
        else {
            // Missing coordinates fall back to 0.0, which puts the marker at latitude 0, longitude
            // 0 instead of failing.
            val lat = marker.lat ?: 0.0
            val lng = marker.lng ?: 0.0
            val latlng = LatLng(lat, lng)
            inArray(marker.id)?.let { existingMarker ->
                // update position
                existingMarker.let {
                    // An animation already in progress is not restarted. Rotation and timestamp
                    // are still refreshed below.
                    if(!it.isAnimating){
                        markersHelper.animateMarkerToGB(it, latlng, LatLngInterpolator.Spherical())
                    }
                    // The bearing runs from the marker's currently drawn position to the new
                    // point, so the icon turns toward the direction of travel.
                    val bearing = markersHelper.bearingBetweenLocations(it.marker.position, latlng)
                    markersHelper.rotateMarker(it.marker, bearing.toFloat())
                    // Refreshing the time keeps this marker out of the next stale sweep.
                    it.time = Calendar.getInstance().time

                    // Stops the blinking of a marker whose new status is no longer "279".
                    if(marker.statusType != "279"){
                        it.blinkInterval?.removeCallbacksAndMessages(null)
                    }
                }
            } ?: run {

                if(mActivity.currentStep == "3" && marker.statusType != "279"){
                    return
                }

                // Se ainda não existe uma posição para o marker:
                // tipos de veiculo: 1-Carro, 2-Moto, 3-Reboque
                var bgCar: Bitmap? = mActivity.icon_car

                // tv selects the icon. Any value other than the motorcycle or tow-truck type keeps
                // the car icon read above.
                if(marker.tv == VehicleType.MOTORCYCLE.type){
                    bgCar = mActivity.icon_moto
                }

                if(marker.tv == VehicleType.TOW_TRUCK.type){
                    bgCar = mActivity.icon_tow_truck
                }

                // flat(true) lays the icon on the map surface. cs gives its starting rotation.
                marker.marker = gMaps.addMarker(MarkerOptions()
                    .position(latlng).icon(BitmapDescriptorFactory.fromBitmap(bgCar!!)).flat(true).rotation(marker.cs.toFloat())
                )
                marker.time = Calendar.getInstance().time

                // A new "279" marker gets its own Handler, which runs moveMarkerRunnable after 300
                // ms. The Handler is kept in blinkInterval so that later updates and the sweep can
                // cancel it.
                if(marker.statusType == "279"){
                    val handler = Handler()
                    handler.postDelayed(moveMarkerRunnable(marker, handler), 300)
                    marker.blinkInterval = handler
                } else {
                    marker.blinkInterval = null
                }

                arrayMarkers.add(marker)

                // For a new "279" marker, the camera fits the pickup marker and every tracked
                // marker with 20 px padding over 400 ms. initAddressMarker is read without an
                // isInitialized check, so the pickup marker must already be placed.
                if(::mActivity.isInitialized && marker.statusType == "279"){
                    val builder = LatLngBounds.Builder()
                    builder.include(initAddressMarker.position)
                    arrayMarkers.forEach{
                        builder.include(it.marker.position)
                    }
                    val bounds = builder.build()
                    val cu = CameraUpdateFactory.newLatLngBounds(bounds, 20)
                    mActivity.mapHelper.mMap.animateCamera(cu, 400, null)
                    // The count passed here is the size of the whole tracked list, not only the
                    // markers tagged "279".
                    carsInContention(arrayMarkers.count(), marker.tv)
                }
            }
        }
        checkMarkersOff()
    }

    /**
     * Starts a self-reposting loop, once per presenter, that runs every 20 s and drops markers
     * last updated more than 20 s earlier. Example: a marker updated 25 s before a run is removed.
     * One updated 15 s before survives that run and is removed at the next one, when it is about
     * 35 s old.
     */
    private fun checkMarkersOff(){
        if(!isCheckingMarkers){
            isCheckingMarkers = true
            val updateHandler = Handler()
            val updateRunnable: Runnable = object : Runnable{
                override fun run() {
                    val actualTime = Calendar.getInstance().time.time
                    val validMarkers: MutableList<CarMarkerModel> = ArrayList()
                    arrayMarkers.forEach { item ->
                        if(TimeUnit.MILLISECONDS.toSeconds((actualTime - item.time.time)) > 20){
                            // The blink handler is cancelled before the marker is removed so it
                            // stops posting for a marker that is gone.
                            item.blinkInterval?.removeCallbacksAndMessages(null)
                            item.marker.remove()
                        }else{
                            validMarkers.add(item)
                        }
                    }
                    // The list is rebuilt rather than edited inside forEach, since removing from
                    // an ArrayList while iterating it throws ConcurrentModificationException.
                    arrayMarkers = validMarkers.toCollection(ArrayList())
                    // Reposting from inside run keeps the loop going. No code removes this
                    // runnable.
                    updateHandler.postDelayed(this, 20000)
                }
            }
            updateHandler.postDelayed(updateRunnable, 20000)
        }
    }

    /**
     * Applies a position only when it comes from the ride's driver, that is, when cp equals
     * cdPessoaMotorista as a string; all other positions are ignored. The first driver position,
     * or any position while updateRoute is set, goes to setDriver instead of being animated.
     */
    fun moveDriverMarker(marker: CarMarkerModel, car_marker: Bitmap){
        val mapHelper = mActivity.mapHelper
        if(mActivity.currentStep == "3"){ // se status == em progresso
            val solicitationInfo = solicitationService.rideInfo
            if(marker.cp == solicitationInfo.cdPessoaMotorista.toString()){
                // The staleness check runs before this position is stamped below, so the warning
                // reflects the gap since the previous position.
                checkLastDriverPosition()
                toggleWarning()

                val latlng = LatLng(marker.lat!!, marker.lng!!)

                // se é a primeira vez que chama (atualizar localização) // SE NÃO algum erro ao traçar a rota:
                if(driverMarker == null || mapHelper.updateRoute){
                    // If drawing the route failed earlier, the marker is not placed here. The
                    // return still skips the animation path.
                    if(!mapHelper.routeError){
                        setDriver(latlng, marker)
                    }
                    return
                }

                // sempre qe receber uma posição do motorista, preciso verificar se ela está na rota percorrida:
                if(mapHelper.lastRoute != null){
                    // newRoute becomes true when the position lies off the last route. setDriver
                    // reads it later to decide whether to request a new route.
                    mapHelper.newRoute = !checkInRoute(latlng)
                }

                mapHelper.lastDriverPosition = Timestamp(System.currentTimeMillis())
                driverMarker!!.let {
                    if(!it.isAnimating){
                        markersHelper.animateMarkerToGB(it, latlng, LatLngInterpolator.Spherical())
                    }
                    val bearing = markersHelper.bearingBetweenLocations(it.marker.position, latlng)
                    markersHelper.rotateMarker(it.marker, bearing.toFloat())
                }
            }
        }
    }

    /**
     * Tests the position against each segment of lastRoute in order, using geodesic matching and a
     * 5 m tolerance, and stops at the first match. index ends as the number of segments before the
     * match minus one, and those leading segments are dropped before the route is redrawn.
     * Example: with segments A, B and C and the position on C, index is 1, so A and B are removed.
     * A position on A leaves index at -1 and changes nothing.
     */
    private fun checkInRoute(latlng: LatLng): Boolean {
        val mapHelper = mActivity.mapHelper
        // índice do último trecho anterior ao trecho onde está a posição
        var index = -1
        val result = mapHelper.lastRoute!!.any {
            // any() stops at the first segment that matches, so index counts only the segments
            // before it.
            val onPath = PolyUtil.isLocationOnPath(latlng, it, true, 5.0)
            if(!onPath) index++
            onPath
        }
        if(result && index > -1){
            val points = mapHelper.lastRoute!!.toMutableList()
            // remove o trecho/rota percorrido
            if(index > 0){
                for(i in 0..index){
                    points.removeAt(0)
                }
            } else {
                points.removeAt(index)
            } 
            mapHelper.setRoutePath(points, false)
        }
        // false means no segment was within 5 m, and moveDriverMarker then marks the route as
        // outdated.
        return result
    }
    /**
     * Prepares the driver view for step "3". It clears the vehicle markers and picks the target:
     * the ride origin, or the destination once the status is 4. A route from the driver's position
     * is requested only when none exists yet or the driver has left the current one.
     */
    fun setDriver(latLngFrom: LatLng, marker: CarMarkerModel){
        val mapHelper = mActivity.mapHelper
        if(mActivity.currentStep == "3"){ // se status == em progresso
            removeAllMarkers()
            // zoom is passed on as false only when updateRoute was set and a driver marker already
            // exists. The flag is reset here, so only the first call after onResultRideStatus
            // takes this branch.
            var zoom = true
            if(mapHelper.updateRoute){
                mapHelper.updateRoute = false
                zoom = driverMarker == null
            }
            val solicitationInfo = solicitationService.rideInfo
            var location = LatLng(solicitationInfo.nrLatitudeOrigem.toDouble(), solicitationInfo.nrLongitudeOrigem.toDouble())
            // o status da corrida/solicitação:

            if(solicitationInfo.cdStatus == 4){
                if(mapHelper.destinationAddressModel.isSet){
                    location = LatLng(solicitationInfo.nrLatitudeDestino.toDouble(), solicitationInfo.nrLongitudeDestino.toDouble())
                }else{
                    setDriverMarker(latLngFrom, zoom, marker); return
                }
            }
            // When neither flag asks for a route, the driver marker is left untouched here.
            if(mapHelper.newRoute || mapHelper.lastRoute == null) {
                mapHelper.getRouteWS(latLngFrom, location, zoom)
                setDriverMarker(latLngFrom, zoom, marker)
            }
        }
    }

    /**
     * Creates the driver marker once. If it already exists, only its rotation is updated from cs,
     * and an empty cs leaves it unchanged. Creating it also stamps lastDriverPosition, so the
     * staleness check counts from that moment.
     */
    private fun setDriverMarker(latlng: LatLng, zoom: Boolean, m: CarMarkerModel){
        driverMarker?.let {
            //se ja existe, atualizar apenas a rotação :
            if(m.cs != ""){
                it.marker.rotation = m.cs.toFloat()
            }
            return
        }

        var bgCar: Bitmap? = mActivity.icon_car

        if(m.tv == VehicleType.MOTORCYCLE.type){
            bgCar = mActivity.icon_moto
        }

        if(m.tv == VehicleType.TOW_TRUCK.type){
            bgCar = mActivity.icon_tow_truck
        }

        val marker = mActivity.mapHelper.mMap.addMarker(
            MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromBitmap(bgCar!!)).flat(true).rotation(m.cs.toFloat())
        )
        mActivity.mapHelper.lastDriverPosition = Timestamp(System.currentTimeMillis())
        m.marker = marker
        driverMarker = m
    }
    // END GET VEHICLES HANDLER ----------------------------------------------------------------- //

    private fun inArray(id: String): CarMarkerModel? {
        arrayMarkers.forEach {
            if (it.id == id) {
                return it
            }
        }
        return null
    }

    // GET ESTIMATE TABLE AND SET CATEGORIES
    suspend fun getCategoriesV2(model: RequestGenericEnvelope, activity: MainActivity, dataManager: DataManager) {
        // The call is wrapped in suspendCancellableCoroutine. categoryResponseCallback receives
        // the continuation, and cancelCategoryRequest is registered to run if the coroutine is
        // cancelled while waiting.
        lateinit var response: Response<GenericResponseEnvelope>
        val categories: ArrayList<Category>
        mActivity = activity
        // Any earlier category call is cancelled before the new one starts.
        cancelGetCategoriesRequest()

        val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar)
        val listCategory = activity.findViewById<RecyclerView>(R.id.listCategory)
        // View work is switched to Dispatchers.Main, since this function can be called from a
        // background dispatcher.
        withContext(Dispatchers.Main) {
            showCategoryLoading(listCategory, progressBar, this@MainPresenter)
        }

        try{
            response = suspendCancellableCoroutine {continuation ->
                categoryCall = RetrofitGenerator.getBaseInterfaceApi(60).requestWS(model)
                categoryCall?.enqueue(categoryResponseCallback(continuation))
                continuation.invokeOnCancellation(cancelCategoryRequest(this@MainPresenter))
            }

            if(response.body() != null) {
                val attendanceService = (activity.application as MvpApp).attendanceService
                categories = response.body()!!.body.categoryResponse.getAtendimentoCategoriaResult

                withContext(Dispatchers.Main) {
                    applyCategories(categories, listCategory, attendanceService, activity, progressBar, this@MainPresenter, dataManager)
                }
            } else {
                // A null body falls back to getCategories, which starts getCategoriesTask on the
                // IO dispatcher.
                getCategories(model, activity, dataManager)
            }
        }
        catch(e: Throwable){
            // Any throwable raised while waiting for or applying the response shows the category
            // error on the main thread, and the stack trace is logged.
            withContext(Dispatchers.Main) {
                showCategoryError(progressBar, this@MainPresenter)
            }
            Log.e("GET_CATEGORIES", e.stackTraceToString())
        }
    }

    /**
     * Cancels the previous call, then runs getCategoriesTask in a new IO scope that is not tied to
     * any lifecycle, passing it a fresh empty list.
     */
    fun getCategories(model: RequestGenericEnvelope, activity: MainActivity, dataManager: DataManager){
        val categories = ArrayList<Category>()
        mActivity = activity

        cancelGetCategoriesRequest()

        CoroutineScope(Dispatchers.IO).launch {
            getCategoriesTask(activity, this@MainPresenter, model, categories, dataManager)
        }
    }

    // END GET ESTIMATE TABLE

    fun setCategorySelected(activity: MainActivity) {
        // aplicar e salvar a categoria selecionada e update UI:
        val selectedCategory = categoryAdapter.selectedCategory

        // The attendance state is reset with reset(false) before the new category is stored in it.
        val attendanceService = (activity.application as MvpApp).attendanceService
        attendanceService.reset(false)
        attendanceService.categorySelected = selectedCategory

        // setCategorySelectedTask runs in the activity's lifecycleScope, so it is cancelled when
        // the activity is destroyed. The route and marker updates below do not wait for it.
        activity.lifecycleScope.launch {
            setCategorySelectedTask(activity)
        }

        // The category route is drawn first, then the pickup marker is rebuilt so its label shows
        // the new category's boarding minutes.
        checkCategoryRoute(activity)
        checkBoardMinutes(activity)

        // Runs 200 ms later on the main looper and reads the adapter's selection again at that
        // time, so a newer selection takes precedence.
        Handler(Looper.getMainLooper()).postDelayed({
            val isEstimate = categoryAdapter.selectedCategory.isSetEstimate()
            activity.checkEstimativeText(isEstimate)
            resizeMap(activity)
        }, 200)
    }

    /**
     * Rebuilds the pickup marker so it picks up the selected category's NrEmbarqueMinuto, which
     * setAddressMarker shows only in step "2".
     */
    private fun checkBoardMinutes(activity: MainActivity){
        val attendanceService = (activity.application as MvpApp).attendanceService
        if(attendanceService.categorySelected != null){
            setInitMarker(activity, activity.mapHelper.initAddressModel)
        }
    }

    /**
     * Parses DsTrajetoLatLng as ";"-separated points, each written "lat,lng", into one polyline
     * and draws it. Example: "1.0,2.0;1.5,2.5" gives two points. Every entry must contain a comma
     * and two numbers; an empty entry such as one after a trailing ";" throws when parsed.
     */
    private fun checkCategoryRoute(activity: MainActivity){
        val attendanceService = (activity.application as MvpApp).attendanceService
        val selectedCategory = attendanceService.categorySelected
        val routeString = selectedCategory?.DsTrajetoLatLng

        if(selectedCategory != null && routeString != "" && routeString != null){
            val routes: MutableList<List<LatLng>> = ArrayList()

            val latLongStrings = routeString.split(";")
            val path: MutableList<LatLng> = ArrayList()

            latLongStrings.forEach{
                val pos = it.split(",")
                path.add(LatLng(pos[0].toDouble(), pos[1].toDouble()))
            }

            routes.add(path)

            activity.mapHelper.setRoutePath(routes, true)
        }
    }

    /**
     * In a horizontal list the tapped item is smooth-scrolled into place after
     * categoryScrollStartedByScroll is cleared. In a vertical list, position 0 hides the
     * selected-category card; any other position scrolls the sheet to the top and collapses it. In
     * both vertical cases the selected card is then bound again.
     */
    private fun clickCategory(listCategory: RecyclerView, position: Int) {
        if(this.categoryLayoutOrientation == CategoryLayoutOrientation.HORIZONTAL){
            categoryScrollStartedByScroll = false
            listCategory.smoothScrollToPosition(position)
        }
        else
        {
            val selectedLayout = if(modelCategory == "complexo") mActivity.activityMainBinding.appBarMain.contentMain.selectedCategoryComplex.root else mActivity.activityMainBinding.appBarMain.contentMain.selectedCategory.root
            if(position == 0){
                // esconde a categoria selecionada
                selectedLayout.visibility = View.GONE
            } else {
                // recolhe o bottom sheet das categorias
                val scrollView = mActivity.findViewById<NestedScrollView>(R.id.scrollViewCategory)
                scrollView.scrollY = 0
                // Collapsing is posted to the scroll view's queue, so it runs after the scroll
                // reset above.
                scrollView.post{ BottomSheetBehavior.from(mActivity.activityMainBinding.appBarMain.contentMain.frameBottom2).state = BottomSheetBehavior.STATE_COLLAPSED }
            }
            updateSelectedCategoryLayout()
        }
    }

    /**
     * Writes the address text to the views of the current step; any other step ignores the call.
     * In step "1" it also recomputes completeInfo and ends the loading state. In the destination
     * steps, an empty or null address shows the error view or hides the text.
     */
    fun setAddress(addressObject: AddressModel, activity: MainActivity) {
        if(activity.currentStep == "1"){
            addressObject.completeInfo = addressObject.checkCompleteInfo()
            activity.activityMainBinding.appBarMain.contentMain.txtAddressStreet.text = addressObject.completeAddress
            activity.activityMainBinding.appBarMain.contentMain.txtAddressInfo.text = addressObject.completeInfo
            loading(false, activity)
        } else if(activity.currentStep == "mapDestination"){
            if(addressObject.completeAddress != "" && addressObject.completeAddress != null){
                activity.activityMainBinding.appBarMain.contentMain.txtDestAddressStreet.text = addressObject.completeAddress
                activity.activityMainBinding.appBarMain.contentMain.txtDestAddressStreetError.visibility = View.GONE
                activity.activityMainBinding.appBarMain.contentMain.txtDestAddressStreet.visibility = View.VISIBLE
            } else {
                activity.activityMainBinding.appBarMain.contentMain.txtDestAddressStreet.text = ""
                activity.activityMainBinding.appBarMain.contentMain.txtDestAddressStreetError.visibility = View.VISIBLE
                activity.activityMainBinding.appBarMain.contentMain.txtDestAddressStreet.visibility = View.GONE
            }

            loadingDest(false, activity)
        }else if(activity.currentStep == "confirmAddress"){
            if(addressObject.completeAddress != "" && addressObject.completeAddress != null){
                activity.activityMainBinding.appBarMain.contentMain.txtAddressConfirm.text = addressObject.completeAddress
                activity.activityMainBinding.appBarMain.contentMain.txtAddressConfirm.visibility = View.VISIBLE
            } else {
                activity.activityMainBinding.appBarMain.contentMain.txtAddressConfirm.text = ""
                activity.activityMainBinding.appBarMain.contentMain.txtAddressConfirm.visibility = View.GONE
            }
        }
    }

    /**
     * Swaps the pickup dot for the spinner while loading. The prompt text goes into
     * txtDestAddressStreet and is emptied when loading ends.
     */
    fun loading(loading: Boolean, activity: MainActivity) {
        activity.activityMainBinding.appBarMain.contentMain.txtDestAddressStreet.text = if (loading) activity.getString(R.string.move_map_select_address) else ""
        activity.activityMainBinding.appBarMain.contentMain.dotAddress.visibility = if (loading) View.GONE else View.VISIBLE
        activity.activityMainBinding.appBarMain.contentMain.spinnerAddress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Swaps the destination dot for its spinner and disables both destination buttons while
     * loading is true.
     */
    fun loadingDest(loading: Boolean, activity: MainActivity) {
        activity.activityMainBinding.appBarMain.contentMain.dotAddressDest.visibility = if (loading) View.GONE else View.VISIBLE
        activity.activityMainBinding.appBarMain.contentMain.spinnerAddressDest.visibility = if (loading) View.VISIBLE else View.GONE
        activity.activityMainBinding.appBarMain.contentMain.btnSetDestination.isEnabled = !loading
        activity.activityMainBinding.appBarMain.contentMain.btnPrevStepDest.isEnabled = !loading
    }

    /**
     * Returns the screen to step "1". It resets both services and the category choice, re-enables
     * gestures, removes the address markers and the route, and recentres on the pickup marker at
     * zoom 16.5. It then hides the frames that lastStep shows and slides the step-one frames in.
     */
    fun setupStepOne(activity: MainActivity, updatemap: Boolean = true) {
        (activity.application as MvpApp).solicitationService.reset()
        (activity.application as MvpApp).attendanceService.reset(true)
        (activity.application as MvpApp).attendanceService.resetCategorySelection()

        lastCategoryPos = -1
        if(recyclerIsSet){
            categoryAdapter.setSelectedItem(0)
        }
        val mapH = activity.mapHelper
        mapH.zoomMarker = true
        // Gestures are changed only when the map exists, but the padding below uses mMap whenever
        // updatemap is true.
        if(mapH.isMapInitialized()){
            mapH.mMap.uiSettings.setZoomGesturesEnabled(true)
            mapH.mMap.uiSettings.setScrollGesturesEnabled(true)
        }

        if(updatemap){
            mapH.mMap.setPadding(25, 0, 25, 100)
        }

        removeAddressMarkers()
        mapH.removeRoute()

        if(::initAddressMarker.isInitialized){
            val cu = CameraUpdateFactory.newLatLngZoom(initAddressMarker.position, 16.5f)
            mapH.mMap.animateCamera(cu, 200, null)
        }

        // Replacing the model with a fresh "destiny" AddressModel drops any destination chosen
        // earlier.
        mapH.destinationAddressModel = AddressModel("destiny")

        activity.activityMainBinding.appBarMain.toolbar.visibility = View.VISIBLE

        // Only the frames belonging to lastStep are hidden here.
        if(activity.lastStep == "2"){
            Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop2)
            hideFramebottom2()
        } else if(activity.lastStep == "3") {
            Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop3)
            Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottom3)
            activity.fragBottom3v2.toggle(false)
        } else if(activity.lastStep == "mapDestination") {
            Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomDest)
        } else if(activity.lastStep == "confirmAddress") {
            Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmAddress)
        } else if(activity.lastStep == "confirmFixedPrice") {
            Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmFixedPrice)
        }
        // resizeMap is posted to the main looper so it runs after these visibility changes. If
        // layout is still pending, it waits for layout itself.
        Handler(Looper.getMainLooper()).post{ resizeMap(activity)  }
        Utils.slideDown(activity.activityMainBinding.appBarMain.contentMain.frameTop1)
        Utils.slideUp(activity.activityMainBinding.appBarMain.contentMain.frameBottom1)

        activity.activityMainBinding.appBarMain.contentMain.frameMarkerCenter.visibility = View.VISIBLE
    }

    /**
     * Moves to step "2" only when the map exists. It recentres on the current camera target at
     * zoom 16.5 and places the pickup marker. It then either clears earlier selections or, when
     * coming back from "confirmAddress", restores the destination and reapplies the selected
     * category.
     */
    fun setupStepTwo(activity: MainActivity, addressObject: AddressModel) {
        val mapH = activity.mapHelper
        if(!mapH.isMapInitialized()){
            return
        }
        mapH.mMap.uiSettings.setZoomGesturesEnabled(true)
        mapH.mMap.uiSettings.setScrollGesturesEnabled(true)

        mapH.zoomMarker = true
        (activity.application as MvpApp).solicitationService.reset()

        val cameraPosition = mapH.mMap.cameraPosition.target
        val cu = CameraUpdateFactory.newLatLngZoom(cameraPosition, 16.5f)
        mapH.mMap.animateCamera(cu, 400, null)

        setInitMarker(activity, addressObject)
        val attendanceService = (activity.application as MvpApp).attendanceService
        if(activity.lastStep != "confirmAddress"){
            mapH.destinationAddressModel.isSet = false
            attendanceService.reset(true)
            attendanceService.resetSelections()
            activity.activityMainBinding.appBarMain.contentMain.cardDestination.visibility = View.VISIBLE
        } else {
            mapH.setAddressPosition(mapH.destinationAddressModel)
            setCategorySelected(activity)
        }

        activity.lifecycleScope.launch {
            setupStepTwoTask(activity)
        }

        activity.activityMainBinding.appBarMain.toolbar.visibility = View.GONE
        Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop1)
        Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottom1)
        activity.activityMainBinding.appBarMain.contentMain.frameMarkerCenter.visibility = View.GONE

        if(activity.lastStep == "mapDestination") {
            Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomDest)
        } else if(activity.lastStep == "confirmAddress") {
            Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmAddress)
        } else if(activity.lastStep == "confirmFixedPrice") {
            Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmFixedPrice)
        }

        // Top padding depends on the request mode. Outside "v2" it is frameTop2's height plus 12
        // px, read before the frame slides in; for example, a 180 px frame gives 192. In "v2" it
        // is fixed at 20.
        val topMargin: Int
        if(this.modeRequestRide != "v2"){
            val heightTop = activity.activityMainBinding.appBarMain.contentMain.frameTop2.height
            topMargin = heightTop + 12
            Utils.slideDown(activity.activityMainBinding.appBarMain.contentMain.frameTop2)
        }
        else {
            // With display mode "apos_avancar", the v2 payment button stays hidden until a payment
            // method has been selected.
            if(paymentMethodButtonDisplayMode == "apos_avancar" && attendanceService.selectedPayment == null){
                activity.activityMainBinding.appBarMain.contentMain.btnPaymentV2.visibility = View.GONE
            }
            topMargin = 20
        }
        mapH.mMap.setPadding(25, topMargin, 25, 0)
        showFramebottom2()
    }

    /**
     * Switches to ride tracking. It sets fixed padding, hides lastStep's frames, and shows either
     * the v2 fragment or the classic top and bottom frames. It then clears the route, the vehicle
     * markers and the driver, so the next status result starts from an empty map.
     */
    fun setupStepThree(activity: MainActivity) {
        val mapH = activity.mapHelper
        if(!mapH.isMapInitialized()){
            return
        }
        mapH.mMap.uiSettings.setZoomGesturesEnabled(true)
        mapH.mMap.uiSettings.setScrollGesturesEnabled(true)

        val bottomHeight = activity.activityMainBinding.appBarMain.contentMain.frameBottom2.height
        mapH.mMap.setPadding(25, 70, 25, 16)

        // noDriverPosition is cleared so that toggleWarning starts with the offline warning
        // hidden.
        mapH.noDriverPosition = false
        (activity.application as MvpApp).solicitationService.reset()
        activity.activityMainBinding.appBarMain.toolbar.visibility = View.GONE
        if(activity.lastStep == "confirmAddress") {
            Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmAddress)
        } else if(activity.lastStep == "confirmFixedPrice") {
            Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmFixedPrice)
        } else if(activity.lastStep == "2") {
            Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop2)
            hideFramebottom2()
        } else if(activity.lastStep == "1"){
            Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop1)
            Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottom1)
        }
        activity.activityMainBinding.appBarMain.contentMain.frameMarkerCenter.visibility = View.GONE

        if(this.modeRequestRide == "v2"){
            // In "v2", resizeMap runs through the fragment's toggle callback. In the classic
            // layout it is posted on frameBottom3's queue.
            activity.fragBottom3v2.toggle(true) {
                resizeMap(activity)
            }
        } else {
            activity.fragBottom3v2.toggle(false)
            Utils.slideDown(activity.activityMainBinding.appBarMain.contentMain.frameTop3)
            Utils.slideUp(activity.activityMainBinding.appBarMain.contentMain.frameBottom3)
            activity.activityMainBinding.appBarMain.contentMain.frameBottom3.post { resizeMap(activity) }
        }

        mapH.removeRoute()
        mapH.zoomMarker = true
        mapH.updateRoute = false
        // Clearing this lets the next onResultRideStatus start the driver position requests again.
        mapH.updatingDriverPositions = false
        removeAllMarkers()
        removeDriver()
    }

    /**
     * Renders the address_marker layout into a bitmap and adds it at the address with the largest
     * float zIndex, so it draws above other markers. Destinations get a red background and no
     * time. The pickup shows NrEmbarqueMinuto only in step "2" with a category chosen. Step "3"
     * restyles the marker by request mode, and other steps use the white card with the action
     * visible. lat and lng must be set, and addMarker must return a marker.
     */
    fun setAddressMarker(activity: MainActivity, addressObject: AddressModel): Marker {
        val attendanceService = (activity.application as MvpApp).attendanceService
        val addressPosition = LatLng(addressObject.lat!!, addressObject.lng!!)
        val addressMarkerBinding = AddressMarkerBinding.inflate(activity.layoutInflater, null, false)
        addressMarkerBinding.addressText.text = addressObject.completeAddress
        if(addressObject.type == "destiny"){
            addressMarkerBinding.addressBackgroundColor.setBackgroundColor(activity.resources.getColor(R.color.quantum_googred600))
            addressMarkerBinding.addressTimeLayout.visibility = View.INVISIBLE
        } else {
            if(attendanceService.categorySelected != null){
                if(activity.currentStep == "2"){
                    val categorySelected = attendanceService.categorySelected
                    if(categorySelected!!.NrEmbarqueMinuto != null){
                        addressMarkerBinding.addressEstimatedTime.text = attendanceService.categorySelected!!.NrEmbarqueMinuto.toString()
                    }
                }
            }
        }

        if(activity.currentStep == "3"){

            if(this.modeRequestRide == "v2"){
                if(addressObject.type == "init"){
                    addressMarkerBinding.addressCard.visibility = View.VISIBLE
                    addressMarkerBinding.addressCard.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                    addressMarkerBinding.addressIconImg.setImageResource(R.drawable.center_marker)
                    addressMarkerBinding.addressText.setTextColor(ContextCompat.getColor(activity, R.color.textPrimaryColor))
                    addressMarkerBinding.addressText.text = activity.getString(R.string.youre_here)
                }else {
                    addressMarkerBinding.addressCard.visibility = View.INVISIBLE
                    // In "v2", markers other than the pickup use a bitmap built by ShapeUtils from
                    // 18 dp and 4 dp sizes in the primary and text colours, and the image view
                    // takes the bitmap's height.
                    val bitmap = ShapeUtils.createNestedSquareBitmap(
                        Utils.convertDpToPixel(18f, activity),
                        ContextCompat.getColor(activity, R.color.colorPrimary),
                        ContextCompat.getColor(activity, R.color.textPrimaryColor),
                        Utils.convertDpToPixel(4f, activity)
                    )
                    addressMarkerBinding.addressIconImg.layoutParams.height = bitmap.height
                    addressMarkerBinding.addressIconImg.setImageBitmap(bitmap)
                }
                addressMarkerBinding.addressAction.visibility = View.INVISIBLE
            } else {
                addressMarkerBinding.addressCard.visibility = View.INVISIBLE
            }
        } else {
            addressMarkerBinding.addressCard.setCardBackgroundColor(ContextCompat.getColor(activity, android.R.color.white))
            addressMarkerBinding.addressText.setTextColor(ContextCompat.getColor(activity,android.R.color.black))
            addressMarkerBinding.addressAction.visibility = View.VISIBLE
            addressMarkerBinding.addressIconImg.setImageResource(R.drawable.icon_marker_position)
        }

        // The marker title is the address type string.
        return activity.mapHelper.mMap.addMarker(
            MarkerOptions()
                .zIndex(3.4028235E38f)
                .icon(BitmapDescriptorFactory.fromBitmap(this.markersHelper.createDrawableFromView(activity,addressMarkerBinding.root)))
                .position(addressPosition)
                .title(addressObject.type))!!
    }

    /**
     * Removes the previous pickup marker, if any, before adding the new one, so only one pickup
     * marker is on the map.
     */
    fun setInitMarker(activity: MainActivity, addressObject: AddressModel){
        if(::initAddressMarker.isInitialized){
            initAddressMarker.remove()
        }
        initAddressMarker = setAddressMarker(activity, addressObject)
    }

    /**
     * Replaces the destination marker, hides the destination card, fits both address markers in
     * view and recalculates the bottom sheet heights. The pickup marker must already exist,
     * because updateZoom reads it.
     */
    fun setDestinationMarker(activity: MainActivity, addressObject: AddressModel){
        if(::destinationAddressMarker.isInitialized){
            destinationAddressMarker.remove()
        }
        destinationAddressMarker = setAddressMarker(activity, addressObject)
        activity.activityMainBinding.appBarMain.contentMain.cardDestination.visibility = View.GONE
        updateZoom(activity)
        calculateFrameBottom2ChildrenHeight()
    }

    /**
     * Fits both markers with 20 px padding, then sets the top padding to frameTop2's height plus
     * 140; for example, a 180 px frame gives 320. The camera animation starts before the padding
     * changes.
     */
    private fun updateZoom(activity: MainActivity){
        val builder = LatLngBounds.Builder()
        builder.include(initAddressMarker.position)
        builder.include(destinationAddressMarker.position)
        val bounds = builder.build()
        val padding = 20
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        activity.mapHelper.mMap.animateCamera(cu, 400, null)
        val topMargin = activity.activityMainBinding.appBarMain.contentMain.frameTop2.height + 140
        activity.mapHelper.mMap.setPadding(25, topMargin, 25, 0)
    }

    // inciar consulta de status de corrida
    fun getStatusRide(activity: MainActivity, idRide: String) {
        // Starts the status request only in step "3" or when a payment is pending; otherwise the
        // call does nothing. mActivity and solicitationService are set first because
        // onResultRideStatus reads both.
        if(activity.currentStep == "3" || dataManager.getPendingPaymentRideId() != null){
            mActivity = activity
            solicitationService = (activity.application as MvpApp).solicitationService
            solicitationService.getRideStatus(idRide, rideStatusHandler(this))
        }
    }

    // callback do 'solicitationService' com o status da corrida
    fun onResultRideStatus(returned: ReturnModel) {

        // Results that arrive after the user is back in step "1" or "2" are dropped unless a
        // payment is pending.
        if((mActivity.currentStep == "1" || mActivity.currentStep == "2") && dataManager.getPendingPaymentRideId() == null){
            return
        }

        if(returned.success == false){
            // The failure message is shown with a callback that calls setupStep("1").
            Utils.showBasicDialog(mActivity, mActivity.getString(R.string.attention), returned.message) {
                mActivity.setupStep("1")
            }
            resizeMap(mActivity)
            return
        }

        val mapHelper = mActivity.mapHelper
        // dataList must hold an InProgressModel at index 0.
        val solicitationInfo = returned.dataList[0] as InProgressModel
        solicitationService.rideInfo = solicitationInfo
        // async pending payment:
        val pendingPaymentId = dataManager.getPendingPaymentRideId() ?: ""

        // Status 63 with a pending payment keeps the payment dialog open, showing its OK button
        // only when a payment URL is saved. It returns early, so this result schedules no further
        // status reload.
        if(solicitationInfo.cdStatus == 63 && pendingPaymentId != ""){
            val dialogbtnOk : TextView = mActivity.dialogLoadingPayment.findViewById(R.id.btnPositive)
            val hasPendingPaymentUrl = dataManager.getPendingPaymentRideUrl() != "" && dataManager.getPendingPaymentRideUrl() != null
            if(hasPendingPaymentUrl){
                dialogbtnOk.visibility = View.VISIBLE
            }else {
                dialogbtnOk.visibility = View.GONE
            }
            if(! mActivity.dialogLoadingPayment.isShowing){
                mActivity.dialogLoadingPayment.show()
            }
            return
        } else if(solicitationInfo.cdStatus == 1 && pendingPaymentId != ""){
            mActivity.followRide(dataManager.getPendingPaymentRideId()!!)
        }


        // From here on the pending payment data is cleared, so later results skip both payment
        // branches.
        mActivity.dialogLoadingPayment.dismiss()
        dataManager.clearPedingPaymentData()

        // Statuses 5 and 0, and status 51 when the ride is not in progress outside "v2", end
        // tracking with a toast. The step returns to "1" unless the view reports step "2".
        if( solicitationInfo.cdStatus == 5 || solicitationInfo.cdStatus == 0 || (solicitationInfo.stEmAndamento == 0 && this.modeRequestRide != "v2" && solicitationInfo.cdStatus == 51)){
            Toast.makeText(mActivity, mActivity.resources.getString(R.string.ride_not_int_progress), Toast.LENGTH_SHORT).show()
            if(this.mvpView!!.actCurrentStep == "2"){
                return
            }
            this.mvpView!!.setupStep("1")
            return
        }

        // The cancel button is offered for every status except 4.
        mActivity.showCancelFab = solicitationInfo.cdStatus != 4

        // For status 2 with forecast type "M", the time shown is nrPrevisaoCooperado minus
        // nrTempoPosPrevisao, or "-1" when that is not positive. For example, 8 - 3 gives "5", and
        // 3 - 3 gives "-1". Status 2 with any other type keeps the earlier value, and every other
        // status clears it.
        if(solicitationInfo.cdStatus == 2){
            if(solicitationInfo.cdTipoCorridaInfoPrevisao == "M"){
                val estimatedTime = solicitationInfo.nrPrevisaoCooperado - solicitationInfo.nrTempoPosPrevisao
                solicitationService.estimatedTime = if(estimatedTime > 0) estimatedTime.toString() else "-1"
            }
        } else {
            solicitationService.estimatedTime = ""
        }

        // updateRoute sends the next driver position through setDriver, which redraws the route
        // and resets the flag.
        mapHelper.updateRoute = true
        mapHelper.routeError = false

        mapHelper.setMarkersRide(solicitationInfo)

        // The route is removed once, on the change into status 3, by comparing with the status
        // stored from the previous result.
        if(solicitationInfo.cdStatus == 3 && solicitationService.lastStatus != 3){
            mapHelper.removeRoute()
        }

        // se status de corrida for diferente de aguardando motorista e não está atualizando posição:
        if(solicitationInfo.cdStatus != 1 && ! mapHelper.updatingDriverPositions){
            mapHelper.updatingDriverPositions = true
            getDriverPosition(returned.extra)
        }

        checkLastDriverPosition()
        // executar processo para atualizar o status e infos da corrida:
        reloadStatus(returned.extra)

        // lastStatus is updated only after the status-3 comparison above, so the next result
        // compares against this one.
        solicitationService.lastStatus = solicitationInfo.cdStatus
        reloadInfoStepThree()
        resizeMap(mActivity)
    }

    /**
     * Does nothing until a first driver position has been stamped. After that, noDriverPosition is
     * true once more than 45 whole seconds have passed.
     */
    private fun checkLastDriverPosition(){
        val mapHelper = mActivity.mapHelper
        if(mapHelper.lastDriverPosition != null) {
            val nowTime = Timestamp(System.currentTimeMillis())
            val interval = TimeUnit.MILLISECONDS.toSeconds(nowTime.time - mapHelper.lastDriverPosition!!.time)
            mapHelper.noDriverPosition = interval > noDriverPositionTimeLimit
        }
    }

    /**
     * Builds the position request for the ride's driver and runs getDriverPositionTask on the IO
     * dispatcher with this presenter and idRide. The jabber id is sent empty when it is empty or
     * while noDriverPosition is set, and getJabberId must not return null.
     */
    fun getDriverPosition(idRide: String) {
        val mapHelper = mActivity.mapHelper
        val solicitationInfo = this.solicitationService.rideInfo
        val jabberId = dataManager.getJabberId()!!
        val mapData: Map<String, Any> = mapOf(
            "dsJabberID" to (if (jabberId == "" || mapHelper.noDriverPosition) "" else jabberId),
            "nrLatitude" to 0,
            "nrLongitude" to 0,
            "nrZoom" to "0",
            "cdCorrida" to idRide,
            "dsPoligono" to "",
            "cdPessoaMotorista" to solicitationInfo.cdPessoaMotorista,
            "cdFilialMotorista" to solicitationInfo.cdFilialMotorista,
            "cdTipoOrigem" to 6,
            "cdVersao" to "8.50",
            "cdFilial" to configService.cdFilial
        )

        val envelope = GenericModel().reqMotoPosicao(mapData)

        CoroutineScope(Dispatchers.IO).launch {
            getDriverPositionTask(envelope, this@MainPresenter, mapHelper, idRide)
        }
    }

    /**
     * Keeps at most one pending status reload. The previous runnable is removed, and a new one is
     * posted 30 s later only in step "3", so a call made outside step "3" ends the loop.
     */
    private fun reloadStatus(idRide: String){
        runnableStatusRide?.let{r ->
            handlerStatusRide.removeCallbacks(r)
        }

        if(mActivity.currentStep == "3"){
            runnableStatusRide = Runnable { CoroutineScope(Dispatchers.IO).launch { reloadStatusTask(this@MainPresenter, idRide) } }
            if(mActivity.currentStep == "3"){
                handlerStatusRide.postDelayed(runnableStatusRide!!, 30000)
            }
        }
    }

    /**
     * Chooses the status text from cdStatus and the vehicle type, taking the ride's value, else
     * the "tipo_veiculo" config, else "1". Status 1 also removes the route and the driver marker.
     * Other statuses keep dsStatus, and an empty text becomes wait_a_moment. The text goes to the
     * v2 fragment only when it is added, otherwise to the classic top and bottom views.
     */
    private fun reloadInfoStepThree() {
        val solicitationInfo = solicitationService.rideInfo
        val statusId = solicitationInfo.cdStatus
        val defaultVehicle = if(solicitationInfo.cdTipoVeiculo != "" && solicitationInfo.cdTipoVeiculo != null) solicitationInfo.cdTipoVeiculo else configService.getConfigWithName("tipo_veiculo")?: "1"
        var strStatus = solicitationInfo.dsStatus
        when (statusId) {
            1 -> {
                mActivity.mapHelper.removeRoute()
                this.removeDriver()
                strStatus = if(defaultVehicle == VehicleType.MOTORCYCLE.type) mActivity.resources.getString(R.string.waiting_moto_taxi) else if(defaultVehicle == VehicleType.TOW_TRUCK.type) mActivity.resources.getString(R.string.waiting_tow_truck) else if(defaultVehicle == VehicleType.PRIVATE_AUTOMOBILE.type) mActivity.resources.getString(R.string.waiting_private_car) else mActivity.resources.getString(R.string.waiting_taxi)
            }
            2, 19 ->
                strStatus = if(defaultVehicle == VehicleType.MOTORCYCLE.type) mActivity.resources.getString(R.string.moto_taxi_on_the_way) else if(defaultVehicle == VehicleType.TOW_TRUCK.type) mActivity.resources.getString(R.string.tow_truck_on_the_way) else if(defaultVehicle == VehicleType.PRIVATE_AUTOMOBILE.type) mActivity.resources.getString(R.string.private_car_on_the_way) else mActivity.resources.getString(R.string.taxi_on_the_way)
            3 -> strStatus = mActivity.resources.getString(R.string.driver_arrived)
            4 -> strStatus = mActivity.resources.getString(R.string.passenger_took_ride)
        }
        if(strStatus == ""){
            strStatus = mActivity.resources.getString(R.string.wait_a_moment)
        }
        //  toggle fragment && resizeMap
        if(this.modeRequestRide == "v2"){
            val frag = mActivity.fragBottom3v2
            if(frag.isAdded) {
                frag.updateInfo(solicitationInfo, strStatus)
            }
            resizeMap(mActivity)
        } else {
            infoTop(solicitationInfo, strStatus)
            infoBottom(solicitationInfo, strStatus)
        }
    }

    /**
     * Status 1 shows the searching layout; any other status fills in the driver details. The call
     * button is shown whenever nrTelefone is not null, even if it is empty.
     */
    private fun infoTop(solicitationInfo: InProgressModel, strStatus: String){
        val layoutDriverInfo = mActivity.findViewById<LinearLayout>(R.id.layoutDriverInfo)
        val layoutSearchingDriver = mActivity.findViewById<LinearLayout>(R.id.layoutSearchingDriver)

        val progressBarSearching = mActivity.findViewById<ProgressBar>(R.id.spinnerSearching)
        val buttonCallUs = mActivity.findViewById<ImageButton>(R.id.buttonCallUs)

        buttonCallUs.visibility = if(solicitationInfo.nrTelefone != null) View.VISIBLE else View.GONE

        if(solicitationInfo.cdStatus == 1){
            progressBarSearching.visibility = View.VISIBLE
            layoutSearchingDriver.visibility = View.VISIBLE
            layoutDriverInfo.visibility = View.GONE

            val location = LatLng(solicitationInfo.nrLatitudeOrigem.toDouble(), solicitationInfo.nrLongitudeOrigem.toDouble())
            pulseAnimation(location, mActivity)

        } else {
            progressBarSearching.visibility = View.GONE
            layoutSearchingDriver.visibility = View.GONE
            setDriverInfo(solicitationInfo, layoutDriverInfo)
        }

        val textViewStatusTop = mActivity.findViewById<TextView>(R.id.textStatusTop)
        textViewStatusTop.text = strStatus
    }

    /**
     * Writes the count, the type word, then "s " when the count is above 1 or " " otherwise, then
     * the in_dispute text. For example, 3 motorcycles give "3" + motocycle + "s " + in_dispute.
     * Unknown types keep the literal "taxi". The icon is first reset to car_marker and then
     * switched for a motorcycle or tow truck.
     */
    private fun carsInContention(total: Int, type: String) {

        var strType: String = "taxi"

        if(type == VehicleType.MOTORCYCLE.type){
            strType = mActivity.resources.getString(R.string.motocycle)
        }

        if(type == VehicleType.TOW_TRUCK.type){
            strType = mActivity.resources.getString(R.string.tow_truck)
        }

        if(type == VehicleType.PRIVATE_AUTOMOBILE.type){
            strType = mActivity.resources.getString(R.string.vehicle)
        }

        val strContention = mActivity.resources.getString(R.string.in_dispute)

        val textViewStatusBottom = mActivity.findViewById<TextView>(R.id.textStatusBottom)
        var statusBottom = "$total $strType"
        statusBottom += (if(total > 1) "s " else " ") + strContention

        textViewStatusBottom.text = statusBottom

        val imageVCar = mActivity.findViewById<ImageView>(R.id.firstImageBottom)
        imageVCar.setImageResource(R.drawable.car_marker)
        if(type == VehicleType.MOTORCYCLE.type){
            imageVCar.setImageResource(R.drawable.moto_marker)
            return
        }
        if(type == VehicleType.TOW_TRUCK.type){
            imageVCar.setImageResource(R.drawable.tow_truck_marker)
        }
    }

    private fun infoBottom(solicitationInfo: InProgressModel, strStatus: String){
        val textViewStatusBottom = mActivity.findViewById<TextView>(R.id.textStatusBottom)
        val textViewStatusBottomDetails = mActivity.findViewById<TextView>(R.id.textStatusBottomDetails)
        val textViewRideTimer = mActivity.findViewById<TextView>(R.id.textTimer)
        var strStatusBottom = mActivity.resources.getString(R.string.wait_a_moment)

        // The timer is reset first, so it restarts on every status update instead of running
        // twice.
        mActivity.resetRideTimer()

        // The ride timer runs only for status 1 with a positive nrTempoAguardandoVeiculo, which
        // seeds rideTime; otherwise the details text is shown instead.
        if(solicitationInfo.nrTempoAguardandoVeiculo.toInt() > 0 && solicitationInfo.cdStatus == 1){
            textViewRideTimer.visibility = View.VISIBLE
            textViewStatusBottomDetails.visibility = View.GONE
            mActivity.rideTime = solicitationInfo.nrTempoAguardandoVeiculo.toDouble()
            mActivity.startRideTimer()
        } else {
            textViewRideTimer.visibility = View.GONE
            textViewStatusBottomDetails.visibility = View.VISIBLE
        }

        val defaultVehicle = if(solicitationInfo.cdTipoVeiculo != "" && solicitationInfo.cdTipoVeiculo != null) solicitationInfo.cdTipoVeiculo else configService.getConfigWithName("tipo_veiculo")?: "1"
        // seleciona o icone baseado no tipo de veiculo:

        val brandVehicle = if(defaultVehicle == VehicleType.MOTORCYCLE.type) "moto_marker" else if(defaultVehicle == VehicleType.TOW_TRUCK.type) "tow_truck_marker" else {
            val config = configService.getConfigWithName("cor_do_taxi")
            if(config == null || config == "yellow" || config == ""){
                "car_marker"
            } else {
                "car_marker_$config"
            }
        }

        val taxiImageID = mActivity.resources.getIdentifier(brandVehicle, "drawable", mActivity.packageName)

        when(solicitationInfo.cdStatus){
            1 -> {
                bottomImages(R.drawable.ic_search_black_24dp, taxiImageID, false)
            }
            2, 19 -> {
                bottomImages(taxiImageID, R.drawable.icon_marker_position, true)
                // An estimatedTime of "-1" means onResultRideStatus found no positive forecast,
                // and "" means none is set. Any other value is shown, using the driver wording for
                // type "M".
                strStatusBottom = if(solicitationService.estimatedTime == "-1") mActivity.resources.getString(R.string.please_wait_taxi_coming) else if(solicitationService.estimatedTime == "") mActivity.resources.getString(R.string.please_wait) else if(solicitationInfo.cdTipoCorridaInfoPrevisao == "M") mActivity.resources.getString(R.string.time_estimated_by_driver, solicitationService.estimatedTime) else mActivity.resources.getString(R.string.time_estimated, solicitationService.estimatedTime)
            }
            3 -> {
                strStatusBottom = mActivity.resources.getString(R.string.awaiting_boarding)
                bottomImages(R.drawable.ic_directions_run_black_24dp, taxiImageID, false)
            }
            4 -> {
                strStatusBottom = mActivity.resources.getString(R.string.towards_the_destination)
                bottomImages(taxiImageID, R.drawable.icon_marker_position, true)
            }
        }

        textViewStatusBottom.text = strStatus
        textViewStatusBottomDetails.text = strStatusBottom
    }

    /**
     * When clear is true, any tint is removed from the first image; otherwise the image is
     * multiplied with black. The second image is never tinted here.
     */
    private fun bottomImages(firstImage: Int, secondImage: Int, clear: Boolean){
        val imageFirst = mActivity.findViewById<ImageView>(R.id.firstImageBottom)
        val imageSecond = mActivity.findViewById<ImageView>(R.id.secondImageBottom)
        imageFirst.setImageResource(firstImage)

        if(clear){
            imageFirst.setColorFilter(null)
            imageFirst.clearColorFilter()
        } else {
            imageFirst.setColorFilter(ContextCompat.getColor(mActivity, android.R.color.black), PorterDuff.Mode.MULTIPLY)
        }

        imageSecond.setImageResource(secondImage)
    }

    /**
     * Loads the driver photo through Picasso at 350x350 with a placeholder and tags the image with
     * the driver's id. Fills in name, phone and "plate - make model (colour)", then refreshes the
     * offline warning.
     */
    fun setDriverInfo(rideInfo: InProgressModel, layoutDriverInfo: LinearLayout) {
        layoutDriverInfo.visibility = View.VISIBLE

        val imageView  = mActivity.findViewById<CircularImageView>(R.id.driverImage)
        val textViewName = mActivity.findViewById<TextView>(R.id.driverName)
        val textViewPhone = mActivity.findViewById<TextView>(R.id.driverPhone)
        val textViewCarInfo = mActivity.findViewById<TextView>(R.id.driverCarInfo)

        Picasso.get().load(rideInfo.dsMotoristaFotoURL ).placeholder(R.drawable.icon_profile2).resize(350, 350).centerInside().into(imageView)

        imageView.tag = rideInfo.cdPessoaMotorista

        textViewName.text = rideInfo.dsMotoristaNome
        textViewPhone.text = rideInfo.nrTelefone
        textViewCarInfo.text = "${rideInfo.dsVeiculoPlaca} - ${rideInfo.dsVeiculoMarca} ${rideInfo.dsVeiculoModelo} (${rideInfo.dsVeiculoCor})"
        toggleWarning()
    }

    /**
     * Shows the offline warning in the v2 fragment or in layoutDriverOffline, depending on the
     * request mode, then calls resizeMap.
     */
    private fun toggleWarning(){
        if(this.modeRequestRide == "v2"){
            mActivity.fragBottom3v2.toggleWarning(mActivity.mapHelper.noDriverPosition)
        } else {
            val cardDriverOffline = mActivity.findViewById<LinearLayout>(R.id.layoutDriverOffline)
            cardDriverOffline.visibility = if(mActivity.mapHelper.noDriverPosition) View.VISIBLE else View.GONE
        }

        resizeMap(mActivity)
    }

    /**
     * The markers leave the map but their lateinit fields stay initialized, so later isInitialized
     * checks still pass.
     */
    fun removeAddressMarkers(){
        if(::initAddressMarker.isInitialized){
            initAddressMarker.remove()
        }
        removeDestinationAddressMarker()
    }

    fun removeDestinationAddressMarker(){
        if(::destinationAddressMarker.isInitialized){
            destinationAddressMarker.remove()
        }
    }

    /**
     * Moves the marker to 0,0 instead of removing it, so it stays on the map and stays
     * initialized.
     */
    fun resetDestinationAddressMarker(){
        if(::destinationAddressMarker.isInitialized){
            destinationAddressMarker.position = LatLng(0.0,  0.0)
        }
    }

    private fun removeAllMarkers(){
        arrayMarkers.forEach{
            it.marker.remove()
        }
        // A new list replaces the old one, so nothing keeps references to the removed markers.
        arrayMarkers = ArrayList()
    }

    /**
     * After this, setDriverMarker creates a fresh marker instead of only rotating the old one.
     */
    private fun removeDriver(){
        if(driverMarker != null){
            driverMarker!!.marker.remove()
            driverMarker = null
        }
    }

    /**
     * Prepares destination picking. It clears the vehicle markers, the address markers and the
     * route, centres on the pickup (or on 0,0 when unset) at zoom 16.5, and clears the
     * destination's isSet. It then hides lastStep's frames and slides in frameBottomDest with the
     * centre pin. mMap must already be initialized.
     */
    fun setupDestinationStepOne(activity: MainActivity, updatemap: Boolean = true) {
        val mapH = activity.mapHelper
        mapH.zoomMarker = true
        mapH.mMap.uiSettings.setZoomGesturesEnabled(true)
        mapH.mMap.uiSettings.setScrollGesturesEnabled(true)

        if(updatemap){
            mapH.mMap.setPadding(25, 0, 25, 100)
        }

        removeAllMarkers()
        removeAddressMarkers()
        mapH.removeRoute()

        var latlng = LatLng(0.0,  0.0)
        if(mapH.initAddressModel.isSet){
            latlng = LatLng(mapH.initAddressModel.lat!!, mapH.initAddressModel.lng!!)
        }
        mapH.destinationAddressModel.isSet = false
        val cu = CameraUpdateFactory.newLatLngZoom(latlng, 16.5f)
        mapH.mMap.animateCamera(cu, 200, null)

        activity.activityMainBinding.appBarMain.toolbar.visibility = View.GONE
        when(activity.lastStep) {
            "1" -> {
                Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop1)
                Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottom1)
            }
            "2" -> {
                Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop2)
                hideFramebottom2()
            }
            "3" -> {
                Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop3)
                Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottom3)
            }
            "confirmAddress" -> {
                Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmAddress)
            }
        }

        Utils.slideUp(activity.activityMainBinding.appBarMain.contentMain.frameBottomDest)

        activity.activityMainBinding.appBarMain.contentMain.frameMarkerCenter.visibility = View.VISIBLE
    }

    /**
     * Locks the map by turning gestures off and setting the bottom padding to the confirm frame's
     * height. When a destination is set, it centres on it and copies its address. It then hides
     * every other frame and slides in the confirm frame.
     */
    fun setupStepConfirmAddress(activity: MainActivity) {
        val mapH = activity.mapHelper
        mapH.zoomMarker = true
        mapH.mMap.setPadding(0, 0, 0, activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmAddress.height)
        mapH.mMap.uiSettings.setZoomGesturesEnabled(false)
        mapH.mMap.uiSettings.setScrollGesturesEnabled(false)
        removeAllMarkers()
        removeAddressMarkers()
        mapH.removeRoute()

        var latlng = LatLng(0.0, 0.0)
        if(mapH.destinationAddressModel.isSet){
            latlng = LatLng(mapH.destinationAddressModel.lat!!, mapH.destinationAddressModel.lng!!)
            val cu = CameraUpdateFactory.newLatLngZoom(latlng, 16.5f)
            mapH.mMap.animateCamera(cu, 200, null)

            activity.activityMainBinding.appBarMain.contentMain.txtAddressConfirm.text = mapH.destinationAddressModel.completeAddress
        }

        activity.activityMainBinding.appBarMain.toolbar.visibility = View.GONE

        Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop1)
        Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottom1)

        Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop2)
        hideFramebottom2()

        Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop3)
        Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottom3)

        Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomDest)
        Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmFixedPrice)
        Utils.slideUp(activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmAddress)

        activity.activityMainBinding.appBarMain.contentMain.frameMarkerCenter.visibility = View.VISIBLE
    }

    /**
     * Follows the same steps as setupStepConfirmAddress but uses the fixed-price frame and does
     * not write any address text.
     */
    fun setupStepConfirmFixedPrice(activity: MainActivity) {
        val mapH = activity.mapHelper
        mapH.zoomMarker = true
        mapH.mMap.setPadding(0, 0, 0, activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmFixedPrice.height)
        mapH.mMap.uiSettings.setZoomGesturesEnabled(false)
        mapH.mMap.uiSettings.setScrollGesturesEnabled(false)
        removeAllMarkers()
        removeAddressMarkers()
        mapH.removeRoute()

        var latlng = LatLng(0.0, 0.0)
        if(mapH.destinationAddressModel.isSet){
            latlng = LatLng(mapH.destinationAddressModel.lat!!, mapH.destinationAddressModel.lng!!)
            val cu = CameraUpdateFactory.newLatLngZoom(latlng, 16.5f)
            mapH.mMap.animateCamera(cu, 200, null)
        }

        activity.activityMainBinding.appBarMain.toolbar.visibility = View.GONE

        Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop1)
        Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottom1)

        Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop2)
        hideFramebottom2()

        Utils.slidUpHide(activity.activityMainBinding.appBarMain.contentMain.frameTop3)
        Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottom3)

        Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomDest)
        Utils.slidDownHide(activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmAddress)
        Utils.slideUp(activity.activityMainBinding.appBarMain.contentMain.frameBottomConfirmFixedPrice)

        activity.activityMainBinding.appBarMain.contentMain.frameMarkerCenter.visibility = View.VISIBLE

    }

    // OPEN CUSTOM DIALOG FORM EDIT ADDRESS & SET NEW ADDRESS
    fun openEditMapAddress(mActivity: MainActivity, type: String, addressType: AddressType){
        val mapH = mActivity.mapHelper
        // addressModel is assigned only for INITIAL and DESTINY; any other AddressType makes the
        // first read below throw.
        lateinit var addressModel: AddressModel

        if(addressType == AddressType.INITIAL){
            addressModel = mapH.initAddressModel
        } else if(addressType == AddressType.DESTINY){
            addressModel = mapH.destinationAddressModel
        }

        val inflator = mActivity.layoutInflater
        val addressView = inflator.inflate(R.layout.form_edit_address, null)
        val streetInput = addressView.findViewById<EditText>(R.id.txtStreet)
        streetInput.setText(addressModel.place)
        val numberInput = addressView.findViewById<EditText>(R.id.txtNumber)
        numberInput.setText(addressModel.number)

        // The type "edit" selects the edit wording with no message. Any other value uses the
        // not-found title, the confirm button and the explanatory message.
        val title = mActivity.getString( if (type == "edit") R.string.edit_address else R.string.address_not_found)
        val positiveButtonTitle = mActivity.getString( if(type == "edit") R.string.edit else R.string.confirm)
        val message =  if(type == "edit") "" else mActivity.getString(R.string.address_not_found_text)

        val dialog = MaterialAlertDialogBuilder(mActivity)
            .setView(addressView)
            .setTitle(title)
            .create()

        if(message.isNotEmpty()){
            dialog.setMessage(message)
        }

        addressView.findViewById<Button>(R.id.positive_button)?.text = positiveButtonTitle
        // Saving writes street and number directly into the shared address model and rebuilds
        // completeAddress as "street, number". It then updates the text for the current step, and
        // for the pickup moves on to step "2".
        addressView.findViewById<Button>(R.id.positive_button)?.setOnClickListener {
            addressModel.place = streetInput.text.toString()
            addressModel.number = numberInput.text.toString()
            addressModel.completeAddress = "${streetInput.text}, ${numberInput.text}"
            this.setAddress(addressModel, mActivity)
            if(addressType == AddressType.INITIAL){
                mActivity.setupStep("2")
            }
            dialog.dismiss()
        }
        addressView.findViewById<Button>(R.id.negative_button)?.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * The work is posted on frameBottom2 and then started as hideFrameBottom2Task on the IO
     * dispatcher. Without an activity it does nothing.
     */
    fun hideFramebottom2() {
        if(!::mActivity.isInitialized) return

        mActivity.activityMainBinding.appBarMain.contentMain.frameBottom2.post {
            CoroutineScope(Dispatchers.IO).launch {
                hideFrameBottom2Task(this@MainPresenter)
            }
        }
    }

    /**
     * The drag handle is shown only for vertical lists. Two separate posts start the drag task and
     * the state task in separate IO coroutines, so the order in which they run is not fixed.
     */
    private fun showFramebottom2(){
        if(!::mActivity.isInitialized) { return }

        if(this.categoryLayoutOrientation == CategoryLayoutOrientation.HORIZONTAL){
            mActivity.activityMainBinding.appBarMain.contentMain.dragHandle.visibility = View.GONE
        } else {
            mActivity.activityMainBinding.appBarMain.contentMain.dragHandle.visibility = View.VISIBLE
        }

        Utils.slideUp(mActivity.activityMainBinding.appBarMain.contentMain.frameBottom2Actions)

        mActivity.activityMainBinding.appBarMain.contentMain.frameBottom2.post{
            CoroutineScope(Dispatchers.IO).launch {
                showFrameBottom2DragTask(this@MainPresenter)
            }
        }

        mActivity.activityMainBinding.appBarMain.contentMain.frameBottom2.post{
            CoroutineScope(Dispatchers.IO).launch {
                showFrameBottom2StateTask(this@MainPresenter)
            }
        }
    }

    /**
     * Caps the sheet's maxHeight at mainLayout's measured height minus frameTop2's; for example,
     * 1800 - 200 gives 1600 px. It then posts on itemActions and runs calculateChildrenTask on IO.
     */
    fun calculateFrameBottom2ChildrenHeight() {
        if(!::mActivity.isInitialized){ return }
        val bottomsheet = mActivity.activityMainBinding.appBarMain.contentMain.frameBottom2
        val itemActions = mActivity.activityMainBinding.appBarMain.contentMain.frameBottom2Actions

        BottomSheetBehavior.from(bottomsheet).maxHeight = mActivity.activityMainBinding.appBarMain.contentMain.mainLayout.measuredHeight - mActivity.activityMainBinding.appBarMain.contentMain.frameTop2.measuredHeight
        itemActions.post{
            CoroutineScope(Dispatchers.IO).launch {
                calculateChildrenTask(this@MainPresenter, itemActions, bottomsheet)
            }
        }
    }

    private fun pulseAnimation(latLng: LatLng, activity: MainActivity){
    }

    /**
     * When the price is an estimate and StPrecoFechado is "0", prepends estimate_text and two <br>
     * tags to the description, adding them only if they are not already there. Otherwise it strips
     * that prefix. The contains check stops repeated binds from stacking the notice.
     */
    private fun resolveCategoriaDescritivo(category: Category): String {
        val alertEstimate = mActivity.resources.getString(R.string.estimate_text)
        var desc = if(category.DsCategoriaDescritivo != null) category.DsCategoriaDescritivo else ""
        if(category.isSetEstimate() && category.StPrecoFechado == "0"){
            if(!desc.contains(alertEstimate)){
                desc = "$alertEstimate<br><br>$desc"
            }
        } else {
            desc = desc.replace("$alertEstimate<br><br>", "")
        }
        return desc
    }

    /**
     * The name view's id is set to CdAtendimentoCategoria. The price shows only when VlEstimado is
     * non-empty, not "0,00", and StMostraValor is "1". Currency defaults to "R$" and the taxi
     * colour to "yellow".
     */
    @SuppressLint("SetTextI18n")
    private fun bindComplexLayout(binding: ListCardCategoryComplexFullWidthBinding, category: Category) {
        val categoryView = binding
        categoryView.categoryName.text = category.name
        categoryView.categoryName.id = category.CdAtendimentoCategoria
        categoryView.boardingTime.text = "${mActivity.getString(R.string.board_on)} ${category.NrEmbarqueMinuto} min"
        categoryView.cardCategory.alpha = 1f

        val currency = mActivity.configService.getConfigWithName("moeda_padrao") ?: "R$"
        val defaultTaxiColor = configService.getConfigWithName("cor_do_taxi")?: "yellow"

        categoryView.categoryPrice.visibility = if(category.VlEstimado != "0,00" &&  category.VlEstimado.isNotEmpty() &&  category.StMostraValor == "1")  View.VISIBLE else View.GONE
        categoryView.categoryPrice.text = "$currency ${category.VlEstimado} *"
        categoryView.imageCard.setImageResource(CategoryUtils.getCategoryImageDrawable(mActivity, category.DsImagemNome, defaultTaxiColor, true))

        val layoutInform = categoryView.layoutInform
        bindInformLayout(layoutInform, category)
    }
    /**
     * Applies the same price rule as the complex card, and the card border is reset on every bind.
     * Without a shown price, the level marks appear except in "v2". The promotion text goes
     * INVISIBLE rather than GONE, so it keeps its space.
     */
    @SuppressLint("SetTextI18n")
    private fun bindSimpleLayout(binding: ListCardCategoryFullWidthBinding, category: Category) {
        val categoryView = binding

        val currency = mActivity.configService.getConfigWithName("moeda_padrao") ?: "R$"
        val defaultTaxiColor = configService.getConfigWithName("cor_do_taxi")?: "yellow"

        categoryView.categoryName.text = category.name
        categoryView.categoryName.id = category.CdAtendimentoCategoria
        categoryView.boardingTime.text = "${mActivity.getString(R.string.board_on)} ${category.NrEmbarqueMinuto} min"
        categoryView.cardCategory.alpha = 1f
        categoryView.cardBackground.background = ContextCompat.getDrawable(mActivity, R.drawable.all_bordered)

        if(category.VlEstimado != "0,00" &&  category.VlEstimado != "" &&  category.StMostraValor == "1"){
            categoryView.categoryLayoutPrice.visibility = View.GONE
            categoryView.categoryPrice.visibility = View.VISIBLE
            categoryView.categoryPrice.text = "$currency ${category.VlEstimado} *"
        } else {
            categoryView.categoryPrice.visibility = View.GONE
            if(this.modeRequestRide != "v2"){
                categoryView.categoryLayoutPrice.visibility = View.VISIBLE
            }
            // CdTipoValorNivel from 1 to 5 colors that many coin marks green; it must be numeric.
            // The others get a text's plain colour back, as the card is bound again for each category.
            val valueLevel = category.CdTipoValorNivel.toInt()
            val plainColor = TextView(mActivity).currentTextColor

            categoryView.coin1.setTextColor(if(valueLevel >= 1) Color.GREEN else plainColor)
            categoryView.coin2.setTextColor(if(valueLevel >= 2) Color.GREEN else plainColor)
            categoryView.coin3.setTextColor(if(valueLevel >= 3) Color.GREEN else plainColor)
            categoryView.coin4.setTextColor(if(valueLevel >= 4) Color.GREEN else plainColor)
            categoryView.coin5.setTextColor(if(valueLevel == 5) Color.GREEN else plainColor)

            // A currency of "R$" is shown as "$" on the coin marks, and coin5's text is left as
            // laid out.
            val realCurrency = if (currency == "R$") "$" else currency
            categoryView.coin1.text = realCurrency
            categoryView.coin2.text = realCurrency
            categoryView.coin3.text = realCurrency
            categoryView.coin4.text = realCurrency
        }

        if(category.hasPromotion()){
            categoryView.promotionText.visibility = View.VISIBLE
            categoryView.promotionText.text = category.clearPromotionPrice()
        } else {
            categoryView.promotionText.visibility = View.INVISIBLE
        }

        categoryView.imageCard.setImageResource(CategoryUtils.getCategoryImageDrawable(mActivity, category.DsImagemNome, defaultTaxiColor, false))

        val layoutInform = categoryView.layoutInform
        bindInformLayout(layoutInform, category)
    }
    /**
     * An empty description makes the info button INVISIBLE. A click opens the dialog with the
     * description captured at bind time.
     */
    @SuppressLint("SetTextI18n")
    private fun bindInformLayout(layoutInform: View, category: Category){
        val desc = resolveCategoriaDescritivo(category)
        layoutInform.visibility = if(desc.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        layoutInform.setOnClickListener { openDialodInform(desc) }
    }

    /**
     * Binds the adapter's selected category into the fixed card that matches modelCategory.
     * categoryAdapter must already exist.
     */
    fun updateSelectedCategoryLayout() {
        val category = categoryAdapter.selectedCategory
        if(modelCategory == "complexo"){
            val categoryView = mActivity.activityMainBinding.appBarMain.contentMain.selectedCategoryComplex
            bindComplexLayout(categoryView, category)
        }else{
            val categoryView = mActivity.activityMainBinding.appBarMain.contentMain.selectedCategory
            bindSimpleLayout(categoryView, category)
        }
    }

    /**
     * Shows the message in an OkDialog tagged "ok_dialog", using the attention title and the
     * entendi button text.
     */
    fun openDialodInform(message: String) {
        val formText: View = mActivity.layoutInflater.inflate(R.layout.form_text, null)

        val textView: TextView = formText.findViewById(R.id.textViewForm)

        Utils.textViewHtml(textView, message)

        val title = mActivity.resources.getString(R.string.attention)
        val ok = mActivity.resources.getString(R.string.entendi)

        val newFragment: OkDialog = OkDialog.newInstance(title, message, ok)
        newFragment.show(mActivity.supportFragmentManager, "ok_dialog")
    }

    /**
     * Scrolls the outer NestedScrollView to the selected item's top only when that item's view
     * holder is laid out. The RecyclerView is asked to scroll to the item in either case.
     */
    fun scrollToSelectedCategory(){
        if(!this.recyclerIsSet){return}

        val listCategory = mActivity.findViewById<RecyclerView>(R.id.listCategory)
        val scrollView = mActivity.findViewById<NestedScrollView>(R.id.scrollViewCategory)
        val selectedViewHolder = listCategory.findViewHolderForAdapterPosition(categoryAdapter.selectedCategoryIndex)
        if (selectedViewHolder != null) {
            scrollView.smoothScrollTo(0, selectedViewHolder.itemView.top)
        }
        listCategory.smoothScrollToPosition(categoryAdapter.selectedCategoryIndex)
    }

    /**
     * A tap first applies the selection, then scrolls or collapses. Items get the list's full
     * width, which is 0 if the list has not been laid out yet.
     */
    fun setupCategoryAdapterVertical(activity: MainActivity, dataManager: DataManager){
        this.recyclerIsSet = true
        val listCategory = activity.findViewById<RecyclerView>(R.id.listCategory)

        this.categoryAdapter = CategoryAdapter(this.modelCategory, this.categoryLayoutOrientation, dataManager, activity, width = listCategory.width, onClickListener = presented@ { view, position ->
            this.setCategorySelected(activity)
            this.clickCategory(listCategory, position)
        })

        listCategory.adapter = categoryAdapter
        listCategory.layoutManager = LinearLayoutManager(activity.applicationContext, LinearLayoutManager.VERTICAL, false)
    }

    /**
     * Each item is half of the list width minus 60 px, so 1080 gives 510. A single item is padded
     * by a quarter of the width, offset by 5 px: 275 on the left and 265 on the right for 1080.
     * Taps here only scroll; this listener does not call setCategorySelected.
     */
    fun setupCategoryAdapterHorizontal(activity: MainActivity, dataManager: DataManager, listItens:Int){
        this.recyclerIsSet = true

        val listCategory = activity.findViewById<RecyclerView>(R.id.listCategory)
        val snapHelper = SnapHelperOneByOne()
        val maxWidth = listCategory.width
        val itemWidth = maxWidth / 4

        this.categoryAdapter = CategoryAdapter(this.modelCategory, this.categoryLayoutOrientation, dataManager, activity, width = (maxWidth - (2*30))/2, onClickListener = presented@ { view, position ->
            this.clickCategory(listCategory, position)
        })

        listCategory.adapter = categoryAdapter

        val listCategoryLayoutManager  = LinearLayoutManager(activity.applicationContext, LinearLayoutManager.HORIZONTAL, false)

        listCategory.layoutManager = listCategoryLayoutManager
        snapHelper.attachToRecyclerView(listCategory)

        if (listItens == 1) {
            listCategory.setPadding(itemWidth + 5, 0, itemWidth - 5 , 0)
        }

        listCategory.addOnScrollListener(categoryScrollListener(snapHelper, listCategoryLayoutManager, this, activity))
    }

    /**
     * Cancels the stored call; the reference itself is kept.
     */
    fun cancelGetCategoriesRequest(){
        categoryCall?.let { call ->
            call.cancel()
        }
    }

    /**
     * If the root has not been laid out or has a layout pending, it registers doOnLayoutListener
     * and returns. Otherwise the map's bottom margin is the space below frameBottom2's top in step
     * "2", the space below the v2 fragment in step "3" v2, or 0, capped at root height minus 300.
     * Example: a root of 1900 with frameBottom2 at 1100 gives 800, under the 1600 cap.
     */
    fun resizeMap(activity: MainActivity) {
        val binding = activity.activityMainBinding.appBarMain.contentMain
        if(!binding.root.isLaidOut || binding.root.isLayoutRequested) {
            binding.root.addOnLayoutChangeListener(doOnLayoutListener(activity, binding, this))
            return
        }

        val paddingBottomDefault = if(listOf("1", "3", "mapDestination", "confirmAddress", "confirmFixedPrice").contains(activity.currentStep)) 0 else binding.root.height - binding.frameBottom2.top
        val default = if(this.modeRequestRide == "v2" && activity.currentStep == "3") binding.root.height - activity.fragBottom3v2.binding.root.top else paddingBottomDefault

        // margem limitada à altura do layout menos 300
        val margin = if(default>binding.root.height-300) binding.root.height-300 else default
        val mapPaddingParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
        mapPaddingParams.setMargins(0,0,0,margin)

        // The map fragment's view gets new MATCH_PARENT params carrying this bottom margin.
        activity.supportFragmentManager.findFragmentById(R.id.map)?.let { fragment ->
            fragment.view?.let { v -> v.layoutParams = mapPaddingParams }
        }

        // With a destination set and the screen outside the destination and confirm steps,
        // resizeMapRunnable is posted to the main looper.
        if(activity.currentStep != "mapDestination" && activity.currentStep != "confirmAddress" && activity.currentStep != "confirmFixedPrice" && activity.mapHelper.destinationAddressModel.isSet){
            Handler(Looper.getMainLooper()).post(resizeMapRunnable(activity))
            return
        }
    }
}
