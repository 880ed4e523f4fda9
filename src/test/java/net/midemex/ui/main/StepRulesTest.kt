package net.midemex.ui.main

import android.content.Intent
import android.view.View
import androidx.core.view.GravityCompat
import net.midemex.R
import net.midemex.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules the jobs rest on: the step machine, back per step, the results main is handed. */
class StepRulesTest : MainScreenTest() {

    private fun result(requestCode: Int, resultCode: Int, data: Intent? = null) {
        // Delivered directly to main; later(500) then lets the work it posts run before the
        // asserts.
        shadowOf(main).callOnActivityResult(requestCode, resultCode, data)
        later(500)
    }

    @Test fun aStepIsSetUpOnlyWhenItChanges() {
        open()
        main.setupStep("2")
        // The step's views change in posted work, hence the wait before the checks.
        later(500)
        assertEquals("1", main.lastStep)
        assertEquals(View.VISIBLE, content.frameTop2.visibility)
        assertEquals(View.GONE, content.frameMarkerCenter.visibility)
        // The same step again keeps where it came from
        main.setupStep("2")
        assertEquals("1", main.lastStep)
        main.setupStep("mapDestination")
        later(500)
        assertEquals("2", main.lastStep)
        assertEquals(View.VISIBLE, content.frameBottomDest.visibility)
        assertEquals(View.VISIBLE, content.frameMarkerCenter.visibility)
        // A name no step has is kept with nothing set up
        main.setupStep("4")
        later(500)
        assertEquals("4", main.currentStep)
        assertEquals(View.VISIBLE, content.frameBottomDest.visibility)
    }

    @Test fun backGoesOneStepBack() {
        open()
        toDestination()
        // Pairs of a step and where back leads from it; "3" falls back to "1", not "2".
        for ((step, back) in listOf("confirmAddress" to "2", "mapDestination" to "2", "2" to "1", "3" to "1")) {
            main.setupStep(step)
            main.onBackPressed()
            // The step is the message, so a failure names the pair that broke.
            assertEquals(step, back, main.currentStep)
        }
        // Without animation the drawer is open at once.
        main.activityMainBinding.drawerLayout.openDrawer(GravityCompat.START, false)
        // An open drawer takes the back first (it closes as it slides, which no frame draws here)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.activityMainBinding.drawerLayout.closeDrawer(GravityCompat.START, false)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test fun theResultsMainIsHanded() {
        open()
        main.setupStep("2")
        // The authorization screen's 43 under request 2 comes after login's 3 under the same request
        result(2, 43)
        assertEquals("1", main.currentStep)
        // Result 49 under request 4 moves to the map destination step.
        result(4, 49)
        assertEquals("mapDestination", main.currentStep)
        result(18, 19)
        assertEquals("1", main.currentStep)

        // A cancel closes the payment wait only of the ride that waits for it
        app.dataManager.pendingPaymentRideId = "7"
        main.dialogLoadingPayment.show()
        // Id 8 is not the pending 7, so the wait dialog must stay.
        result(34, 35, Intent().putExtra("idRide", 8))
        assertTrue(main.dialogLoadingPayment.isShowing)
        result(34, 35, Intent().putExtra("idRide", 7))
        assertFalse(main.dialogLoadingPayment.isShowing)
        // The pending id is cleared once the matching ride is cancelled.
        assertNull(app.dataManager.pendingPaymentRideId)

        // 51 and 55 act whatever the request
        app.dataManager.pendingPaymentRideId = "7"
        main.setupStep("2")
        // A failed result brings step 1, clears the pending id and shows the failure toast.
        result(50, 51, Intent().putExtra("stSucesso", false))
        assertEquals("1", main.currentStep)
        assertNull(app.dataManager.pendingPaymentRideId)
        assertEquals(main.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast())
        // Result 55 leaves logged-in mode and starts login under request 2.
        result(24, 55)
        assertFalse(app.dataManager.loggedInMode!!)
        nextStarted(main, LoginActivity::class.java, 2)
    }
}
