package net.midemex.ui.ride

import android.app.Activity
import android.content.Intent
import android.os.Looper
import net.midemex.AppTest
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import replacement.server.ReplacementServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The ride screens' tests: Ana signed in, her rides made at the replacement server, the main screen open. */
abstract class RideTest : AppTest() {

    val dispatch get() = ReplacementServer.dispatch()

    /** A ride asked at the server as the app asks it (registrarCorrida); scheduled ones for tomorrow. */
    fun newRide(user: String = "1001", client: String = "", scheduled: Boolean = false): Int {
        val data = mutableMapOf(
            "cdPessoaUsuario" to user, "cdPessoaCliente" to client, "cdFormaPagamento" to "1",
            "nrLatitudeOrigem" to "-25.4301", "nrLongitudeOrigem" to "-49.2700",
            "dsLogradouroOrigem" to "Rua XV de Novembro", "dsNumeroOrigem" to "100", "dsBairroOrigem" to "Centro",
            "nrLatitudeDestino" to "-25.4400", "nrLongitudeDestino" to "-49.2800", "dsLogradouroDestino" to "Avenida Sete de Setembro",
            "stVerificadoDuplicidade" to "1"
        )
        if (scheduled) {
            data["stAgendamento"] = "1"
            data["dtAgenda"] = SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(Date(System.currentTimeMillis() + 86400000L))
            data["hrAgenda"] = "10:00"
        }
        val answer = RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().registrarCorrida(data)).execute().body()!!
        return answer.body.registrarCorridaResponse.registrarCorridaResult.id.toInt()
    }

    /** Puts [user]'s rides on the company's authorization, as the authorizations screen does. */
    fun onCompanyProfile(user: String = "1001") {
        val data = mapOf("cdPessoaUsuario" to user, "cdPessoaCliente" to "3001", "cdPessoaAutorizado" to "4001")
        RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().alteraAutorizacao(data)).execute()
    }

    /** The main screen of the signed-in user, started. */
    fun main(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.activityMainBinding.root.isShown }
        return main
    }

    /** The main screen following [ride], with its status read. */
    fun following(ride: Int): MainActivity {
        val main = main()
        main.followRide(ride.toString())
        waitUntil { main.currentStep == "3" && main.solicitationService.rideInfo.dsStatus != null }
        return main
    }

    /** What [from] asked to start for [screen], once the clicks posted on the main looper have run. */
    fun <T : Activity> started(from: Activity, screen: Class<T>): Intent {
        shadowOf(Looper.getMainLooper()).idle()
        var intent = shadowOf(from).nextStartedActivity
        // Skips what the screen started before (the main screen may have opened the authorizations)
        while (intent != null && intent.component?.className != screen.name) intent = shadowOf(from).nextStartedActivity
        return checkNotNull(intent) { "${screen.simpleName} was not started" }
    }

    /** Starts, as the system would, the screen that [from] asked for. */
    fun <T : Activity> opened(from: Activity, screen: Class<T>): T =
        Robolectric.buildActivity(screen, started(from, screen)).setup().get()

    /** Hands a finished screen's result to the screen that asked for it. */
    fun returned(from: Activity, to: Activity) {
        waitUntil { from.isFinishing }
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    }

    /** Lets the main looper's clock run, for what the screens post with a delay. */
    fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
