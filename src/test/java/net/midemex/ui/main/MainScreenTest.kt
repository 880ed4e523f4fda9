package net.midemex.ui.main

import android.content.Intent
import android.os.Looper
import net.midemex.AppTest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import replacement.server.ReplacementServer
import java.time.Duration

/** The main screen's tests: Ana signed in, the screen started with its centre reverse geocoded. */
abstract class MainScreenTest : AppTest() {

    lateinit var main: MainActivity
    val content get() = main.activityMainBinding.appBarMain.contentMain
    val map get() = main.mapHelper.mMap
    val dispatch get() = ReplacementServer.dispatch()

    fun open(account: String = "1001", before: () -> Unit = {}): MainActivity {
        signIn(account)
        before()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.mapHelper.isMapInitialized() && !main.mapHelper.initAddressModel.completeAddress.isNullOrEmpty() }
        return main
    }

    /** Lets the main looper's clock run, for what the screen posts with a delay. */
    fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The screen the main screen started last, by class. */
    fun started(): String? = shadowOf(main).nextStartedActivity?.let { it.component?.className ?: it.action }

    /** What an address screen answers (request 4, result 5). */
    fun address(type: String, street: String, lat: Double, lng: Double) = Intent()
        .putExtra("type", type).putExtra("completeAddress", "$street, 100 - Centro").putExtra("place", street)
        .putExtra("number", "100").putExtra("latitude", lat).putExtra("longitude", lng).putExtra("source", "M")
}
