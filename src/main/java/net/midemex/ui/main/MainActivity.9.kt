package net.midemex.ui.main

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.launch
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.service.AttendanceService
import net.midemex.service.SurveyService
import net.midemex.service.UserService
import net.midemex.ui.survey.SurveyActivity
import net.midemex.util.Utils

class MainActivity: AppCompatActivity(), OnMapReadyCallback, MainMvpView, NavigationView.OnNavigationItemSelectedListener, ConnectivityReceiver.ConnectivityReceiverListener  {

    lateinit var dataManager: DataManager
    lateinit var userService: UserService
    private lateinit var attendanceService: AttendanceService

    private var favoriteDestinationNumberUpdated = false
    private var favoriteOriginNumberUpdated = false
    private var referenceAsked = false
    private var requiredDestination = false
    private var requiredNumberDestination = false
    private var requiredReference = false
    private var requiredNumberOrigin = false
    private var askReference = false

    private var modeRequestRide: String? = null

    private var verifyFixedPrice = false
    private var verifyClassificator = false
    private var verifySurvey = false

    private var uiSurvey: String? = null

    var shouldConfirmInvoiceData = false

    /**
     * Gate sequence for a ride request: each check that fails opens the screen or dialog that
     * resolves it and returns, and the callback that finishes that step calls back in here, so the
     * checks run again from the top until every one passes and setSolicitationData runs.
     */
    private fun startRideRequest() {
        if (!dataManager.loggedInMode!!) {
            openLoginActivity()
            return
        }
        val dataLogin = dataManager.dataLogin_2
        if (dataLogin.nome == "" || dataLogin.celular == "" || dataLogin.nome == null || dataLogin.celular == null) {
            openPersonalInf()
            return
        }

        // The origin number is checked before any other address rule, so a missing origin number
        // is fixed before the destination. The flag records whether the address came from a
        // favorite ("F"), so the edited number can be written back to it.
        if (requiredNumberOrigin &&
            (mapHelper.initAddressModel.number == "" || mapHelper.initAddressModel.number == null)) {
            Toast.makeText(this, resources.getString(R.string.number_required), Toast.LENGTH_SHORT).show()
            openAddressEditModal(mapHelper.initAddressModel)
            favoriteOriginNumberUpdated = mapHelper.initAddressModel.source == "F"
            return
        }

        // Only checked when a destination has been entered at all. An empty completeAddress means
        // no destination, and this check is skipped.
        if (requiredNumberDestination &&
            mapHelper.destinationAddressModel.completeAddress != "" &&
            (mapHelper.destinationAddressModel.number == "" || mapHelper.destinationAddressModel.number == null)) {
            Toast.makeText(this, resources.getString(R.string.number_required), Toast.LENGTH_SHORT).show()
            openAddressEditModal(mapHelper.destinationAddressModel)
            favoriteDestinationNumberUpdated = mapHelper.destinationAddressModel.source == "F"
            return
        }

        // The destination is required either by this screen's setting or by the selected category
        // (StObrigaDestino == 1).
        if (requiredDestination || (attendanceService.categorySelected?.StObrigaDestino == 1)) {
            if (!mapHelper.destinationAddressModel.isSet) {
                Toast.makeText(this,
                    resources.getString(R.string.enter_destination),
                    Toast.LENGTH_SHORT
                ).show()
                openAddressModal(mapHelper.destinationAddressModel)
                return
            }
        }

        if (attendanceService.selectedPayment == null) {
            Toast.makeText(this,
                resources.getString(R.string.select_payment),
                Toast.LENGTH_SHORT
            ).show()
            openPayments()
            return
        }

        // The confirmation runs asynchronously and this pass ends. On success the flag is cleared
        // before re-entering, so this gate is not hit again; on failure it stays set and the next
        // attempt asks again.
        if (shouldConfirmInvoiceData && !dataManager.dontConfirmInvoiceDataAgain && attendanceService.selectedPayment != null) {
            lifecycleScope.launch {
                userService.dialogConfirmInvoiceData(this@MainActivity, attendanceService.selectedPayment!!.cdFormaPagamento) {
                    if (it.success) {
                        shouldConfirmInvoiceData = false
                        startRideRequest()
                    } else {
                        it.message?.let { message ->
                            if (message.isNotEmpty()) {
                                Toast.makeText(this@MainActivity, it.message, Toast.LENGTH_LONG).show()
                            }
                        }
                        shouldConfirmInvoiceData = true
                    }
                }
            }
            return
        }

        // The address confirmation step applies only to the "v2" request mode, and only when a
        // destination is required or present.
        if (modeRequestRide == "v2" && (requiredDestination || mapHelper.destinationAddressModel.isSet)) {
            if (!attendanceService.confirmedAddress) {
                setupStep("confirmAddress")
                return
            }
        }

        // Fast boarding skips the pickup reference prompt. referenceAsked stops the dialog from
        // repeating once it has been shown for this attempt.
        if (!dataManager.isFastBoarding) {
            if ((askReference || requiredReference) && !referenceAsked && mapHelper.initAddressModel.reference == "") {
                dialogReference()
                return
            }
        }

        // The fixed price terms are shown only outside "v2" mode, and only when the category has
        // non-empty terms text.
        if (modeRequestRide != "v2") {
            if (verifyFixedPrice) {
                val dsPrecoFixo = attendanceService.categorySelected?.DsPrecoFechadoTermo ?: ""
                if (dsPrecoFixo != "") {
                    dialogFixedPrice(dsPrecoFixo)
                    return
                }
            }
        }

        // Always true here, because a null payment already returned above; the block still reads
        // the payment through non-null assertions.
        if (attendanceService.selectedPayment != null) {

            // Default to the logged-in client and authorized person. A selected coupon or voucher
            // replaces both ids, so the classificator page is opened for the voucher's owner.
            var clientId = dataLogin.pessoaCliente
            var authorizationId = dataLogin.pessoaAutorizado

            attendanceService.selectedCouponVoucher?.let {
                clientId = it.clientId
                authorizationId = it.authorizationId
            }

            // Classificator "1" opens an editable page that does not auto-validate. "2" opens a
            // read-only page that auto-validates. Both end the pass here.
            if (verifyClassificator && (attendanceService.selectedPayment!!.stClassificador == "1" ||
                        attendanceService.selectedPayment!!.stClassificador == "2")
            ) {
                if (attendanceService.selectedPayment!!.stClassificador == "1") {
                    openClassificatorsPage("0", clientId, authorizationId, autoValidate = false, canAdd = true)
                    return
                }
                if (attendanceService.selectedPayment!!.stClassificador == "2") {
                    openClassificatorsPage("0", clientId, authorizationId, autoValidate = true, canAdd = false)
                    return
                }
                return
            }

            // Only reached when the classificator is neither "1" nor "2". For a contract payment,
            // a contract number of "0" means none is known yet, so the user is asked for one
            // before the classificator page is opened.
            if (verifyClassificator && attendanceService.selectedPayment!!.stContrato == 1) {
                val nrContrato = attendanceService.selectedPayment!!.nrContrato
                if (nrContrato == "0") {
                    dialogContractNumber()
                    return
                } else {
                    openClassificatorsPage(nrContrato, clientId, authorizationId, autoValidate = false, canAdd = true)
                    return
                }
            }

        }

        // Cleared before the survey check, so survey answers from an earlier attempt do not carry
        // into this request.
        uiSurvey = ""
        if (verifySurvey && attendanceService.categorySelected?.CdEnquete != null) {
            checkCategorySurvey()
            return
        }

        setSolicitationData()
    }

