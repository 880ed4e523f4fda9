/*
 * Each test signs Ana in by e-mail through AppTest's helpers, pushes an event from the replacement
 * server's dispatch side, and waits on the main screen's state. login() builds MainActivity from
 * the intent that LoginActivity started. It then keeps running the services the app asked for
 * until the XMPP server sees the JID online. endSession destroys the ConnectXmpp service and waits
 * for that JID to go offline, so the next test starts without a session. Two tests drive MyXMPP
 * directly as account 1005, which the server only accepts after newAccount's anonymous login.
 */
package net.midemex.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import net.midemex.AppTest
import net.midemex.R
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.rating.RatingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import replacement.server.XmppServer

/**
 * The push channel: Ana logs in by e-mail, the device runs the ConnectXmpp service that the app
 * starts, and what the dispatch side does reaches the main screen over XMPP.
 */
class PushTest : AppTest() {

    /**
     * The full JID, resource included, that login() and endSession wait on at the XMPP server.
     */
    private val jid = "u1001@xmpp.example/8.50"
    private lateinit var mainController: ActivityController<MainActivity>
    /**
     * Null until runServices sees the first ConnectXmpp intent; later intents go to this same
     * instance through onStartCommand. endSession only destroys it if it was created.
     */
    private var xmpp: ServiceController<ConnectXmpp>? = null

    private fun login() {
        val login = login("ana.souza@exemplo.com.br", "senha123")
        mainController = Robolectric.buildActivity(MainActivity::class.java, nextStarted(login, MainActivity::class.java)).setup()
        main = mainController.get()
        // Robolectric starts no service by itself, so the wait has to run runServices. Without it,
        // ConnectXmpp would never connect and the JID would never come online.
        waitUntil(30) { runServices(); XmppServer.online(jid) }
    }

