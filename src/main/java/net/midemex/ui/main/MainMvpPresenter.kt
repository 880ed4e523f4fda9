/*
 * Contract for drawing cars on the main map. getVehicles draws the cars near the pickup with the
 * given icon, and moveMarker moves a single car marker.
 */
package net.midemex.ui.main

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap
import net.midemex.model.CarMarkerModel
import net.midemex.request.generic.RequestGenericEnvelope

interface MainMvpPresenter<V : MainMvpView> {

    fun getVehicles(activity: MainActivity, model: RequestGenericEnvelope, gMaps: GoogleMap, car_marker: Bitmap)

    fun moveMarker(gMaps: GoogleMap, marker: CarMarkerModel, car_marker: Bitmap)
}
