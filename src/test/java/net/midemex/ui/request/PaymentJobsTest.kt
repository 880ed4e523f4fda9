/*
 * Checks payment flows started from the main screen: the chosen method's label, adding a card
 * through the operator's web page, and paying in advance for a ride before it is dispatched. The
 * web pages are driven by calling their WebViewClient callbacks directly, and each screen's result
 * is handed back to the screen that opened it.
 */
package net.midemex.ui.request

import android.widget.TextView
import net.midemex.R
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.ui.iframeCard.IframeCard
import net.midemex.ui.meowalletWebview.MeowalletWebview
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL

class PaymentJobsTest : RequestJobs() {

    @Test
    fun chosenPaymentShowsOnTheMainScreen() {
        openMain()
        choosePayment("Dinheiro")
        waitUntil { content.btnPaymentText.text == "Dinheiro" }
    }

    @Test
    fun addCard() {
        openMain()
        main.pick(R.id.nav_payments)
        val cards = opened(main, CreditCardActivity::class.java, 2)
        // The card list starts with one entry, and the confirmed page must bring it to two.
        waitUntil { cards.binding.listItems.adapter?.count == 1 }
        cards.binding.btnAction.performClick()

        // The operator's page: the user adds a card there and confirms
        val page = opened(cards, IframeCard::class.java)
        // The card is registered with dispatch before the page reports success, so the reloaded
        // list can include it.
        dispatch.addCard("ana.souza@exemplo.com.br", "Mastercard final 9876")
        val client = shadowOf(page.binding.webview).webViewClient
        // Both callbacks are called in the order a WebView would call them for the confirmation
        // URL.
        client.shouldOverrideUrlLoading(page.binding.webview, "https://mypos.eu/vmp/checkout/userOk")
        client.onPageFinished(page.binding.webview, "https://mypos.eu/vmp/checkout/userOk")
        returned(page, cards)
        waitUntil { cards.binding.listItems.adapter?.count == 2 }
    }

    @Test
    fun pendingPaymentConfirmed() {
        openMain()
        toStepTwo()
        choosePayment("Pix antecipado")
        content.btnRequest.performClick()
        // A request with this method holds the ride: the loading dialog shows, and a pending ride
        // id is stored.
        waitUntil { main.dialogLoadingPayment.isShowing && app.dataManager.pendingPaymentRideId != null }

        // Checking the pending payment makes the dialog offer its pay button, so the test waits
        // for that button to be shown before clicking it.
        main.checkPendingPayment()
        val pay = main.dialogLoadingPayment.findViewById<TextView>(R.id.btnPositive)
        waitUntil { pay.isShown }
        pay.performClick()
        val page = opened(main, MeowalletWebview::class.java, 50)
        // What the web view does with the page: loading it settles the payment
        val url = shadowOf(page.binding.webview).lastLoadedUrl
        URL(url).readText()
        shadowOf(page.binding.webview).webViewClient.onPageFinished(page.binding.webview, url)
        returned(page, main)
        // Paid: the ride waits for a driver and the main screen follows it
        waitUntil { main.currentStep == "3" }
    }
}
