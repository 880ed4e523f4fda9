/*
 * Covers the ways an origin or destination reaches the main screen: text search, search while
 * typing, dragging the map, favourites, points of interest, completing a missing street number,
 * and the more-results screen surviving recreation and process restore. Each test opens a screen
 * from main, plays the user's input, hands the result back, and then waits on main's address
 * models, because those update asynchronously.
 */
package net.midemex.ui.request

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import net.midemex.R
import net.midemex.fragments.MoreResultsFragment
import net.midemex.ui.address.AddressActivity
import net.midemex.fragments.SelectPoiAddressFragment
import net.midemex.fragments.SelectPoiTypeFragment
import net.midemex.ui.addressEdit.AddressEditActivity
import net.midemex.ui.addressNew.AddressNew
import net.midemex.ui.favorites.FavoritesActivity
import net.midemex.ui.moreResults.MoreResultsActivity
import net.midemex.ui.pointInterest.PointInterestFlowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AddressJobsTest : RequestJobs() {

    /**
     * Types the text, searches, waits for at least one hit and picks the first one, then hands the
     * result back to main. By default it works on the address screen that main's last action
     * opened.
     */
    private fun searchAndPick(text: String, screen: AddressNew = opened(main, AddressNew::class.java, 4)) {
        screen.binding.editSearch.setText(text)
        screen.binding.btnSearch.performClick()
        waitUntil { screen.binding.listAddress.adapter!!.itemCount > 0 }
        screen.binding.listAddress.clickRow(0)
        returned(screen, main)
    }

    @Test
    fun originAndDestinationBySearch() {
        openMain()
        content.addressCardView.performClick()
        val origin = opened(main, AddressNew::class.java, 4)
        // An empty search only shows a toast and leaves the screen open. That is why the same
        // screen can be reused for the real search.
        origin.binding.btnSearch.performClick()
        assertEquals(main.getString(R.string.type_address_to_search), ShadowToast.getTextOfLatestToast())
        searchAndPick("Comendador", origin)
        // The origin's place changes only once main has applied the picked result, so a direct
        // assertion here could run too early.
        waitUntil { main.mapHelper.initAddressModel.place?.contains("Comendador") == true }

        content.btnMainNext.performClick()
        content.cardDestination.performClick()
        searchAndPick("Shopping Estação")
        waitUntil { main.mapHelper.destinationAddressModel.completeAddress?.contains("Shopping Estação") == true }
        // Picking a destination puts main on step 2 with the destination model set.
        assertEquals("2", main.currentStep)
        assertTrue(main.mapHelper.destinationAddressModel.isSet)
    }

    // The search as the user types lists the repository's places
    @Test
    fun originPickedFromTheTypedSearch() {
        signIn()
        val intent = Intent(app, AddressActivity::class.java).putExtra("type", "init")
        val screen = Robolectric.buildActivity(AddressActivity::class.java, intent).setup().get()
        // Passing submit as false means only the search-as-you-type path runs.
        screen.binding.searchView.setQuery("Comendador", false)
        waitFor { screen.listAdapter.itemCount > 0 }
        screen.binding.recyclerViewAddress.clickRow(0)
        waitUntil { screen.isFinishing }
        // The screen finishes with result code 5 and writes the picked place into the app-level
        // origin model.
        assertEquals(5, shadowOf(screen).resultCode)
        assertTrue(app.initAddressModel.place!!.contains("Comendador"))
    }

    @Test
    fun originAndDestinationOnTheMap() {
        openMain()
        toStepTwo()
        // toStepTwo dragged the map to -25.4305, -49.2702, and the address found for that point is
        // expected to be Rua XV de Novembro.
        assertEquals("Rua XV de Novembro", main.mapHelper.initAddressModel.place)
        content.cardDestination.performClick()
        val screen = opened(main, AddressNew::class.java, 4)
        // The map button returns no address. Instead it switches main to the mapDestination step.
        screen.binding.btnMap.performClick()
        returned(screen, main)
        assertEquals("mapDestination", main.currentStep)

        // dragMapTo marks the move as the user's own, so the address found for -25.4185, -49.2700
        // replaces the destination shown.
        dragMapTo(-25.4185, -49.2700)
        waitUntil { main.mapHelper.destinationAddressModel.place == "Avenida Cândido de Abreu" }
        content.btnSetDestination.performClick()
        // Running the main looper until idle lets the posted step change finish before the step is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2", main.currentStep)
        assertTrue(main.mapHelper.destinationAddressModel.isSet)
    }

    @Test
    fun originFromFavourites() {
        openMain()
        main.pick(R.id.nav_favorite)
        val screen = opened(main, FavoritesActivity::class.java, 4)
        waitUntil { screen.binding.listItems.adapter != null }
        screen.binding.listItems.clickRow(0)
        returned(screen, main)
        // The source "F" marks an address taken from favourites. Waiting for it ensures the result
        // has been applied.
        waitUntil { main.mapHelper.initAddressModel.source == "F" }
        assertEquals("Rua Comendador Araújo, 143", main.mapHelper.initAddressModel.completeAddress)
    }

    @Test
    fun destinationFromPointsOfInterest() {
        openMain()
        toStepTwo()
        content.cardDestination.performClick()
        val search = opened(main, AddressNew::class.java, 4)
        search.binding.btnPointInterest.performClick()
        returned(search, main)

        val flow = opened(main, PointInterestFlowActivity::class.java, 64)
        // At first the flow holds only the type list. After a type is tapped, the address list is
        // added as the last fragment.
        val types = flow.supportFragmentManager.fragments.single() as SelectPoiTypeFragment
        waitUntil { types.binding.listRecyclerview.adapter != null }
        types.binding.listRecyclerview.clickRow(0)
        shadowOf(Looper.getMainLooper()).idle()
        val addresses = flow.supportFragmentManager.fragments.last() as SelectPoiAddressFragment
        waitUntil { addresses.binding.listRecyclerview.adapter!!.itemCount > 0 }
        addresses.binding.listRecyclerview.clickRow(0)
        // The expected text is read from the picked row itself, so the assertion does not depend
        // on which places the repository returns.
        val picked = addresses.binding.listRecyclerview.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.textAddress).text
        returned(flow, main)
        assertEquals(picked, main.mapHelper.destinationAddressModel.completeAddress)
        assertTrue(main.mapHelper.destinationAddressModel.isSet)
    }

    @Test
    fun missingStreetNumberIsCompleted() {
        // With numero_obrigatorio_origem on, a request is refused while the origin has no number.
        openMain("1001", "numero_obrigatorio_origem" to "true")
        content.addressCardView.performClick()
        searchAndPick("Comendador")
        waitUntil { main.mapHelper.initAddressModel.place?.contains("Comendador") == true }

        content.btnRequest.performClick()
        assertEquals(main.getString(R.string.number_required), ShadowToast.getTextOfLatestToast())
        // Along with the toast, the edit screen opens for the origin. The number entered there is
        // written back to main's origin model.
        val edit = opened(main, AddressEditActivity::class.java, 4)
        edit.binding.txtNumber.setText("143")
        edit.binding.positiveButton.performClick()
        returned(edit, main)
        waitUntil { main.mapHelper.initAddressModel.number == "143" }
    }

    @Test
    fun morePlacesWhenTheScreenTurnsOrIsRestored() {
        signIn()
        val intent = Intent(app, MoreResultsActivity::class.java).putExtra("searchText", "Comendador").putExtra("type", "destiny")
        // This local helper finds the single MoreResultsFragment's list and waits until it has
        // rows.
        fun MoreResultsActivity.places() = (supportFragmentManager.fragments.single() as MoreResultsFragment).binding.listNear
            .also { list -> waitUntil { (list.adapter?.itemCount ?: 0) > 0 } }
        val screen = Robolectric.buildActivity(MoreResultsActivity::class.java, intent).setup()
        screen.get().places()

        // As after the app's process ended
        val saved = Bundle().also { screen.saveInstanceState(it) }
        Robolectric.buildActivity(MoreResultsActivity::class.java, intent).setup(saved).get().places()

        // recreate stands for a configuration change such as rotation. The recreated list must
        // still accept a pick, which finishes the screen with result code 37.
        screen.recreate()
        screen.get().places().clickRow(0)
        waitUntil { screen.get().isFinishing }
        assertEquals(37, shadowOf(screen.get()).resultCode)
    }
}
