package net.midemex.ui.main

import android.content.Intent
import net.midemex.AppTest
import net.midemex.ui.addressNew.AddressNew
import org.robolectric.Shadows.shadowOf

/** The main screen's tests: a signed-in account, the screen started with its centre reverse geocoded. */
abstract class MainScreenTest : AppTest() {

    /**
     * Read through main, so it is the map of the activity opened last; use it only after open().
     */
    val map get() = main.mapHelper.mMap

    /** [account] signed in, the branch's [parameters] changed, the screen up with the address of its centre. */
    fun open(account: String = "1001", vararg parameters: Pair<String, String>): MainActivity {
        openMain(account, *parameters)
        // The tests start with the origin already set from the reverse geocoded centre, and
        // toDestination builds on it.
        waitFor { main.mapHelper.initAddressModel.isSet }
        return main
    }

    /** Step 2 from the geocoded centre, then a destination from the address screen, its categories loaded. */
    fun toDestination() {
        content.btnMainNext.performClick()
        content.cardDestination.performClick()
        // The result goes to main only after AddressNew was seen started under request 4, as the
        // system would order it.
        shadowOf(main).receiveResult(nextStarted(main, AddressNew::class.java, 4), 5, Intent().putExtra("type", "destiny")
            .putExtra("completeAddress", "Avenida Sete de Setembro, 2775 - Centro").putExtra("place", "Avenida Sete de Setembro")
            .putExtra("number", "2775").putExtra("source", "M").putExtra("latitude", -25.4400).putExtra("longitude", -49.2800))
        // An estimate of "0,00" means the price has not arrived yet, so the wait holds until a
        // real one does.
        waitFor { main.mMainPresenter.recyclerIsSet && app.attendanceService.categorySelected?.VlEstimado?.let { it != "0,00" } == true }
    }
}
