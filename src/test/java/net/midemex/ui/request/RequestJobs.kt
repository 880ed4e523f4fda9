package net.midemex.ui.request

import android.app.Activity
import android.os.Looper
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import net.midemex.AppTest
import net.midemex.ui.payment.PaymentActivity
import net.midemex.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import replacement.server.ReplacementServer
import java.time.Duration

/**
 * The ride request's jobs run from the main screen: each screen main opens is built from the intent
 * main sent, and its result goes back to main as the system would hand it.
 */
abstract class RequestJobs : AppTest() {

    lateinit var main: MainActivity
    private lateinit var started: IntentForResult

    val content get() = main.activityMainBinding.appBarMain.contentMain

    /** Account 1001 signed in ([signedIn] then runs), the branch's [parameters] changed, and the main screen up with its map. */
    fun startMain(vararg parameters: Pair<String, String>, signedIn: () -> Unit = {}) {
        signIn()
        signedIn()
        if (parameters.isNotEmpty()) {
            parameters.forEach { ReplacementServer.parameter(it.first, it.second) }
            app.configService.reInit()
            configLoaded()
        }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil(20) { main.mapHelper.isMapInitialized() }
    }

    /** The origin where the map stops (Rua XV de Novembro), then step 2 with the first category chosen. */
    fun toStepTwo() {
        dragMapTo(-25.4305, -49.2702)
        waitUntil { main.mapHelper.initAddressModel.isSet }
        content.btnMainNext.performClick()
        waitUntil { main.currentStep == "2" && app.attendanceService.categorySelected != null }
    }

    /** The user drags the map there: a gesture lets the address found replace the one shown (the stand-in map moves as for the app). */
    fun dragMapTo(lat: Double, lng: Double) {
        main.mapHelper.updateAddress = true
        main.mapHelper.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 16.5f))
    }

    /** The payment method [name] chosen on the payment screen. */
    fun choosePayment(name: String) {
        content.btnPayment.performClick()
        val screen = opened(PaymentActivity::class.java, 10)
        waitUntil { screen.binding.listItems.adapter != null }
        val methods = screen.binding.listItems.adapter
        screen.binding.listItems.clickRow((0 until methods.count).first { methods.getItem(it) == name })
        returned(screen)
    }

    /** The screen main started for [requestCode], running (screens main opened before it are passed over). */
    fun <T : Activity> opened(screen: Class<T>, requestCode: Int): T {
        waitUntil {
            val next = shadowOf(main).nextStartedActivityForResult
            if (next != null) started = next
            next?.intent?.component?.className == screen.name
        }
        assertEquals(requestCode, started.requestCode)
        return Robolectric.buildActivity(screen, started.intent).setup().get()
    }

    /** The finished [screen]'s result, handed to main. */
    fun returned(screen: Activity) {
        waitUntil { screen.isFinishing }
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A drawer item picked (main acts on it once the drawer has begun to close). */
    fun drawer(itemId: Int) {
        main.onNavigationItemSelected(main.activityMainBinding.navView.menu.findItem(itemId))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    fun RecyclerView.clickRow(position: Int) {
        measure(0, 0)
        layout(0, 0, 1080, 1920)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    fun ListView.clickRow(position: Int) {
        measure(0, 0)
        layout(0, 0, 1080, 1920)
        performItemClick(getChildAt(position), position, 0)
    }
}
