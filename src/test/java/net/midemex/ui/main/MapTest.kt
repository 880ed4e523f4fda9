package net.midemex.ui.main

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MapTest : MainScreenTest() {

    @Test fun opensAtConfiguredPositionAndGeocodesTheCentre() {
        open()
        val target = map.cameraPosition.target
        assertEquals(-25.4323, target.latitude, 1e-6)
        assertEquals(-49.2712, target.longitude, 1e-6)
        println("ADDR " + main.mapHelper.initAddressModel.completeAddress + " / " + content.txtAddressStreet.text)
        assertEquals(main.mapHelper.initAddressModel.completeAddress, content.txtAddressStreet.text.toString())
    }

    @Test fun opensAtStoredPositionThenFollowsTheDevice() {
        open {
            app.dataManager.lastLat = -25.4301
            app.dataManager.lastLng = -49.2685
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        assertEquals(-25.4301, map.cameraPosition.target.latitude, 1e-6)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -25.4390; longitude = -49.2720; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        waitUntil { main.mapHelper.initAddressModel.lat == -25.4390 && content.txtAddressStreet.text.contains("Sete de Setembro") }
    }

    @Test fun showsTheCarsAroundThePickup() {
        open()
        waitUntil { map.markers.size == 2 }
        println("MARKERS " + map.markers.map { it.position })
    }
}
