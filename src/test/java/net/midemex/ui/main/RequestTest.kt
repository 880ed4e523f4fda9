package net.midemex.ui.main

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.midemex.R
import net.midemex.enums.AuthorizationType
import net.midemex.enums.SmsValidationInitiator
import net.midemex.model.CouponVoucher
import net.midemex.model.PreferenceModel
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.userSmsValidation.UserSmsValidationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar

class RequestTest : MainScreenTest() {

    private fun requestFollowed(): Int {
        waitFor { main.currentStep == "3" && main.solicitationService.rideInfo.cdStatus == 1 }
        return main.solicitationService.currentIdRide.toInt()
    }

    @Test fun aDestinationBringsTheCategoriesWithTheirEstimateAndRoute() {
        open()
        toDestination()
        assertEquals("2", main.currentStep)
        assertEquals(3, content.listCategory.adapter!!.itemCount)
        assertEquals("Comum", app.attendanceService.categorySelected!!.name)
        waitFor { map.polylines.isNotEmpty() }
        assertEquals(setOf("init", "destiny"), map.markers.mapNotNull { it.title }.toSet())
    }

    @Test fun categoryPaymentPreferencesScheduleAndCouponAreShown() {
        open()
        toDestination()
        // A swipe along the carousel: the card it comes to rest on is chosen
        content.listCategory.smoothScrollBy(content.listCategory.width / 4, 0)
        waitFor { app.attendanceService.categorySelected?.name == "Executivo" }

        pay("Dinheiro")
        waitFor { content.btnPaymentText.text == "Dinheiro" }

        // What the preference screen leaves: the preferences the server offers, one chosen
        var offered: List<PreferenceModel>? = null
        main.lifecycleScope.launch { offered = app.attendanceService.getPreferences(main).dataList.map { it as PreferenceModel } }
        waitFor { offered != null }
        app.attendanceService.selectedPreferences.add(offered!![0])
        content.btnPreference.performClick()
        answer(6, 7)
        waitFor { content.btnPreferenceText.text == offered!![0].dsAtendimentoPreferencia }

        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0) }.time
        app.attendanceService.scheduledDate = tomorrow
        app.attendanceService.isSchedule = true
        content.btnSchedule.performClick()
        answer(8, 9, Intent().putExtra("schedule", true))
        assertEquals(SimpleDateFormat("dd/MM/yy HH:mm").format(tomorrow), content.btnScheduleText.text.toString())

        val coupon = CouponVoucher().apply { clientId = "3001"; authorizationId = "4001"; authorizationType = AuthorizationType.COUPON; description = "HORIZONTE10" }
        content.btnAddCouponVoucher.performClick()
        answer(53, 54, Intent().putExtra("couponVoucher", coupon))
        assertEquals("Cupom selecionado (HORIZONTE10)", content.textAddCouponVoucher.text.toString())
        assertEquals(coupon.description, app.attendanceService.selectedCouponVoucher!!.description)
    }

    @Test fun aRequestedRideIsFollowed() {
        open()
        toDestination()
        content.btnRequest.performClick()
        // No payment method yet: the payment screen first
        pay("Dinheiro")
        content.btnRequest.performClick()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        val ride = requestFollowed()
        assertEquals(1, dispatch.describe(ride)["status"])
    }

    @Test fun referenceFixedPriceAndContractAreAskedFirst() {
        // The vertical list chooses a category on the tap itself
        open("1001", "pede_referencia" to "true", "orientacao_lista_categoria" to "vertical") { onCompany() }
        toDestination()
        content.listCategory.clickRow(1)
        waitFor { app.attendanceService.categorySelected?.name == "Executivo" }
        pay("Faturado (empresa)")
        // The company's contract for it, as a server answers that does not know which one
        app.attendanceService.selectedPayment!!.nrContrato = "0"
        content.btnRequest.performClick()

        assertTrue(dialog().findViewById<android.widget.TextView>(android.R.id.message)!!.text.contains("Construtora Horizonte"))
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        dialog().apply { findViewById<EditText>(R.id.editText)!!.setText("Portão azul") }.press(DialogInterface.BUTTON_POSITIVE)
        // The category's fixed price terms
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        dialog().apply { findViewById<EditText>(R.id.editText)!!.setText("7788") }.press(DialogInterface.BUTTON_POSITIVE)
        // The contract asks for its classificators
        val form = answer(22, 23)
        assertEquals(ClassificatorsActivity::class.java.name, form.component!!.className)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        // The server took the contract; the reference went with the origin
        requestFollowed()
        assertEquals("Portão azul", main.mapHelper.initAddressModel.reference)
    }

    @Test fun theSecondLayoutConfirmsDestinationAndFixedPriceAsStepsOfTheirOwn() {
        open("1001", "modelo_solicitar_corrida" to "v2")
        toDestination()
        content.listCategory.smoothScrollBy(content.listCategory.width / 4, 0)
        waitFor { app.attendanceService.categorySelected?.name == "Executivo" }
        pay("Dinheiro")
        content.btnRequestV2.performClick()
        waitFor { main.currentStep == "confirmAddress" }
        assertEquals(main.mapHelper.destinationAddressModel.completeAddress, content.txtAddressConfirm.text.toString())
        content.btnConfirmAddress.performClick()
        waitFor { main.currentStep == "confirmFixedPrice" }
        content.btnConfirmFixedPrice.performClick()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        requestFollowed()
        assertTrue(main.fragBottom3v2.binding.root.isShown)
    }

    @Test fun anExistingRideIsShownThenTheNewOneRequestedAnyway() {
        open()
        val existing = newRide()
        toDestination()
        pay("Dinheiro")
        content.btnRequest.performClick()
        val dialog = dialog()
        assertEquals(main.getString(R.string.view_ride), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertNotEquals(existing, requestFollowed())
    }

    @Test fun aPhoneNotValidatedIsSentToTheSmsCheck() {
        open("1004")
        toDestination()
        pay("Dinheiro")
        content.btnRequest.performClick()
        val dialog = dialog()
        assertEquals(main.getString(R.string.validate_user_sms), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        val sms = started()
        assertEquals(UserSmsValidationActivity::class.java.name, sms.component!!.className)
        assertEquals(SmsValidationInitiator.NEW_RIDE, sms.getSerializableExtra("initiator"))
        assertEquals("2", main.currentStep)
    }
}
