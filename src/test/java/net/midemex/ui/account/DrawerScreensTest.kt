/*
 * Checks screens reached from the main screen's drawer: the accredited network list, the three
 * waiting lists, and the update screen that main starts when the configured minimum version is
 * above the app's. Rides are created through dispatch before main opens, so the badge and lists
 * can count them on their first load.
 */
package net.midemex.ui.account

import android.content.Intent
import android.view.View
import android.widget.TextView
import net.midemex.AppTest
import net.midemex.R
import net.midemex.ui.main.MainActivity
import net.midemex.ui.network.NetworkActivity
import net.midemex.ui.updateScreen.UpdateScreenActivity
import net.midemex.ui.waitingAttest.WaitingAttestActivity
import net.midemex.ui.waitingAuthorization.WaitingAuthorization
import net.midemex.ui.waitingFinalization.WaitingFinalizationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** The drawer's lists named by the server's menu, and the screen of a too old app. */
class DrawerScreensTest : AppTest() {

    @Test
    fun seeTheAccreditedNetwork() {
        openMain("1004")
        main.pick(R.id.nav_accredited)

        val network = opened(main, NetworkActivity::class.java)
        val list = network.binding.listView
        // Four rows must appear; only the first one's text is checked.
        waitUntil { list.childCount == 4 }
        assertEquals("Shopping Estação", list.getChildAt(0).findViewById<TextView>(android.R.id.text1).text.toString())
    }

    @Test
    fun seeEachWaitingList() {
        onTheCompany()
        // Two rides for client 3001: the first is left waiting, and the second is taken through
        // accept, arrive, board and finish.
        newRide(client = "3001")
        val finished = newRide(client = "3001")
        dispatch.accept(finished, 77)
        dispatch.arrive(finished)
        dispatch.board(finished)
        dispatch.finish(finished)
        openMain()

        // The badge counts the rides the list shows
        val badge = main.activityMainBinding.navView.menu.findItem(R.id.nav_autorization).actionView!!.findViewById<TextView>(R.id.textBadge)
        // Two rides exist, but the badge must show 1.
        waitUntil { badge.text == "1" }

        main.pick(R.id.nav_autorization)
        val authorization = opened(main, WaitingAuthorization::class.java)
        waitUntil { authorization.binding.listRecyclerview.childCount == 1 }

        main.pick(R.id.nav_ateste)
        val attest = opened(main, WaitingAttestActivity::class.java)
        waitUntil { attest.binding.listRecyclerview.childCount == 1 }

        main.pick(R.id.nav_finalization)
        val finalization = opened(main, WaitingFinalizationActivity::class.java)
        // The finalization screen is judged by its status text becoming visible, not by a row
        // count.
        waitUntil { finalization.binding.textStatus.visibility == View.VISIBLE }
    }

    @Test
    fun updateScreenOnAnOldVersion() {
        config("versao_minima_app" to "9.00")
        // Built directly, with no signIn or openMain: the version check alone must send it on to
        // the update screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val update = opened(main, UpdateScreenActivity::class.java)
        update.binding.btnUpdate.performClick()
        val store = nextStarted(update)
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=net.midemex", store.dataString)
    }
}