    /** The system starts the services the app asked for: one ConnectXmpp, a LocationService each time. */
    private fun runServices() {
        // Drains the queue of started services; nextStartedService gives null once it is empty,
        // which ends the loop. Each LocationService intent gets a new service.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            when (intent.component?.className) {
                ConnectXmpp::class.java.name -> (xmpp ?: Robolectric.buildService(ConnectXmpp::class.java, intent).create().also { xmpp = it })
                    .get().onStartCommand(intent, 0, 1)
                LocationService::class.java.name -> Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
            }
        }
    }

    /** The ride asked as the app asks it (registrarCorrida with its JID), followed by the main screen. */
    private fun followedRide(): Int = newRide(jid = jid).also { follow(it) }

    /**
     * The status numbers the tests wait on: 2 after accept, 3 after arrive, 4 after board.
     */
    private fun status() = main.solicitationService.rideInfo.cdStatus

    /** The client logging in as account 1005, the server's next one, once its first login has been refused. */
    private fun refusedLogin(): MyXMPP {
        // Domain, server and port come from the branch's parameters, so they must be loaded first.
        // The !! fails when the port parameter is absent.
        configLoaded()
        val config = app.configService
        return MyXMPP.getInstance().apply {
            init("u1005@xmpp.example", "1005", config.getConfigWithName("dominio_xmpp"), config.getConfigWithName("servidor_xmpp"),
                config.getConfigWithName("porta_xmpp")!!.toInt())
            connect()
            // Returns once the client has logged its first connection error, with the instance
            // still retrying.
            waitUntil { ShadowLog.getLogsForTag("MyXMPP").any { it.msg.startsWith("Connection error") } }
        }
    }

    /** A device's first anonymous login makes account 1005. */
    private fun newAccount() {
        // execute() runs the call on the test thread, so the account exists before this returns.
        val answer = RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().loginAnonimo(mapOf("cdUI" to "device-5"))).execute()
        assertTrue(answer.isSuccessful)
    }

    @After
    fun endSession() {
        // The session ends with the service, as when the user logs out
        xmpp?.destroy()
        // Waits for the server to see the session end, so the next test's login isn't met by a
        // leftover one.
        waitUntil { !XmppServer.online(jid) }
    }

    @Test
    fun afterLoginTheAppsJidReachesTheServer() {
        login()
        // The server's address for account 1001 must equal the whole JID, resource included, and
        // the app stores the same value.
        waitUntil { XmppServer.address("1001") == jid }
        assertEquals(jid, app.dataManager.jabberId)
    }

    @Test
    fun aCarsPositionPushedOverXmppMovesItsMarker() {
        login()
        // A lambda, so each check reads the presenter's marker list again.
        val car = { main.mMainPresenter.arrayMarkers.find { it.id == "449_77" } }
        waitUntil { car() != null }
        // The car's terminal reports its position until the screen has asked for the cars around it
        // with its JID and the marker's last move (2 s) has ended; the main looper's clock stays far
        // from the screen's next request for them (30 s)
        waitUntil {
            // Moves car 77 again on each try, until the marker has left -25.4301.
            dispatch.move(77, -25.4290, -49.2660)
            Thread.sleep(200)
            later(100)
            car()!!.marker.position.latitude != -25.4301
        }
        // Lets the 2 s move end, so the marker sits exactly on the pushed coordinates.
        later(2100)
        assertEquals(-25.4290, car()!!.marker.position.latitude, 1e-9)
        assertEquals(-49.2660, car()!!.marker.position.longitude, 1e-9)
    }

    @Test
    fun aRidesStatusesPushedOverXmppTakeTheMainScreenToTheRating() {
        login()
        val ride = followedRide()
        assertEquals("3", main.currentStep)

        // Each push waits for its status before the next, so the screen sees them in order.
        dispatch.accept(ride, 77)
        waitUntil { status() == 2 }
        dispatch.arrive(ride)
        waitUntil { status() == 3 }
        dispatch.board(ride)
        waitUntil { status() == 4 }
        dispatch.finish(ride)

        // nextStarted passes over other started screens until the rating one, whose idRide extra
        // must be this ride.
        assertEquals(ride, nextStarted(main, RatingActivity::class.java).getIntExtra("idRide", 0))
    }

    @Test
    fun aChatMessagePushedDuringTheRideReachesTheBubbleAndTheOpenChat() {
        login()
        val ride = followedRide()
        dispatch.accept(ride, 77)
        waitUntil { status() == 2 }

        // The first message shows the bubble and is appended to the service's chat list.
        dispatch.chat(ride, "Estou a caminho")
        val bubble = main.activityMainBinding.appBarMain.contentMain.buttonBubbleChat
        waitUntil { bubble.visibility == View.VISIBLE }
        assertEquals("Estou a caminho", main.solicitationService.arrayChat.last().dsMsg)

        main.activityMainBinding.appBarMain.contentMain.floatChat.performClick()
        // The chat screen covers the main screen, as on a device
        mainController.pause()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, nextStarted(main, ChatActivity::class.java)).setup().get()
        val list = chat.binding.listRecyclerview
        // The open chat starts with the one earlier message; the second push adds a row at index
        // 1.
        waitUntil { list.childCount == 1 }
        dispatch.chat(ride, "Cheguei ao portão")
        waitUntil { list.childCount == 2 }
        assertEquals("Cheguei ao portão", list.getChildAt(1).findViewById<TextView>(R.id.textMessage).text.toString())
    }

    @Test
    fun aScheduledRideSentNowByTheCentralIsFollowed() {
        login()
        val ride = newRide(scheduled = true, jid = jid)
        // A scheduled ride leaves the main screen at step 1. Once the central sends it now, the
        // screen follows it at step 3 with status 1.
        assertEquals("1", main.currentStep)

        dispatch.reprogram(ride)

        waitUntil { main.currentStep == "3" && status() == 1 }
    }

    @Test
    fun aCompanysAlertIsShownAndItsFinalizationListCountsTheRide() {
        // Done before login, so the sign-in reads client 3001 and the ride can be asked on it.
        onTheCompany()
        login()
        val ride = newRide(client = "3001", jid = jid)

        dispatch.company(ride, 38, "Finalização pendente", "Finalize a corrida $ride")

        val alert = dialog()
        assertEquals("Finalização pendente", alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The shown message has a period after the pushed text.
        assertEquals("Finalize a corrida $ride.", alert.message)
        alert.press()
        val badge = main.activityMainBinding.navView.menu.findItem(R.id.nav_finalization).actionView!!.findViewById<TextView>(R.id.textBadge)
        // waitFor also runs the looper's clock, so delayed updates to the badge get to run.
        waitFor { badge.text == "1" }
    }

    @Test
    fun aPositionRequestIsAnsweredWithTheDevicesLocation() {
        // Granted before login, so the LocationService started for the request can read the
        // simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        login()
        val ride = followedRide()
        dispatch.accept(ride, 77)
        waitUntil { status() == 2 }
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -25.4311; longitude = -49.2705; accuracy = 8f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)

        dispatch.locate(ride)

        // The location request makes the app start a LocationService, which only runs through
        // runServices. The position reaches the server with six decimals per coordinate.
        waitUntil { runServices(); dispatch.describe(ride)["passengerPosition"] != null }
        assertEquals("-25.431100,-49.270500", dispatch.describe(ride)["passengerPosition"])
    }

    @Test
    fun aRefusedLoginIsTriedAgainUntilTheServerLetsItIn() {
        val xmpp = refusedLogin()
        newAccount()
        // Refused first, then let in by the client's own retries once the account exists, within
        // 15 s.
        waitUntil(15) { XmppServer.online("u1005@xmpp.example/8.50") }
        xmpp.disconnect()
        waitUntil { !XmppServer.online("u1005@xmpp.example/8.50") }
    }

    @Test
    fun aDisconnectStopsTheRetries() {
        refusedLogin().disconnect()
        newAccount()
        // The next retry was due 3 s after the refusal
        Thread.sleep(5000)
        // Five seconds after the disconnect the client is still offline, so no retry ran after it.
        assertFalse(XmppServer.online("u1005@xmpp.example/8.50"))
    }

    @Test
    fun aChatPushWithoutItsTimeIsLeftOut() {
        openMain()
        // A chat push (status 17) with no time element, sent as the app's own broadcast.
        app.sendBroadcast(Intent("net.midemex.update.location").putExtra("body", "<push><status>17</status><id>1</id><c0>José</c0><c1>Oi</c1></push>")
            .setPackage(app.packageName))
        // Gives the receiver time to run before checking that nothing was added to the chat list.
        later(100)
        assertTrue(main.solicitationService.arrayChat.isEmpty())
    }
}
