package net.midemex.helpers

import android.util.Log
import androidx.annotation.DrawableRes
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midemex.model.AddressModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.main.MainActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// The pin at the map centre (frameMarkerCenter) shows the given drawable.
fun changeCenterMarkerUi(mapHelper: MapHelper, @DrawableRes drawable: Int) {
    mapHelper.mActivity.activityMainBinding.appBarMain.contentMain.frameMarkerCenter.setImageResource(drawable)
}

// The origin came back from an address screen: the step one card shows it.
fun onMainAddressPositionSet(mapHelper: MapHelper) {
    mapHelper.mActivity.mMainPresenter.setAddress(mapHelper.initAddressModel, mapHelper.mActivity)
}

// The origin was replaced by another address: its card and the cars around it follow.
fun onMainAddressPositionChanged(mapHelper: MapHelper) {
    onMainAddressPositionSet(mapHelper)
    mapHelper.mActivity.getVehicle()
}

/**
 * Reverse geocodes the address (getGeocode) on the scope's thread and applies the answer on the
 * main thread: status 1 fills the address, 0 and 2 show the geocode dialog. A request is tried
 * three times before an unanswered one shows the status 0 dialog.
 */
fun sendGeocodeRequest(scope: CoroutineScope, request: RequestGenericEnvelope, mapHelper: MapHelper, address: AddressModel, activity: MainActivity, lat: String, lng: String) {
    // execute() blocks until the answer arrives, so the scope must not run on the main thread.
    scope.launch {
        val geocode = try {
            // A missing body or element anywhere in the chain counts as no answer, just like a
            // thrown exception.
            RetrofitGenerator.getBaseInterfaceApi().requestWS(request).execute().body()?.body?.getGeocodeResponse?.getGeocodeResult
        } catch (e: Exception) {
            Log.e(mapHelper.DEBUG_TAG, "geocode $lat,$lng: ${e.message}")
            null
        }

        withContext(Dispatchers.Main) {
            // The ++ runs only when there is no answer. Counting from 0, tries one and two retry
            // at once and the third falls through with status 0.
            if (geocode == null && ++mapHelper.geoCodeRequestCount < 3) {
                sendGeocodeRequest(scope, request, mapHelper, address, activity, lat, lng)
                return@withContext
            }
            // Reset on every outcome, so the next address gets its three tries.
            mapHelper.geoCodeRequestCount = 0

            val status = geocode?.status ?: 0
            activity.lastGeoCodeStatus = status
            // Status 1 only comes from a real answer; the null check lets geocode be used without
            // !!.
            if (status == 1 && geocode != null) {
                // A position with an address found is one the map can show and the request send
                address.isSet = true
                // After setAddressPosition the app itself moved the map to an address chosen on
                // another screen; that address stays as chosen, once.
                if (mapHelper.updateAddress) {
                    // "M" marks an address taken from the map.
                    address.setAddress(geocode, "M")
                } else {
                    mapHelper.updateAddress = true
                }
                // Set by the status 2 dialog: runs on the first address found after it.
                mapHelper.locationByWsCallback()
                // Replaced by a no-op so the callback runs once.
                mapHelper.locationByWsCallback = {}
            } else {
                // The previous dialog goes first so that only one geocode dialog is open.
                mapHelper.alertGeoCodeError?.dismiss()
                mapHelper.alertGeoCodeError = mapHelper.showGeoCodeErrorDialog(status, address.type)
                mapHelper.alertGeoCodeError?.show()
            }
            // Shows the address of the current step and ends its loading state.
            activity.mMainPresenter.setAddress(address, activity)
        }
    }
}

/**
 * Route of getGPD (opt getRoutes): getGPDResult holds "lat,lng;lat,lng;…" as the other routes of
 * the service do. Each pair of neighbouring points is one segment, so checkInRoute can drop the
 * part the driver has passed; the segment to the destination closes it.
 */
fun routeWsCallback(mapHelper: MapHelper, destination: LatLng, zoom: Boolean): Callback<GenericResponseEnvelope> =
    object : Callback<GenericResponseEnvelope> {
        override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
            val route = response.body()?.body?.getGPDResponse?.getGPDResult
            // "<data></data>" is treated as no route, like an empty answer.
            if (route.isNullOrEmpty() || route == "<data></data>") {
                mapHelper.routeError = true
                return
            }
            val points = route.split(";").map {
                val latLng = it.split(",")
                LatLng(latLng[0].toDouble(), latLng[1].toDouble())
            } + destination
            mapHelper.newRoute = false
            mapHelper.setRoutePath(points.zipWithNext { from, to -> listOf(from, to) }, zoom)
        }

        override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
            // getRouteWS cancels the call it replaces; only a real failure is a route error.
            if (call.isCanceled) return
            mapHelper.routeError = true
            Log.e(mapHelper.DEBUG_TAG, "${t.message}")
        }
    }

// getHistoricAddressByDistance takes the last address after sorting: farthest first, so the
// nearest one wins.
fun historicDistanceComparator(): Comparator<AddressModel> = compareByDescending { it.distance }
