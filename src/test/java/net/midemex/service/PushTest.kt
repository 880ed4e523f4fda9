package net.midemex.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import net.midemex.AppTest
import net.midemex.R
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.rating.RatingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import replacement.server.ReplacementServer
import replacement.server.XmppServer
import java.time.Duration

/**
 * The push channel: Ana logs in by e-mail, the device runs the ConnectXmpp service that the app
 * starts, and what the dispatch side does reaches the main screen over XMPP.
 */
class PushTest : AppTest() {

    private val jid = "u1001@xmpp.example/8.50"
    private val dispatch get() = ReplacementServer.dispatch()
    private lateinit var main: MainActivity
    private lateinit var mainController: ActivityController<MainActivity>
    private var xmpp: ServiceController<ConnectXmpp>? = null

    private fun login() {
        configLoaded()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.binding.edtLoginEmail.setText("ana.souza@exemplo.com.br")
        login.binding.edtLoginPassword.setText("senha123")
        login.binding.btnLogin.performClick()
        var next: Intent? = null
        waitUntil { next = shadowOf(login).nextStartedActivity; next != null }
        mainController = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        main = mainController.get()
        waitUntil(30) { runServices(); XmppServer.online(jid) }
    }

    /** The system starts the services the app asked for: one ConnectXmpp, a LocationService each time. */
    private fun runServices() {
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
    private fun followedRide(): Int {
        val data = mapOf(
            "cdPessoaUsuario" to "1001", "cdPessoaCliente" to "", "cdFormaPagamento" to "1", "dsJIDUsuario" to jid,
            "nrLatitudeOrigem" to "-25.4301", "nrLongitudeOrigem" to "-49.2700",
            "dsLogradouroOrigem" to "Rua XV de Novembro", "dsNumeroOrigem" to "100", "dsBairroOrigem" to "Centro",
            "nrLatitudeDestino" to "-25.4400", "nrLongitudeDestino" to "-49.2800", "dsLogradouroDestino" to "Avenida Sete de Setembro",
            "stVerificadoDuplicidade" to "1"
        )
        val answer = RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().registrarCorrida(data)).execute().body()!!
        val ride = answer.body.registrarCorridaResponse.registrarCorridaResult.id.toInt()
        main.followRide(ride.toString())
        waitUntil { main.solicitationService.rideInfo.cdStatus == 1 }
        return ride
    }

    private fun status() = main.solicitationService.rideInfo.cdStatus

    /** The intent of the [screen] the main screen started (the others it started are passed over). */
    private fun started(screen: Class<*>): Intent {
        var intent: Intent? = null
        waitUntil {
            intent = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
            intent != null
        }
        return intent!!
    }

    /** Lets the main looper's clock run, for the marker's animation. */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @After
    fun endSession() {
        // The session ends with the service, as when the user logs out
        xmpp?.destroy()
        waitUntil { !XmppServer.online(jid) }
    }

    @Test
    fun afterLoginTheAppsJidReachesTheServer() {
        login()
        waitUntil { XmppServer.address("1001") == jid }
        assertEquals(jid, app.dataManager.jabberId)
    }

    @Test
    fun aCarsPositionPushedOverXmppMovesItsMarker() {
        login()
        val car = { main.mMainPresenter.arrayMarkers.find { it.id == "449_77" } }
        waitUntil { car() != null }
        // The car's terminal reports its position until the screen has asked for the cars around it
        // with its JID and the marker's last move (2 s) has ended; the main looper's clock stays far
        // from the screen's next request for them (30 s)
        waitUntil {
            dispatch.move(77, -25.4290, -49.2660)
            Thread.sleep(200)
            later(100)
            car()!!.marker.position.latitude != -25.4301
        }
        later(2100)
        assertEquals(-25.4290, car()!!.marker.position.latitude, 1e-9)
        assertEquals(-49.2660, car()!!.marker.position.longitude, 1e-9)
    }

    @Test
    fun aRidesStatusesPushedOverXmppTakeTheMainScreenToTheRating() {
        login()
        val ride = followedRide()
        assertEquals("3", main.currentStep)

        dispatch.accept(ride, 77)
        waitUntil { status() == 2 }
        dispatch.arrive(ride)
        waitUntil { status() == 3 }
        dispatch.board(ride)
        waitUntil { status() == 4 }
        dispatch.finish(ride)

        assertEquals(ride, started(RatingActivity::class.java).getIntExtra("idRide", 0))
    }

    @Test
    fun aChatMessagePushedDuringTheRideReachesTheBubbleAndTheOpenChat() {
        login()
        val ride = followedRide()
        dispatch.accept(ride, 77)
        waitUntil { status() == 2 }

        dispatch.chat(ride, "Estou a caminho")
        val bubble = main.activityMainBinding.appBarMain.contentMain.buttonBubbleChat
        waitUntil { bubble.visibility == View.VISIBLE }
        assertEquals("Estou a caminho", main.solicitationService.arrayChat.last().dsMsg)

        main.activityMainBinding.appBarMain.contentMain.floatChat.performClick()
        // The chat screen covers the main screen, as on a device
        mainController.pause()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, started(ChatActivity::class.java)).setup().get()
        val list = chat.binding.listRecyclerview
        waitUntil { list.childCount == 1 }
        dispatch.chat(ride, "Cheguei ao portão")
        waitUntil { list.childCount == 2 }
        assertEquals("Cheguei ao portão", list.getChildAt(1).findViewById<TextView>(R.id.textMessage).text.toString())
    }

    @Test
    fun aPositionRequestIsAnsweredWithTheDevicesLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        login()
        val ride = followedRide()
        dispatch.accept(ride, 77)
        waitUntil { status() == 2 }
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -25.4311; longitude = -49.2705; accuracy = 8f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)

        dispatch.locate(ride)

        waitUntil { runServices(); dispatch.describe(ride)["passengerPosition"] != null }
        assertEquals("-25.431100,-49.270500", dispatch.describe(ride)["passengerPosition"])
    }
}
