package net.midemex.ui.request

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import net.midemex.AppTest

/**
 * The ride request's jobs run from the main screen: each screen main opens is built from the intent
 * main sent, and its result goes back to main as the system would hand it.
 */
abstract class RequestJobs : AppTest() {

    /** The origin where the map stops (Rua XV de Novembro), then step 2 with the first category chosen. */
    fun toStepTwo() {
        // These coordinates reverse geocode to Rua XV de Novembro.
        dragMapTo(-25.4305, -49.2702)
        waitUntil { main.mapHelper.initAddressModel.isSet }
        content.btnMainNext.performClick()
        waitUntil { main.currentStep == "2" && app.attendanceService.categorySelected != null }
    }

    /** The user drags the map there: a gesture lets the address found replace the one shown (the stand-in map moves as for the app). */
    fun dragMapTo(lat: Double, lng: Double) {
        // Without this flag, moving the camera would not replace the address shown.
        main.mapHelper.updateAddress = true
        main.mapHelper.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 16.5f))
    }
}
