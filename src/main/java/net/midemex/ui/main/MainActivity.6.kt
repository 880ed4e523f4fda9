package net.midemex.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.enums.AuthorizationType
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.model.PaymentMethod
import net.midemex.model.PreferenceModel
import net.midemex.model.SolicitationModel
import net.midemex.service.AttendanceService
import net.midemex.service.SolicitationService

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView,
        NavigationView.OnNavigationItemSelectedListener, ConnectivityReceiver.ConnectivityReceiverListener {

    //SERVICES
    lateinit var dataManager: DataManager
    private lateinit var attendanceService: AttendanceService
    lateinit var solicitationService: SolicitationService

    private var modeRequestRide: String? = null
    private lateinit var objectSolicitation: SolicitationModel
    private var verifyFixedPrice = false
    private var verifyClassificator = false
    private var verifyDuplicity = false

    fun setClassificators() {
        val dataLogin = dataManager.dataLogin_2
        var idPerson = dataLogin.pessoaCliente
        var idAuthorization = dataLogin.pessoaAutorizado
        val selected = attendanceService.selectedCouponVoucher
        // A selected coupon or voucher overrides the logged-in client and authorization used for
        // classificators.
        if (selected != null) {
            idPerson = selected.clientId
            idAuthorization = selected.authorizationId
        }
        val arrayAutX = (application as MvpApp).classificatorsFormService.arrayFormAut

        solicitationService.setAutorizations(arrayAutX, idPerson, idAuthorization)
        // A fresh model is created each call, so authorizations from an earlier attempt never
        // carry over.
        objectSolicitation = SolicitationModel()
        // Authorizations are numbered from 1 in list order; each entry must be a Map or the cast
        // throws.
        if (solicitationService.arrayFormAut.size > 0) {
            var cont = 0
            for (pair in solicitationService.arrayFormAut) {
                cont++

                val keyPair = pair as Map<*, *>
                objectSolicitation.setAutorization(cont, keyPair)
            }
        }

        // Flags reset so the ride request re-runs the classificator and fixed price checks, while
        // the duplicity check is marked before starting.
        verifyClassificator = false
        verifyFixedPrice = false
        verifyDuplicity = true
        startRideRequest()
    }

    fun followRide(idRide: String) {
        //FOLLOW RIDE
        setupStep("3")
        solicitationService.loadChatMessages(idRide)
        mMainPresenter.getStatusRide(this, idRide)
    }

    private fun updatePaymentUI(success: Boolean, payment: PaymentMethod?, textView: TextView, imageView: ImageView) {
        if (success && payment != null) {
            textView.text = payment.dsFormaPagamento
            val imageName = payment.imageClass
            // The drawable is looked up by the name stored on the payment; getIdentifier returns 0
            // when no drawable has that name.
            imageView.setImageResource(resources.getIdentifier(imageName, "drawable", packageName))
        } else {
            textView.text = resources.getString(R.string.payment)
            imageView.setImageResource(R.drawable.home_pagamento)
        }
    }

    suspend fun checkPayment() {
        // The v2 ride-request layout has its own payment text and image views; "!!" means the
        // chosen binding must exist for the active mode or this throws.
        val isV2 = modeRequestRide == "v2"
        val btnPayTxt = (if (isV2) activityMainBinding.appBarMain.contentMain.btnPaymentTextV2 else activityMainBinding.appBarMain.contentMain.btnPaymentText)!!
        val btnPayImg = (if (isV2) activityMainBinding.appBarMain.contentMain.btnPaymentImageV2 else activityMainBinding.appBarMain.contentMain.btnPaymentImage)!!

        // An explicit selection wins; otherwise the last used payment is checked again so a
        // remembered method still shows if it is still valid.
        val paymentToCheck = attendanceService.selectedPayment ?: attendanceService.lastSelectedPayment
        if (paymentToCheck == null) {
            updatePaymentUI(false, null, btnPayTxt, btnPayImg)
        } else {
            val res = attendanceService.checkIfPaymentExists(paymentToCheck)
            updatePaymentUI(res.success, paymentToCheck, btnPayTxt, btnPayImg)
        }

    }

    fun checkCouponVoucher() {
        if (attendanceService.selectedCouponVoucher != null) {
            //custom text msgs
            val configuredTitle = configService.getConfigWithName("titulo_btn_cupom_voucher_sel")

            var btnTitle = ""
            var hasConfiguredTitle = false
            // An empty configured title counts as absent and falls back to the built-in
            // coupon/voucher text.
            if (configuredTitle != null && configuredTitle.isNotEmpty()) {
                btnTitle = "$configuredTitle (${attendanceService.selectedCouponVoucher!!.description})"
                hasConfiguredTitle = true
            }

            if (hasConfiguredTitle) {
                activityMainBinding.appBarMain.contentMain.textAddCouponVoucher.text = btnTitle

            } else {
                // Any type other than COUPON is labelled "Voucher".
                val typeText = if (attendanceService.selectedCouponVoucher!!.authorizationType == AuthorizationType.COUPON) this.getString(R.string.coupon) else "Voucher"

                activityMainBinding.appBarMain.contentMain.textAddCouponVoucher.text = getString(R.string.selected_coupon_voucher, typeText, attendanceService.selectedCouponVoucher!!.description)
            }

            activityMainBinding.appBarMain.contentMain.btnRemoveCouponVoucher.visibility = View.VISIBLE
            activityMainBinding.appBarMain.contentMain.imgAddCouponVoucher.visibility = View.GONE
        } else {

            val header = getString(R.string.add_coupon_voucher)

            //custom title
            var btnTitle = ""
            var hasConfiguredTitle = false
            val configuredTitle = configService.getConfigWithName("titulo_btn_cupom_voucher")
            if (configuredTitle != null && configuredTitle.isNotEmpty()) {
                btnTitle = configuredTitle
                hasConfiguredTitle = true
            }
            activityMainBinding.appBarMain.contentMain.textAddCouponVoucher.text = if (hasConfiguredTitle) btnTitle else header
            activityMainBinding.appBarMain.contentMain.btnRemoveCouponVoucher.visibility = View.GONE
            activityMainBinding.appBarMain.contentMain.imgAddCouponVoucher.visibility = View.VISIBLE
        }
    }

    fun checkEstimativeText(show: Boolean) {
        var show = show
        // The rate text starts hidden and is only shown again in estimative mode with no category
        // selected.
        activityMainBinding.appBarMain.contentMain.textEstimativeRate.visibility = View.GONE

        //check if has categories and fixedRate
        if (attendanceService.hasCategories)
            show = false

        if (attendanceService.categorySelected != null && attendanceService.categorySelected!!.StPrecoFechado == "1") {
            show = false
        }

        val destinationInferiorEqualToOrigin =
                !(attendanceService.categorySelected != null && mapHelper.destinationAddressModel.isSet)

        // When hidden, the estimate is GONE unless a category and destination are both set; then
        // INVISIBLE keeps its space in the layout.
        activityMainBinding.appBarMain.contentMain.textEstimative.visibility = if (show) View.VISIBLE else if (destinationInferiorEqualToOrigin) View.GONE else View.INVISIBLE

        //category select
        if (attendanceService.categorySelected != null) {
            checkShowPreference()
            setupBtnRequestRide()
        } else {
            //if estimative mode, show it
            if (attendanceService.isEstimatedValue) {
                activityMainBinding.appBarMain.contentMain.textEstimativeRate.visibility = if (show) View.VISIBLE else View.GONE
            }
        }

        // Visibility changes above alter the bottom frame, so its child heights are recalculated
        // last.
        mMainPresenter.calculateFrameBottom2ChildrenHeight()
    }

    //check if has preference
    private fun checkShowPreference() {
        if (attendanceService.categorySelected == null) return
        if (attendanceService.categorySelected!!.NrPreferencia == null) return

        val numberPref = attendanceService.categorySelected!!.NrPreferencia!!
        // parseInt throws on a non-numeric preference count; a count of 1 or more shows the button
        // unless fast boarding is on.
        val showPref = if (Integer.parseInt(numberPref) >= 1) {
            if (dataManager.isFastBoarding) View.GONE else View.VISIBLE
        } else
            View.GONE


        //now set it
        if (modeRequestRide == "v2") {
            activityMainBinding.appBarMain.contentMain.btnPreferenceV2.visibility = showPref
        } else {
            activityMainBinding.appBarMain.contentMain.btnPreference.visibility = showPref
        }
    }

    //check written prefs
    suspend fun checkPreferences() {
        // Captured before the fetch so the fallback uses the selection as it was when the check
        // began.
        val tmpPrefsListHolder = attendanceService.selectedPreferences

        //nothing to check without a previous preference list
        if (attendanceService.lastPreferencesList.isEmpty()) return

        val prefResponse = attendanceService.getPreferences(this);
        if(prefResponse.success){
            if (prefResponse.dataList.isNotEmpty()) {
                // Only previously chosen preferences that still exist are shown; if none survive,
                // the default label is restored.
                val lstWrittenPref = attendanceService.filterExistingPreferences(attendanceService.lastPreferencesList)
                if(lstWrittenPref.isNotEmpty()){
                    var prefText = ""
                    //build the text of the chosen preferences
                    lstWrittenPref.forEach {
                        val tm = (it as PreferenceModel)
                        prefText += tm.dsAtendimentoPreferencia
                        // Separators are decided by equality with the last element, so an entry
                        // equal to the last one also gets no comma after it.
                        if(it != lstWrittenPref.last())
                            prefText += ", "
                    }
                    activityMainBinding.appBarMain.contentMain.btnPreferenceText.text = prefText
                }else{
                    activityMainBinding.appBarMain.contentMain.btnPreferenceText.text = resources.getString(R.string.preferences)
                }
            }else{
                // The server returned no preferences, so the remembered list is dropped and the
                // next call returns early.
                attendanceService.lastPreferencesList.clear()
            }
        }else
        //otherwise use the selected list
        {
            // Reached when fetching preferences fails; selectedPreferences must be non-null here
            // or "!!" throws.
            if (tmpPrefsListHolder!!.isNotEmpty()) {
                var prefText = ""
                //build the text of the chosen preferences
                tmpPrefsListHolder.forEach {
                    val tm = (it as PreferenceModel)
                    prefText += tm.dsAtendimentoPreferencia
                    if (it != tmpPrefsListHolder.last())
                        prefText += ", "
                }
                activityMainBinding.appBarMain.contentMain.btnPreferenceText.text = prefText
            } else {
                activityMainBinding.appBarMain.contentMain.btnPreferenceText.text = resources.getString(R.string.preferences)
            }
        }

    }

}
