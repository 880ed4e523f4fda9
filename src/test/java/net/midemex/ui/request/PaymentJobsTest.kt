package net.midemex.ui.request

import android.widget.TextView
import net.midemex.R
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.ui.iframeCard.IframeCard
import net.midemex.ui.meowalletWebview.MeowalletWebview
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import replacement.server.ReplacementServer
import java.net.URL

class PaymentJobsTest : RequestJobs() {

    @Test
    fun chosenPaymentShowsOnTheMainScreen() {
        startMain()
        choosePayment("Dinheiro")
        waitUntil { content.btnPaymentText.text == "Dinheiro" }
    }

    @Test
    fun addCard() {
        startMain()
        drawer(R.id.nav_payments)
        val cards = opened(CreditCardActivity::class.java, 2)
        waitUntil { cards.binding.listItems.adapter?.count == 1 }
        cards.binding.btnAction.performClick()

        // The operator's page: the user adds a card there and confirms
        val started = shadowOf(cards).nextStartedActivityForResult
        val page = Robolectric.buildActivity(IframeCard::class.java, started.intent).setup().get()
        ReplacementServer.dispatch().addCard("ana.souza@exemplo.com.br", "Mastercard final 9876")
        val client = shadowOf(page.binding.webview).webViewClient
        client.shouldOverrideUrlLoading(page.binding.webview, "https://mypos.eu/vmp/checkout/userOk")
        client.onPageFinished(page.binding.webview, "https://mypos.eu/vmp/checkout/userOk")
        shadowOf(cards).receiveResult(started.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        waitUntil { cards.binding.listItems.adapter?.count == 2 }
    }

    @Test
    fun pendingPaymentConfirmed() {
        startMain()
        toStepTwo()
        choosePayment("Pix antecipado")
        content.btnRequest.performClick()
        waitUntil { main.dialogLoadingPayment.isShowing && app.dataManager.pendingPaymentRideId != null }

        main.checkPendingPayment()
        val pay = main.dialogLoadingPayment.findViewById<TextView>(R.id.btnPositive)
        waitUntil { pay.isShown }
        pay.performClick()
        val page = opened(MeowalletWebview::class.java, 50)
        // What the web view does with the page: loading it settles the payment
        val url = shadowOf(page.binding.webview).lastLoadedUrl
        URL(url).readText()
        shadowOf(page.binding.webview).webViewClient.onPageFinished(page.binding.webview, url)
        returned(page)
        // Paid: the ride waits for a driver and the main screen follows it
        waitUntil { main.currentStep == "3" }
    }
}
