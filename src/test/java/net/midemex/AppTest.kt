package net.midemex

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.service.UserService
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.payment.PaymentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import replacement.server.ReplacementServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Base of the app's tests: the real MvpApp against the replacement server, with the host's start-up done. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() = Host.startServers()
    }

    val app: MvpApp get() = RuntimeEnvironment.getApplication() as MvpApp

    /** The dispatch side (drivers, central, mailboxes) of the replacement server; taken again after each reset. */
    val dispatch get() = ReplacementServer.dispatch()

    /** The main screen, once [openMain] has opened it. */
    lateinit var main: MainActivity
    val content get() = main.activityMainBinding.appBarMain.contentMain

    /**
     * Each test gets a new app, so the libraries' start-up is done again before every test.
     */
    @Before
    fun libraries() = Host.startLibraries(app)

    @After
    fun resetServer() {
        // The reset comes first, so a crash being thrown doesn't leave the server's state to the
        // next test.
        ReplacementServer.reset()
        // The crash is cleared before it is thrown, so it fails this test only and not every test
        // after it.
        Host.crash?.let { Host.crash = null; throw it }
    }

    /** Runs the main looper (where Retrofit answers arrive) until [condition] holds. */
    fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // Runs only what is already due on the main looper; the looper's clock doesn't move
            // here.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $seconds s")
            // Leaves the network threads time to answer before the next pass.
            Thread.sleep(20)
        }
    }

    /** Like waitUntil, with the looper's clock running too (camera moves and posts take time). */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) = waitUntil(seconds) { later(50); condition() }

    /** Lets the main looper's clock run, for what the screens post with a delay. */
    fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits for the branch's parameters that MvpApp starts loading. */
    fun configLoaded() = waitUntil { app.configService.isReady }

    /** Sets parameters of the branch and has the app load them again, as at its next start. */
    fun config(vararg parameters: Pair<String, String>) {
        // The start-up load must end first, or the reload would overlap it and isReady could hold
        // for the old parameters.
        configLoaded()
        parameters.forEach { ReplacementServer.parameter(it.first, it.second) }
        app.configService.reInit()
        configLoaded()
    }

    /** A signed-in device: the profile of the server's account [id] stored by the app's own UserService. */
    fun signIn(id: String = "1001") {
        configLoaded()
        // A bare activity is enough as the context that setLoginData asks for.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: ReturnModel? = null
        UserService(app.dataManager, app.configService).setLoginData(activity, id, "comum") { result = it }
        waitUntil { result != null }
        // A refused login fails the test with the server's own message.
        check(result!!.success) { result!!.message }
        // Marked logged in only after the profile is stored, so a screen opened next finds both.
        app.dataManager.setLoggedIn()
    }

    /** The e-mail login screen with [email] and [password] sent. */
    fun login(email: String, password: String): LoginActivity {
        configLoaded()
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
            binding.edtLoginEmail.setText(email)
            binding.edtLoginPassword.setText(password)
            binding.btnLogin.performClick()
        }
    }

    /** Ana's rides go on her company's authorization (client 3001), as once she has chosen it; her next sign-in reads it. */
    fun onTheCompany() {
        val data = mapOf("cdPessoaUsuario" to "1001", "cdPessoaCliente" to "3001", "cdPessoaAutorizado" to "4001")
        RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().alteraAutorizacao(data)).execute()
    }

    /** A ride asked at the server as the app asks it (registrarCorrida); scheduled ones for tomorrow. */
    fun newRide(user: String = "1001", client: String = "", scheduled: Boolean = false, jid: String = ""): Int {
        val data = mutableMapOf(
            "cdPessoaUsuario" to user, "cdPessoaCliente" to client, "cdFormaPagamento" to "1", "dsJIDUsuario" to jid,
            "nrLatitudeOrigem" to "-25.4301", "nrLongitudeOrigem" to "-49.2700",
            "dsLogradouroOrigem" to "Rua XV de Novembro", "dsNumeroOrigem" to "100", "dsBairroOrigem" to "Centro",
            "nrLatitudeDestino" to "-25.4400", "nrLongitudeDestino" to "-49.2800", "dsLogradouroDestino" to "Avenida Sete de Setembro",
            "stVerificadoDuplicidade" to "1"
        )
        if (scheduled) {
            data["stAgendamento"] = "1"
            // Tomorrow is now plus 86,400,000 ms (24 h), formatted in the default time zone;
            // Locale.ROOT keeps the digits plain in any default locale.
            data["dtAgenda"] = SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(Date(System.currentTimeMillis() + 86400000L))
            data["hrAgenda"] = "10:00"
        }
        // A missing body ends the test here with a NullPointerException.
        val answer = RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().registrarCorrida(data)).execute().body()!!
        return answer.body.registrarCorridaResponse.registrarCorridaResult.id.toInt()
    }

    /** The main screen of [account] signed in, with the branch's [parameters], once its map is ready. */
    fun openMain(account: String = "1001", vararg parameters: Pair<String, String>): MainActivity {
        signIn(account)
        // Without parameters the branch's defaults stay and no reload is done.
        if (parameters.isNotEmpty()) config(*parameters)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The map gets a longer wait (20 s) than the default 10 s.
        waitUntil(20) { main.mapHelper.isMapInitialized() }
        return main
    }

    /** The main screen follows [ride] (as from the ride lists) and has read its status. */
    fun follow(ride: Int) {
        main.followRide(ride.toString())
        waitUntil { main.currentStep == "3" && main.solicitationService.rideInfo.dsStatus != null }
    }

    /** A drawer item picked: main acts on it once the drawer has begun to close. */
    fun MainActivity.pick(item: Int) {
        onNavigationItemSelected(activityMainBinding.navView.menu.findItem(item))
        // 300 ms on the looper's clock lets the action posted for the drawer's close run.
        later(300)
    }

    /** The payment method [name] chosen on the payment screen that the main screen opens. */
    fun choosePayment(name: String) {
        (if (main.modeRequestRide == "v2") content.btnPaymentV2 else content.btnPayment).performClick()
        // The payment screen must have been started with request code 10.
        val screen = opened(main, PaymentActivity::class.java, 10)
        // The adapter is set only once the methods have loaded.
        waitUntil { screen.binding.listItems.adapter != null }
        val methods = screen.binding.listItems.adapter
        // first throws NoSuchElementException when no method has that name.
        screen.binding.listItems.clickRow((0 until methods.count).first { methods.getItem(it) == name })
        returned(screen, main)
    }

    /**
     * What [from] started last, once it has started something; for a [screen], what was started after
     * it is passed over, and its [requestCode] checked when given.
     */
    fun nextStarted(from: Activity, screen: Class<*>? = null, requestCode: Int? = null): Intent {
        var next: IntentForResult? = null
        waitUntil {
            // Drains the started intents in order until one matches; the ones before it are
            // dropped for good, even if no match is found on this pass.
            next = generateSequence { shadowOf(from).nextStartedActivityForResult }.firstOrNull { screen == null || it.intent.component?.className == screen.name }
            next != null
        }
        // The request code is checked only when one is given.
        requestCode?.let { assertEquals(it, next!!.requestCode) }
        return next!!.intent
    }

    /** Starts, as the system would, the [screen] that [from] asked for. */
    fun <T : Activity> opened(from: Activity, screen: Class<T>, requestCode: Int? = null): T =
        Robolectric.buildActivity(screen, nextStarted(from, screen, requestCode)).setup().get()

    /** Hands a finished screen's result to the screen that asked for it. */
    fun returned(from: Activity, to: Activity) {
        waitUntil { from.isFinishing }
        // Delivered to the asking screen as its onActivityResult would get it.
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The alert on screen, once one shows (a progress dialog may come first). */
    fun dialog(): AlertDialog {
        // waitFor lets the clock run, since the alert can show after a posted delay; until then
        // the latest dialog may be another one.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Fails with a NullPointerException on a dialog without a message view.
     */
    val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun AlertDialog.press(button: Int = DialogInterface.BUTTON_POSITIVE) {
        getButton(button).performClick()
        // Runs what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun RecyclerView.clickRow(position: Int) {
        // A holder exists only for a laid-out row; a 1080×1920 layout binds the rows that fit in
        // it.
        if (findViewHolderForAdapterPosition(position) == null) {
            measure(0, 0)
            layout(0, 0, 1080, 1920)
        }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Laid out again each time, so the rows match the adapter's latest data.
     */
    fun ListView.clickRow(position: Int) {
        measure(0, 0)
        layout(0, 0, 1080, 1920)
        // getChildAt counts visible rows only, so this holds for an unscrolled list.
        performItemClick(getChildAt(position), position, 0)
    }
}
