package net.midemex.ui.main

import android.app.Dialog
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.midemex.R
import net.midemex.components.ConfirmDialog
import net.midemex.components.ExistingRideDialog
import net.midemex.data.DataManager
import net.midemex.enums.SmsValidationInitiator
import net.midemex.enums.VehicleType
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.model.DriverByCodeModel
import net.midemex.model.GenericModel
import net.midemex.model.ReturnModel
import net.midemex.model.SolicitationModel
import net.midemex.service.AttendanceService
import net.midemex.service.SolicitationService
import net.midemex.service.UserService
import net.midemex.util.Utils

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView,
    NavigationView.OnNavigationItemSelectedListener, ConnectivityReceiver.ConnectivityReceiverListener {

    private lateinit var attendanceService: AttendanceService

    @Inject
    lateinit var dataManager: DataManager

    private lateinit var dialogLoading: Dialog

    private var isSolicitationRunning = false

    @Inject
    lateinit var solicitationService: SolicitationService

    @Inject
    lateinit var userService: UserService

    private var currentStep: String? = null
    private var lastStep: String? = null
    private var paramBtnRequestRideText: String? = null
    private var modeRequestRide: String? = null
    private var paymentMethodButtonDisplayMode: String? = null
    private var objectSolicitation = SolicitationModel()
    private var verifyFixedPrice = false
    private var verifyClassificator = false
    private var verifySurvey = false
    private var selectedContract: String? = ""
    private var verifyDuplicity = false
    private var vehicleType: String? = null
    private var fastBoardingData: DriverByCodeModel? = DriverByCodeModel()
    private var shouldConfirmInvoiceData = true

    fun checkRequestReturn(solicitationReturn: ReturnModel) {
        dataManager.setIsFastBoarding(false)
        fastBoardingData = DriverByCodeModel()
        dialogLoading.dismiss()
        isSolicitationRunning = false
        if (!solicitationReturn.success) {
            verifyClassificator = true
            selectedContract = ""
            verifyFixedPrice = true
            verifyDuplicity = true
            verifySurvey = true
            objectSolicitation = SolicitationModel()
            Utils.showBasicDialog(
                this@MainActivity,
                getString(R.string.attention),
                solicitationReturn.message
            ) {}
            return
        }

        // Only the first entry of dataList is read; an empty list throws here, since the success
        // flag alone is checked before indexing.
        val dataSolicitationReturn = solicitationReturn.dataList[0] as GenericModel
        // Status "2" (an existing ride) keeps the verification flags and the current solicitation
        // so that choosing to request anyway in dialogRunningRide reuses them; every other status
        // resets them for a fresh request.
        if (dataSolicitationReturn.status != "2") {
            verifyClassificator = true
            verifySurvey = true
            selectedContract = ""
            verifyFixedPrice = true
            verifyDuplicity = true
            objectSolicitation = SolicitationModel()
        }

        // Salva origem e destino no histórico de endereços em segundo plano
        CoroutineScope(Dispatchers.IO).launch {
            userService.setAddressHistoric(
                mapHelper.initAddressModel,
                mapHelper.destinationAddressModel
            )
        }

        // Statuses handled here return before the success path; any status not listed, including
        // "1", falls through to the coupon removal, toast and follow-up below.
        when (dataSolicitationReturn.status) {
            "0" -> {
                Utils.showBasicDialog(
                    this@MainActivity,
                    getString(R.string.attention),
                    dataSolicitationReturn.msg
                ) {}
                return
            }
            "2" -> {
                // Only verifyClassificator is cleared for an existing ride; the dialog's buttons
                // decide the remaining flags.
                verifyClassificator = false
                dialogRunningRide(dataSolicitationReturn.msg, dataSolicitationReturn.id)
                return
            }
            "3" -> return
            "4" -> {
                // The SMS screen needs the login email, so a missing email stops here instead of
                // reaching the non-null assertion below.
                if (dataManager.dataLogin_2.email == null) {
                    Utils.showBasicDialog(
                        this@MainActivity,
                        getString(R.string.attention),
                        getString(R.string.theres_something_wrong_with_your_account_please_log_in_again)
                    ) {}
                    return
                }
                Utils.showBasicDialog(
                    this@MainActivity,
                    resources.getString(R.string.attention),
                    getString(R.string.validate_user_sms)
                ) {
                    openSmsConfirmationActivity(
                        dataManager.dataLogin_2.email!!,
                        SmsValidationInitiator.NEW_RIDE
                    )
                }
                return
            }
            "63" -> {
                // The pending ride id is stored before the payment dialog shows; its action
                // buttons are hidden, so this path offers no way to continue or cancel from those
                // buttons.
                dataManager.pendingPaymentRideId = dataSolicitationReturn.id
                dialogLoadingPayment.findViewById<TextView>(R.id.btnPositive).visibility = View.GONE
                dialogLoadingPayment.findViewById<TextView>(R.id.btnNegative).visibility = View.GONE
                dialogLoadingPayment.show()
                return
            }
            "32" -> {
                Utils.showBasicDialog(
                    this@MainActivity,
                    resources.getString(R.string.attention),
                    dataSolicitationReturn.msg
                ) { setupStep("1") }
                return
            }
        }

        removeCouponVoucher()
        Toast.makeText(this@MainActivity, resources.getString(R.string.successfully_registered), Toast.LENGTH_SHORT).show()
        menuHelper.updateMenus()

        // Scheduled rides end here with their own dialog and never call followRide directly; only
        // the "v2" layout offers viewing the ride.
        if (attendanceService.isSchedule) {
            if (modeRequestRide == "v2") {
                ConfirmDialog.newInstance(
                    resources.getString(R.string.successfully_scheduled),
                    resources.getString(R.string.successfully_scheduled_text),
                    resources.getString(R.string.view_ride),
                    resources.getString(R.string.close)
                ).apply {
                    setOnPositive { followRide(dataSolicitationReturn.id) }
                    setOnNegative { setupStep("1") }
                }.show(supportFragmentManager, "ok_dialog")
            } else {
                Utils.showBasicDialog(
                    this@MainActivity,
                    resources.getString(R.string.successfully_scheduled),
                    resources.getString(R.string.successfully_scheduled_text)
                ) { setupStep("1") }
            }
            return
        }

        val vehicle = when (vehicleType) {
            VehicleType.MOTORCYCLE.type -> getString(R.string.motocycle)
            VehicleType.TOW_TRUCK.type -> getString(R.string.tow_truck)
            VehicleType.PRIVATE_AUTOMOBILE.type -> getString(R.string.vehicle)
            VehicleType.AUTOMOBILE.type -> "taxi"
            else -> getString(R.string.vehicle)
        }
        Utils.showBasicDialog(
            this@MainActivity,
            resources.getString(R.string.successfully_registered),
            resources.getString(R.string.successfully_registered_text, vehicle)
        ) {}
        followRide(dataSolicitationReturn.id)
    }

    /**
     * Diálogo exibido quando o usuário já possui uma corrida.
     */
    fun dialogRunningRide(ride: String, id: String) {
        // The message is expected as "status|origin|destination|date"; fewer than four
        // pipe-separated parts throws an IndexOutOfBoundsException. The destination part may be
        // empty and is then left out, e.g. "Waiting|Main St||10:00".
        val responseStatus = ride.split("|")
        // msg is built but not passed to ExistingRideDialog, which receives the raw parts instead.
        val msg =
            resources.getString(R.string.already_have_ride) + ": \n" +
            resources.getString(R.string.initial) + ": " + responseStatus[1] + "\n" +
            (if (responseStatus[2].isNotEmpty())
                resources.getString(R.string.destination) + ": " + responseStatus[2] + "\n"
            else "") +
            resources.getString(R.string.date) + ": " + responseStatus[3] + "\n" +
            "Status: ${responseStatus[0]}" + "\n" +
            resources.getString(R.string.request_new_or_view) + "\n"

        ExistingRideDialog.newInstance(responseStatus[3], responseStatus[1], responseStatus[2], responseStatus[0])
            .apply {
                // Following the existing ride re-arms every check so a later new request starts
                // fully verified.
                setOnPositive {
                    verifyClassificator = true
                    verifySurvey = true
                    selectedContract = ""
                    verifyFixedPrice = true
                    verifyDuplicity = true
                    followRide(id)
                }
                // Requesting anyway skips the fixed-price and duplicity checks, since the user has
                // just confirmed the duplicate; the classifier and survey flags stay as they were.
                setOnNegative {
                    verifyFixedPrice = false
                    verifyDuplicity = false
                    startRideRequest()
                }
            }.show(supportFragmentManager, "existing_ride_dialog")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the first grant result is checked, so the call starts when the first requested
            // permission was granted; a cancelled request arrives with empty results and does
            // nothing.
            1112 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    solicitationService.startCall(this@MainActivity)
                }
                return
            }
        }
    }

    override fun getActCurrentStep(): String? = currentStep

    override fun setupStep(step: String) {
        // Asking for the step already shown is ignored, so the step setup is never rerun and
        // lastStep is not overwritten with the same value.
        if (currentStep != step) {
            lastStep = currentStep
            currentStep = step
            // An unknown step name still updates currentStep and lastStep but runs no setup.
            when (step) {
                "1" -> setupStepOne()
                "2" -> setupStepTwo()
                "3" -> setupStepThree()
                "mapDestination" -> setupDestinationStepOne()
                "confirmAddress" -> setupStepConfirmAddress()
                "confirmFixedPrice" -> setupStepConfirmFixedPrice()
            }
        }
    }

    /**
     * Returning to step one stops the ride-status polling and cancels any pending status request
     * so stale status results do not move the screen after the reset.
     */
    private fun setupStepOne() {
        mMainPresenter.runnableStatusRide?.let {
            mMainPresenter.handlerStatusRide.removeCallbacks(it)
        }
        shouldConfirmInvoiceData = true
        attendanceService.apply {
            confirmedAddress = false
            confirmedFixedPrice = false
        }
        solicitationService.cancelRequest(SolicitationService.Requests.GET_STATUS_RIDE)
        dataManager.setIsFastBoarding(false)
        fastBoardingData = DriverByCodeModel()
        // The coupon is removed and then checked again so the voucher state is rebuilt from
        // scratch for the new request.
        removeCouponVoucher()
        checkCouponVoucher()
        activityMainBinding.appBarMain.contentMain.buttonBubbleChat.visibility = View.GONE

        checkEstimativeText(false)
        mMainPresenter.setupStepOne(this)
    }

    /**
     * Ajusta o texto do botão de solicitar corrida conforme o tipo de veículo e a versão do layout.
     */
    private fun setupBtnRequestRide() {
        // The "Taxi" receiver is ignored by the block; the text comes only from vehicleType. It is
        // then lowercased and only its first character is capitalised.
        var requestText = "Taxi".let {
            when (vehicleType) {
                VehicleType.AUTOMOBILE.type -> resources.getString(R.string.request_taxi, "Taxi")
                VehicleType.MOTORCYCLE.type -> resources.getString(R.string.request_taxi, getString(R.string.motocycle))
                VehicleType.TOW_TRUCK.type -> resources.getString(R.string.request_taxi, getString(R.string.tow_truck))
                else -> resources.getString(R.string.request_taxi, getString(R.string.vehicle))
            }
        }.lowercase().replaceFirstChar { it.titlecase() }

        // With "CATEGORIA", a selected category whose name is null keeps the already formatted
        // text unwrapped, while no selection wraps it a second time in request_taxi.
        if (paramBtnRequestRideText == "CATEGORIA") {
            requestText = if (attendanceService.categorySelected != null) {
                val categoryName = attendanceService.categorySelected?.name
                if (categoryName != null) {
                    getString(R.string.request) + " " + categoryName
                } else {
                    requestText
                }
            } else {
                resources.getString(R.string.request_taxi, requestText)
            }
        } else {
            requestText = resources.getString(R.string.request_taxi, requestText)
        }

        if (modeRequestRide == "v2") {
            // In "v2" with payment chosen after advancing, the button reads as a continue action
            // until a payment is selected.
            if (paymentMethodButtonDisplayMode == "apos_avancar") {
                if (attendanceService.selectedPayment == null) {
                    requestText = resources.getString(R.string.text_continue)
                }
            }
            activityMainBinding.appBarMain.contentMain.btnRequestV2.text = requestText
        } else {
            activityMainBinding.appBarMain.contentMain.btnRequest.text = requestText
        }
    }

    companion object {
        /**
         * The instance field is not assigned in this class; calling getInstance before it is set
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: MainActivity
        fun getInstance() = instance
    }
}
