package net.midemex.ui.main

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import net.midemex.AppTest
import net.midemex.model.AutorizationsModel
import net.midemex.model.GenericModel
import net.midemex.model.PaymentMethod
import net.midemex.network.RetrofitGenerator
import net.midemex.service.UserService
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import replacement.server.ReplacementServer
import java.time.Duration

/** The main screen's tests: a signed-in account, the screen started with its centre reverse geocoded. */
abstract class MainScreenTest : AppTest() {

    lateinit var main: MainActivity
    val content get() = main.activityMainBinding.appBarMain.contentMain
    val map get() = main.mapHelper.mMap
    val dispatch get() = ReplacementServer.dispatch()

    /** [account] signed in ([signedIn] then runs), the branch's [parameters] changed, the screen up. */
    fun open(account: String = "1001", vararg parameters: Pair<String, String>, signedIn: () -> Unit = {}): MainActivity {
        signIn(account)
        signedIn()
        if (parameters.isNotEmpty()) {
            parameters.forEach { ReplacementServer.parameter(it.first, it.second) }
            app.configService.reInit()
            configLoaded()
        }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.mapHelper.isMapInitialized() && main.mapHelper.initAddressModel.isSet }
        return main
    }

    /** Ana rides for her company (client 3001). */
    fun onCompany() {
        val login = app.dataManager.dataLogin_2.apply { pessoaCliente = "3001"; pessoaAutorizado = "4001" }
        var changed = false
        UserService(app.dataManager, app.configService).changeAuthorization(AutorizationsModel(), login, true) { changed = it.success }
        waitUntil { changed }
    }

    /** Like waitUntil, with the looper's clock running too (camera moves and posts take time). */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) = waitUntil(seconds) { later(50); condition() }

    fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The screen main started last for [requestCode], answered with [resultCode] and [data] as the system would. */
    fun answer(requestCode: Int, resultCode: Int, data: Intent? = null): Intent {
        var started: IntentForResult? = null
        waitFor { shadowOf(main).nextStartedActivityForResult?.let { started = it }; started?.requestCode == requestCode }
        shadowOf(main).receiveResult(started!!.intent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
        return started!!.intent
    }

    /** What main started next (a screen or an action). */
    fun started(): Intent = shadowOf(main).nextStartedActivity

    fun dialog(): AlertDialog {
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Step 2 from the geocoded centre, then a destination from the address screen, its categories loaded. */
    fun toDestination() {
        content.btnMainNext.performClick()
        content.cardDestination.performClick()
        answer(4, 5, Intent().putExtra("type", "destiny").putExtra("completeAddress", "Avenida Sete de Setembro, 2775 - Centro")
            .putExtra("place", "Avenida Sete de Setembro").putExtra("number", "2775").putExtra("source", "M")
            .putExtra("latitude", -25.4400).putExtra("longitude", -49.2800))
        waitFor { main.mMainPresenter.recyclerIsSet && app.attendanceService.categorySelected?.VlEstimado?.let { it != "0,00" } == true }
    }

    /** The payment method [name] as the payment screen leaves it, answered to main (request 10). */
    fun pay(name: String) {
        var methods: List<PaymentMethod>? = null
        app.attendanceService.getPayments(main) { returned -> methods = returned.dataList.map { it as PaymentMethod } }
        waitUntil { methods != null }
        app.attendanceService.selectedPayment = methods!!.first { it.dsFormaPagamento == name }
        (if (main.modeRequestRide == "v2") content.btnPaymentV2 else content.btnPayment).performClick()
        answer(10, 11)
    }

    /** A ride of [user] asked at the server as the app asks it. */
    fun newRide(user: String = "1001"): Int {
        val data = mapOf("cdPessoaUsuario" to user, "cdFormaPagamento" to "1", "nrLatitudeOrigem" to "-25.4301",
            "nrLongitudeOrigem" to "-49.2700", "dsLogradouroOrigem" to "Rua XV de Novembro", "dsNumeroOrigem" to "100",
            "nrLatitudeDestino" to "-25.4400", "nrLongitudeDestino" to "-49.2800", "dsLogradouroDestino" to "Avenida Sete de Setembro",
            "stVerificadoDuplicidade" to "1")
        val answer = RetrofitGenerator.getBaseInterfaceApi().requestWS(GenericModel().registrarCorrida(data)).execute().body()!!
        return answer.body.registrarCorridaResponse.registrarCorridaResult.id.toInt()
    }

    fun RecyclerView.clickRow(position: Int) {
        if (findViewHolderForAdapterPosition(position) == null) {
            measure(0, 0)
            layout(0, 0, 1080, 1920)
        }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    fun assertStarted(screen: Class<*>, requestCode: Int): Intent {
        val next = shadowOf(main).nextStartedActivityForResult
        assertEquals(screen.name, next.intent.component?.className)
        assertEquals(requestCode, next.requestCode)
        return next.intent
    }
}
