/*
 * Follows one ride on the main screen from request to end. Dispatch moves the ride on, and polled
 * advances the clock by one poll period, then waits for the ride info to reach the next status, so
 * each dispatch step must come before its poll. Accept, arrive and board show as statuses 2, 3 and
 * 4; after finish the screen goes back to step 1.
 */
package net.midemex.ui.main

import android.Manifest
import android.content.Intent
import net.midemex.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class FollowRideTest : MainScreenTest() {

    /** The next status poll (every 30 s) answered with [status]. */
    private fun polled(status: Int) {
        later(30000)
        waitFor { main.solicitationService.rideInfo.cdStatus == status }
    }

    @Test fun aRideIsFollowedThroughItsStatusesToTheEnd() {
        // Granted up front; the call button must then start ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        open()
        val ride = newRide()
        follow(ride)
        assertEquals(main.getString(R.string.waiting_taxi), content.textStatusTop.text.toString())
        // No rating while the ride waits for its driver
        content.floatRating.performClick()
        assertEquals(main.getString(R.string.wait_driver), dialog().message)

        dispatch.accept(ride, 77)
        polled(2)
        assertEquals("José Carlos Pereira", content.driverName.text.toString())
        assertEquals("BEE4R22 - Toyota Corolla (Prata)", content.driverCarInfo.text.toString())
        waitFor { main.mMainPresenter.driverMarker != null }
        assertEquals(-25.4301, main.mMainPresenter.driverMarker!!.marker.position.latitude, 1e-6)

        content.buttonCallUs.performClick()
        val call = nextStarted(main)
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel: 41991112222", call.dataString)

        dispatch.arrive(ride)
        polled(3)
        assertEquals(main.getString(R.string.driver_arrived), content.textStatusTop.text.toString())
        dispatch.board(ride)
        polled(4)
        assertEquals(main.getString(R.string.passenger_took_ride), content.textStatusTop.text.toString())
        dispatch.finish(ride)
        later(30000)
        waitFor { main.currentStep == "1" }
        // Back at step 1, the last toast says the ride is no longer in progress.
        assertEquals(main.getString(R.string.ride_not_int_progress), ShadowToast.getTextOfLatestToast())
    }
}
