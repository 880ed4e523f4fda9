/*
 * Drives the drawer's ride lists under Robolectric: each test seeds rides with newRide and moves
 * them through dispatch, opens the main screen and picks a drawer entry. It then follows each
 * screen that opens until control comes back to main, and checks the state main was left in or
 * what dispatch reports. Lists are read only after rows has waited for their row views, so a click
 * on getChildAt(0) finds a row.
 */
package net.midemex.ui.ride

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.midemex.AppTest
import net.midemex.R
import net.midemex.fragments.ShareOthersScheduleFragment
import net.midemex.fragments.ShareScheduleFragment
import net.midemex.ui.completed.CompletedActivity
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.ui.running.RunningActivity
import net.midemex.ui.scheduled.ScheduledActivity
import net.midemex.ui.shareRide.ShareRideActivity
import net.midemex.ui.shareSchedule.ShareScheduleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The drawer's ride lists, opened from the main screen. */
class RideListsTest : AppTest() {

    /**
     * Waits on childCount, the row views the list has attached, not its adapter's item count, and
     * hands back the same list so getChildAt can be chained.
     */
    private fun RecyclerView.rows(count: Int): RecyclerView {
        waitUntil { childCount == count }
        return this
    }

    @Test
    fun followARunningRide() {
        val ride = newRide()
        // Accepted before the main screen opens, so the ride is among the running ones the next
        // screen waits for.
        dispatch.accept(ride, 77)
        openMain()
        main.pick(R.id.nav_rides)

        val running = opened(main, RunningActivity::class.java)
        running.binding.listRecyclerview.rows(1)
        // The footer counts the rows
        waitUntil { running.binding.listFooter.findViewById<TextView>(R.id.textTotalItens).text.toString() == running.getString(R.string.total_items, "1") }
        running.binding.listRecyclerview.getChildAt(0).performClick()
        returned(running, main)

        // Both are compared as text: the step as "3" and the followed ride as ride.toString().
        waitUntil { main.currentStep == "3" }
        assertEquals(ride.toString(), main.solicitationService.currentIdRide)
    }

    @Test
    fun followAScheduledRideFromItsDetails() {
        newRide(scheduled = true)
        openMain()
        main.pick(R.id.nav_schedule)

        val scheduled = opened(main, ScheduledActivity::class.java)
        scheduled.binding.listRecyclerview.rows(1).getChildAt(0).performClick()
        val details = opened(scheduled, RideDetailsActivity::class.java)
        details.binding.btnFollow.performClick()
        returned(details, scheduled)
        returned(scheduled, main)

        // The main screen reads the ride's status to follow it
        waitUntil { main.solicitationService.rideInfo.cdStatus == 51 }
        assertTrue(main.solicitationService.rideInfo.dsEnderecoOrigem.startsWith("Rua XV de Novembro"))
    }

    @Test
    fun reorderACompletedRide() {
        val ride = newRide()
        dispatch.accept(ride, 77)
        // Accept, arrive, board and finish run in that order, taking the ride to its end so it
        // shows in the completed list.
        dispatch.arrive(ride)
        dispatch.board(ride)
        dispatch.finish(ride)
        openMain()
        main.pick(R.id.nav_completed)

        val completed = opened(main, CompletedActivity::class.java)
        completed.binding.listRecyclerview.rows(1).getChildAt(0).findViewById<TextView>(R.id.btnReorder).performClick()
        returned(completed, main)

        waitUntil { main.currentStep == "2" }
        // The ride's ends are those of the new request
        assertEquals(-25.4301, main.mapHelper.initAddressModel.lat, 1e-4)
        // A delta of 1e-4 degrees is about 11 m of latitude, so the coordinates may differ only by
        // rounding.
        assertEquals(-25.4400, main.mapHelper.destinationAddressModel.lat, 1e-4)
    }

    @Test
    fun joinAScheduledRideOfTheCompany() {
        onTheCompany()
        newRide(client = "3001", scheduled = true)
        val others = newRide(user = "1002", client = "3001", scheduled = true)
        // With compartilha_agendamento at "true" the schedule entry opens ShareScheduleActivity,
        // where the second test, without it, gets ScheduledActivity.
        openMain("1001", "compartilha_agendamento" to "true")
        main.pick(R.id.nav_schedule)

        val share = opened(main, ShareScheduleActivity::class.java)
        // single() throws unless exactly one fragment of each type is attached, so both pages must
        // exist before either list is read.
        val own = share.supportFragmentManager.fragments.filterIsInstance<ShareScheduleFragment>().single()
        val company = share.supportFragmentManager.fragments.filterIsInstance<ShareOthersScheduleFragment>().single()
        own.mView.findViewById<RecyclerView>(R.id.list_recyclerview).rows(1)
        share.binding.viewPager.currentItem = 1
        company.mView.findViewById<RecyclerView>(R.id.list_recyclerview).rows(1).getChildAt(0)
            .findViewById<TextView>(R.id.btnJoin).performClick()

        val join = opened(share, ShareRideActivity::class.java)
        join.binding.btnJoin.performClick()
        returned(join, share)

        // The company's list is read again; its passengers now include the user
        company.mView.findViewById<RecyclerView>(R.id.list_recyclerview).rows(1).getChildAt(0)
            .findViewById<TextView>(R.id.btnPassengers).performClick()
        // The dialog's text is also the failure message, so a failed check prints the passengers
        // that were listed.
        val passengers = dialog().message
        assertTrue(passengers, passengers.contains("Ana Souza"))
        // The joined ride, the other user's, is then at status 51 in dispatch, the code main's
        // rideInfo reaches when following a scheduled ride above.
        assertEquals(51, dispatch.describe(others)["status"])
    }

    @Test
    fun schedulesThatArriveAfterTheScreenClosed() {
        onTheCompany()
        newRide(client = "3001", scheduled = true)
        newRide(user = "1002", client = "3001", scheduled = true)
        signIn()
        // The share screen is created, resumed and destroyed at once, before its list requests are
        // answered.
        Robolectric.buildActivity(ShareScheduleActivity::class.java).setup().pause().stop().destroy()

        // Both lists' answers come in once the screen is gone
        Thread.sleep(1000)
        // The sleep gives those requests time to answer, and idle runs what they posted; with no
        // assertion, the test fails only if such a callback throws.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
