/*
 * Checks how the main screen's map starts and ends: where the camera opens with or without a
 * stored position and location permission, which address is shown for the centre, which driver
 * markers are drawn, and whether GPS listening stops when the activity is destroyed. Each test
 * opens the screen through the shared helper, then uses waitFor until the asynchronous geocoding,
 * fix or marker load has arrived.
 */
package net.midemex.ui.main

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MapTest : MainScreenTest() {

    @Test fun opensAtTheConfiguredPositionAndItsAddressIsTheOrigin() {
        // No stored position and no granted permission, so the camera opens on the configured
        // coordinates. The 1e-6 tolerance allows only for floating-point rounding.
        open()
        val target = map.cameraPosition.target
        assertEquals(-25.4323, target.latitude, 1e-6)
        assertEquals(-49.2712, target.longitude, 1e-6)
        waitFor { content.txtAddressStreet.text.isNotBlank() }
        assertEquals("Rua Marechal Deodoro, 192", content.txtAddressStreet.text.toString())
    }

    @Test fun opensAtTheStoredPositionThenTakesTheDevicesFirstFix() {
        app.dataManager.lastLat = -25.4301
        app.dataManager.lastLng = -49.2685
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The stored position and the granted permission must both be set before the screen opens,
        // because the first camera position is read at startup.
        open()
        assertEquals(-25.4301, map.cameraPosition.target.latitude, 1e-6)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -25.4390; longitude = -49.2720; time = System.currentTimeMillis() }
        // The simulated fix goes through the system LocationManager. The origin model is expected
        // to move to its latitude, and the street must change to the fix's address.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        waitFor { main.mapHelper.initAddressModel.lat == -25.4390 && content.txtAddressStreet.text.startsWith("Avenida Sete de Setembro") }
    }

    @Test fun showsTheCarsAroundThePickup() {
        open()
        // Drivers 77 and 78 drive cars near the centre; 79's motorbike is not the branch's vehicle type
        waitFor { map.markers.size == 2 }
        // The check compares latitudes as a set, so the order in which markers are added does not
        // matter.
        assertEquals(setOf(-25.4301, -25.4372), map.markers.map { it.position.latitude }.toSet())
    }

    @Test fun theLocationUpdatesEndWithTheScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil(20) { screen.get().mapHelper.isMapInitialized() }
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // While the screen runs, exactly one GPS listener is registered.
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)

        // The lifecycle runs in order: pause, stop, destroy. After destroy, no listener may
        // remain.
        screen.pause().stop().destroy()
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
