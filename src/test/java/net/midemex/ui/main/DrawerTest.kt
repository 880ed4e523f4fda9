/*
 * Checks the main screen's navigation drawer: which of the server's items it shows and their
 * badges, the screen and number each item and header block starts with, the items that act by
 * themselves (dial, mail, share, terms, invoice data), and the guest menu left after logging out.
 * Every test calls open first and then reads main's navigation view.
 */
package net.midemex.ui.main

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import net.midemex.R
import net.midemex.ui.authorization.AuthorizationActivity
import net.midemex.ui.companyProfile.CompanyProfileActivity
import net.midemex.ui.completed.CompletedActivity
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.ui.fastBoarding.FastBoardingActivity
import net.midemex.ui.favorites.FavoritesActivity
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.messages.MessagesActivity
import net.midemex.ui.network.NetworkActivity
import net.midemex.ui.perfil.PerfilActivity
import net.midemex.ui.running.RunningActivity
import net.midemex.ui.scheduled.ScheduledActivity
import net.midemex.ui.waitingAttest.WaitingAttestActivity
import net.midemex.ui.waitingAuthorization.WaitingAuthorization
import net.midemex.ui.waitingFinalization.WaitingFinalizationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DrawerTest : MainScreenTest() {

    /**
     * A getter, so each use reads the menu as it is then, for instance after logging out has
     * removed the exit item.
     */
    private val menu get() = main.activityMainBinding.navView.menu

    /**
     * Takes the intent wrapped in the chooser that main started; the !! fails the test when there
     * is none.
     */
    private fun chooser(): Intent = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test fun showsTheServersItemsWithTheirBadges() {
        // The ride is made before open, so the badge can count it from the first load.
        newRide()
        open()
        // Its badge counts the ride under way
        val badge = { menu.findItem(R.id.nav_rides).actionView!!.findViewById<TextView>(R.id.textBadge) }
        waitFor { badge().visibility == View.VISIBLE }
        assertEquals("1", badge().text.toString())
        assertTrue(menu.findItem(R.id.nav_completed).isVisible && menu.findItem(R.id.nav_favorite).isVisible)
        // Not in the server's list for a user without a company profile, nor offered by the branch
        assertFalse(menu.findItem(R.id.nav_autorization).isVisible || menu.findItem(R.id.nav_fast_boarding).isVisible)
        assertEquals("Central Cooperaço", menu.findItem(R.id.nav_central_phone).title.toString())
    }

    @Test fun eachItemOpensItsScreen() {
        open()
        // Pairs each item with the screen it must start and the number passed to nextStarted with
        // it. The network and the three waiting lists use -1, and nav_authorization and
        // nav_autorization are separate items.
        val screens = listOf(
            R.id.nav_rides to (RunningActivity::class.java to 12), R.id.nav_schedule to (ScheduledActivity::class.java to 14),
            R.id.nav_completed to (CompletedActivity::class.java to 12), R.id.nav_company_profile to (CompanyProfileActivity::class.java to 60),
            R.id.nav_fast_boarding to (FastBoardingActivity::class.java to 47), R.id.nav_payments to (CreditCardActivity::class.java to 2),
            R.id.nav_favorite to (FavoritesActivity::class.java to 4), R.id.nav_accredited to (NetworkActivity::class.java to -1),
            R.id.nav_messages to (MessagesActivity::class.java to 43), R.id.nav_authorization to (AuthorizationActivity::class.java to 2),
            R.id.nav_autorization to (WaitingAuthorization::class.java to -1), R.id.nav_ateste to (WaitingAttestActivity::class.java to -1),
            R.id.nav_finalization to (WaitingFinalizationActivity::class.java to -1))
        for ((item, screen) in screens) {
            // All items are picked in turn on the same main, and each is checked against the next
            // start.
            main.pick(item)
            nextStarted(main, screen.first, screen.second)
        }
        val header = main.activityMainBinding.navView.getHeaderView(0)
        header.findViewById<LinearLayout>(R.id.bloc_info_perfil).performClick()
        nextStarted(main, PerfilActivity::class.java, 24)
        header.findViewById<LinearLayout>(R.id.bloc_auth).performClick()
        nextStarted(main, AuthorizationActivity::class.java, 2)
    }

    @Test fun itsOwnActions() {
        onTheCompany()
        open()
        main.pick(R.id.nav_central_phone)
        assertEquals("tel: 4133330000", nextStarted(main).also { assertEquals(Intent.ACTION_DIAL, it.action) }.dataString)
        main.pick(R.id.nav_suggestion)
        val mail = chooser()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The address is percent-encoded in the mailto link, with a cc to the suggestions address
        // at its end; the whole link is the failure message.
        assertTrue(mail.dataString!!, mail.dataString!!.startsWith("mailto:support%40mail.example?subject=") && mail.dataString!!.endsWith("&cc=sugestoes@cooperaco.example"))
        main.pick(R.id.nav_share)
        assertEquals("https://cooperaco.example/app Peça seu táxi pelo app da Cooperaço:", chooser().getStringExtra(Intent.EXTRA_TEXT))
        main.pick(R.id.nav_terms)
        assertEquals("https://portal.cooperaco.example/termos", nextStarted(main).dataString)
        // The company's invoice data for its invoiced payment
        choosePayment("Faturado (empresa)")
        main.pick(R.id.nav_invoice_info)
        assertTrue(dialog().message.contains("CNPJ 12.345.678/0001-90"))
        dialog().press()
    }

    @Test fun logOutLeavesTheGuestMenu() {
        open()
        main.pick(R.id.nav_exit)
        // Logging out clears the logged-in flag, removes the exit item and hides the header's
        // profile block.
        assertFalse(app.dataManager.loggedInMode!!)
        assertNull(menu.findItem(R.id.nav_exit))
        assertEquals(View.GONE, main.activityMainBinding.navView.getHeaderView(0).findViewById<LinearLayout>(R.id.bloc_info_perfil).visibility)
        main.pick(R.id.nav_login)
        // (the authorizations that main offered Ana before are passed over)
        nextStarted(main, LoginActivity::class.java, 2)
    }
}