    private fun checkCategorySurvey() {
        val surveyService = SurveyService(dataManager)
        // On success the survey is handed to the application object so SurveyActivity can read it.
        // Its result comes back under request code 38.
        surveyService.getSurvey(attendanceService.categorySelected!!.CdEnquete) {
            if (!it.success) {
                Utils.showBasicDialog(this, getString(R.string.attention), it.message) {}
            } else {
                surveyService.setSurveyArray(it.dataList!!)
                (application as MvpApp).setSurveyService(surveyService)
                startActivityForResult(Intent(this, SurveyActivity::class.java), 38)
            }
        }
    }

    private fun dialogAddress() {
        val view = layoutInflater.inflate(R.layout.form_address_not_found, null)
        val editTextAddress            = view.findViewById(R.id.editTextAddress) as EditText
        val editTextNumber             = view.findViewById(R.id.editTextNumber) as EditText

        editTextAddress.requestFocus()

        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the keyboard open for the address field. Every way out of the dialog (enter on
        // the number field, confirm, cancel) hides it again.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)

        editTextNumber.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                    inputMethodManager.hideSoftInputFromWindow(view.windowToken,0)
                    return true
                }
                return false
            }
        })

        Utils.showViewDialog(this,
            resources.getString(R.string.address_not_found),
            resources.getString(R.string.address_not_found_text),
            R.drawable.round_warning_24dp,
            view,
            resources.getString(R.string.change),
            resources.getString(R.string.cancel),
            {
                // The street is required and the number is optional; an empty street only shows a
                // toast and does not retry.
                if (editTextAddress.text.toString() == "") {
                    Toast.makeText(this,
                        resources.getString(R.string.all_required),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    verifyAddressDialog(editTextAddress.text.toString(),
                        editTextNumber.text.toString())
                }
                inputMethodManager.hideSoftInputFromWindow(view.windowToken,0)
            },
            {
                inputMethodManager.hideSoftInputFromWindow(view.windowToken,0)
            })
    }

    private fun verifyAddressDialog(place: String, number: String?) {
        // Example: place "Rua A" and number "12" give "Rua A, 12". A null or empty number leaves
        // just "Rua A".
        val completeAddress = place + (if (number != null && number != "") ", $number" else "")
        mapHelper.initAddressModel.place = place
        mapHelper.initAddressModel.number = number
        mapHelper.initAddressModel.completeAddress = completeAddress
        // Marks the origin as typed in by hand ("N"), which is different from a favorite ("F").
        mapHelper.initAddressModel.source = "N"
        mapHelper.initAddressModel.type = "init"
        setupStep("2")
    }

}
