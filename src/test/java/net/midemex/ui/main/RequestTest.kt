/*
 * Drives a ride request from the main screen through its branch variants: the categories after a
 * destination, the coin level of the chosen card, a plain request, the company extras (reference,
 * fixed price, contract classificators), the second layout's confirm steps, an already existing
 * ride, and an unvalidated phone. Branch parameters passed to open switch these variants. Dialogs
 * are answered in the order the screen raises them, and success is always judged through
 * requestFollowed.
 */
package net.midemex.ui.main

import android.content.DialogInterface
import android.graphics.Color
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import net.midemex.R
import net.midemex.databinding.ListCardCategoryFullWidthBinding
import net.midemex.enums.SmsValidationInitiator
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.userSmsValidation.UserSmsValidationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RequestTest : MainScreenTest() {

    /**
     * Blocks until the screen is on step "3" and the followed ride reports cdStatus 1. It then
     * returns the ride's id, so callers can look the ride up in dispatch or compare it with an
     * earlier one.
     */
    private fun requestFollowed(): Int {
        waitFor { main.currentStep == "3" && main.solicitationService.rideInfo.cdStatus == 1 }
        return main.solicitationService.currentIdRide.toInt()
    }

    @Test fun aDestinationBringsTheCategoriesWithTheirEstimateAndRoute() {
        open()
        toDestination()
        assertEquals("2", main.currentStep)
        // Three categories are listed, and the first one, "Comum", is preselected.
        assertEquals(3, content.listCategory.adapter!!.itemCount)
        assertEquals("Comum", app.attendanceService.categorySelected!!.name)
        waitFor { map.polylines.isNotEmpty() }
        // A polyline means the route was drawn. The titled markers are exactly the origin and the
        // destination, titled like the address types "init" and "destiny".
        assertEquals(setOf("init", "destiny"), map.markers.mapNotNull { it.title }.toSet())
    }

    @Test fun theCoinsShowTheLevelOfTheCategoryChosenLast() {
        // Without a destination there is no estimate: the chosen card shows the price level
        open("1001", "orientacao_lista_categoria" to "vertical")
        // This is step 2 with no destination. The wait covers both the list being filled and a
        // category being preselected.
        content.btnMainNext.performClick()
        waitFor { main.mMainPresenter.recyclerIsSet && app.attendanceService.categorySelected != null }
        content.listCategory.clickRow(1)
        // Two taps in turn: the coins must follow the later tap, row 2 ("Moto"), not row 1.
        content.listCategory.clickRow(2)
        assertEquals("Moto", app.attendanceService.categorySelected!!.name)
        // The plain colour is read from a freshly inflated card, so the expected value follows the
        // layout instead of being fixed in the test.
        val plain = ListCardCategoryFullWidthBinding.inflate(main.layoutInflater).coin2.currentTextColor
        with(content.selectedCategory) {
            // For "Moto" only the first coin is lit green, and the second keeps the plain colour.
            assertEquals(Color.GREEN, coin1.currentTextColor)
            assertEquals(plain, coin2.currentTextColor)
        }
    }

    @Test fun aRequestedRideIsFollowed() {
        open()
        toDestination()
        content.btnRequest.performClick()
        // No payment method yet: the payment screen first
        choosePayment("Dinheiro")
        content.btnRequest.performClick()
        // Confirms the request dialog that follows the second request tap.
        dialog().press()
        val ride = requestFollowed()
        // The status recorded by dispatch agrees with the cdStatus 1 the screen followed.
        assertEquals(1, dispatch.describe(ride)["status"])
    }

    @Test fun referenceFixedPriceContractAndClassificatorsAreAskedFirst() {
        // Ana rides for her company; the vertical list chooses a category on the tap itself
        onTheCompany()
        open("1001", "pede_referencia" to "true", "orientacao_lista_categoria" to "vertical")
        toDestination()
        // Row 1 of the vertical list is "Executivo". Tapping it chooses it directly, with no
        // further confirmation.
        content.listCategory.clickRow(1)
        waitFor { app.attendanceService.categorySelected?.name == "Executivo" }
        choosePayment("Faturado (empresa)")
        // The company's contract for it, as a server answers that does not know which one
        app.attendanceService.selectedPayment!!.nrContrato = "0"
        content.btnRequest.performClick()

        // The company's invoice data, confirmed
        assertTrue(dialog().message.contains("Construtora Horizonte"))
        dialog().press()
        dialog().apply { findViewById<EditText>(R.id.editText)!!.setText("Portão azul") }.press()
        // The category's fixed price terms
        dialog().press()
        dialog().apply { findViewById<EditText>(R.id.editText)!!.setText("7788") }.press()
        // The contract asks for its classificators
        val form = opened(main, ClassificatorsActivity::class.java, 22)
        // Submit stays disabled until the form has been built, so the test waits before typing
        // into its first field.
        waitUntil { form.binding.btnSubmit.isEnabled }
        (form.binding.formLayout.getChildAt(0) as EditText).setText("CC-204")
        form.binding.btnSubmit.performClick()
        returned(form, main)
        dialog().press()
        // The server took the contract; the reference went with the origin
        requestFollowed()
        // The reference typed into the first text dialog ends up on the origin model.
        assertEquals("Portão azul", main.mapHelper.initAddressModel.reference)
    }

    @Test fun theSecondLayoutConfirmsDestinationAndFixedPriceAsStepsOfTheirOwn() {
        open("1001", "modelo_solicitar_corrida" to "v2")
        toDestination()
        // A swipe along the carousel: the card it comes to rest on is chosen
        content.listCategory.smoothScrollBy(content.listCategory.width / 4, 0)
        waitFor { app.attendanceService.categorySelected?.name == "Executivo" }
        choosePayment("Dinheiro")
        content.btnRequestV2.performClick()
        waitFor { main.currentStep == "confirmAddress" }
        // The confirmAddress step shows the destination's complete address exactly as the model
        // holds it.
        assertEquals(main.mapHelper.destinationAddressModel.completeAddress, content.txtAddressConfirm.text.toString())
        content.btnConfirmAddress.performClick()
        waitFor { main.currentStep == "confirmFixedPrice" }
        content.btnConfirmFixedPrice.performClick()
        dialog().press()
        requestFollowed()
        // The second layout follows the ride in its own step-3 panel.
        assertTrue(main.fragBottom3v2.binding.root.isShown)
    }

    @Test fun anExistingRideIsShownThenTheNewOneRequestedAnyway() {
        open()
        // A ride for the account exists before the request, so the request meets it first.
        val existing = newRide()
        toDestination()
        choosePayment("Dinheiro")
        content.btnRequest.performClick()
        val dialog = dialog()
        // The positive button offers to view the existing ride. The negative one sets it aside,
        // and the next dialog confirms the new request.
        assertEquals(main.getString(R.string.view_ride), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        dialog().press()
        // A different id proves that a new ride was created, rather than the existing one being
        // followed.
        assertNotEquals(existing, requestFollowed())
    }

    @Test fun aPhoneNotValidatedIsSentToTheSmsCheck() {
        // With account 1004, the request is stopped by the SMS validation dialog.
        open("1004")
        toDestination()
        choosePayment("Dinheiro")
        content.btnRequest.performClick()
        val dialog = dialog()
        assertEquals(main.getString(R.string.validate_user_sms), dialog.message)
        dialog.press()
        val sms = nextStarted(main)
        assertEquals(UserSmsValidationActivity::class.java.name, sms.component!!.className)
        // The SMS screen is started with the NEW_RIDE initiator, while main stays on step 2.
        assertEquals(SmsValidationInitiator.NEW_RIDE, sms.getSerializableExtra("initiator"))
        assertEquals("2", main.currentStep)
    }
}
