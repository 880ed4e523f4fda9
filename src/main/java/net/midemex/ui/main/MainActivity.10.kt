package net.midemex.ui.main

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.service.AttendanceService
import net.midemex.service.SolicitationService
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.util.Utils

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView,
    NavigationView.OnNavigationItemSelectedListener,
    ConnectivityReceiver.ConnectivityReceiverListener {

    lateinit var dataManager: DataManager

    // Serviços
    private lateinit var attendanceService: AttendanceService
    lateinit var solicitationService: SolicitationService

    private lateinit var dialogLoading: Dialog

    // Atributos de criação de solicitação
    private var referenceAsked = false
    private var requiredReference = false

    private var verifyFixedPrice = false
    private var verifyClassificator = false
    private var selectedContract: String? = null
    private var verifyDuplicity = false

    private fun dialogReference() {
        // Cria form do dialog
        val view = layoutInflater.inflate(R.layout.form_reference, null)

        val mapHelper = mapHelper
        val initAddress = mapHelper.initAddressModel
        val completeAddress = initAddress.completeAddress
        val editText: EditText = view.findViewById(R.id.editText)
        editText.requestFocus()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is forced open because the field gets focus before the dialog is on screen.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        // Enter only hides the keyboard. It neither submits nor closes the dialog.
        editText.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                true
            } else false
        }

        // Exibe dialog com confirmação de endereço
        val confirmAddress = resources.getString(R.string.confirm_address)
        val addReference = resources.getString(R.string.add_reference)
        // The full start address is shown so the user can confirm it before adding a reference.
        val message = "$completeAddress. \n$addReference"

        val icon = R.drawable.round_warning_24dp
        val positiveButton = resources.getString(R.string.confirm)
        val negativeButton = resources.getString(R.string.cancel)

        Utils.showViewDialog(this, confirmAddress, message, icon, view, positiveButton, negativeButton, {
            // When a reference is required, an empty field keeps the dialog's flow from going on:
            // only a toast is shown and startRideRequest is not called.
            if (requiredReference && editText.text.toString() == "") {
                val required = resources.getString(R.string.reference_required)
                Toast.makeText(this, required, Toast.LENGTH_SHORT).show()
            } else {
                // Marking the reference as asked before restarting the request keeps
                // startRideRequest from opening this dialog again.
                referenceAsked = true
                // Caso as exigências da referência estiverem cumpridas, a referência é anexada a solicitação
                val initAddressModel = this@MainActivity.mapHelper.initAddressModel
                initAddressModel.reference = editText.text.toString()

                startRideRequest()
            }
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }, {
            // Cancelling resets the flag, so the next request attempt asks for the reference
            // again.
            referenceAsked = false
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        })
    }

    // Exibe dialog com tarifa fixa
    private fun dialogFixedPrice(message: String) {
        val view = layoutInflater.inflate(R.layout.form_text, null)
        val textViewForm: TextView = view.findViewById(R.id.textViewForm)

        Utils.textViewHtml(textViewForm, message)

        val attention = resources.getString(R.string.attention)
        val icon = R.drawable.round_warning_24dp
        val positiveButton = resources.getString(R.string.confirm)
        val negativeButton = resources.getString(R.string.cancel)

        Utils.showViewDialog(this, attention, "", icon, view, positiveButton, negativeButton, {
            // Confirming the fixed price turns off its check and turns on the duplicity check
            // before the request flow runs again.
            verifyFixedPrice = false
            verifyDuplicity = true
            startRideRequest()
        }, {
            // Cancelling keeps the fixed price check on, so the next attempt shows this dialog
            // again.
            verifyFixedPrice = true
        })
    }

    private fun dialogContractNumber() {
        val view2 = layoutInflater.inflate(R.layout.form_reference, null)

        val editText: EditText = view2.findViewById(R.id.editText)
        editText.requestFocus()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        val attention = resources.getString(R.string.contract_number)
        val enterText = resources.getString(R.string.enter_contract_number)
        val icon = R.drawable.round_warning_24dp
        val positiveButton = resources.getString(R.string.submit)
        val negativeButton = resources.getString(R.string.cancel)

        Utils.showViewDialog(this, attention, enterText, icon, view2, positiveButton, negativeButton, {
            // This check is gated by requiredReference rather than a contract-specific flag, so an
            // empty contract number is only blocked when a reference is required.
            if (requiredReference && editText.text.toString() == "") {
                val required = resources.getString(R.string.contract_number_required)
                Toast.makeText(this, required, Toast.LENGTH_SHORT).show()
            } else {
                validContractNumber(editText.text.toString())
            }
            imm.hideSoftInputFromWindow(view2.windowToken, 0)
        }, {
            imm.hideSoftInputFromWindow(view2.windowToken, 0)
        })
    }

    private fun validContractNumber(contract: String){
        val dataLogin = dataManager.dataLogin_2
        var clientId = dataLogin.pessoaCliente
        var authorizationId = dataLogin.pessoaAutorizado

        // A selected coupon voucher overrides the client and authorization ids taken from the
        // login data.
        val coupon = attendanceService.selectedCouponVoucher
        if (coupon != null) {
            clientId = coupon.clientId
            authorizationId = coupon.authorizationId
        }

        dialogLoading.show()

        // The payment must already be selected before this dialog is reached. A null value throws
        // here before the loading dialog can be hidden.
        val selectedPayment = attendanceService.selectedPayment!!
        solicitationService.validContractNumber(this, contract, selectedPayment.cdFormaPagamento){ returned ->
            dialogLoading.hide()
            // The contract is cleared before the result is checked, so a failed validation leaves
            // no contract attached to the request.
            selectedContract = ""
            if(!returned.success){
                Utils.showBasicDialog(this, getString(R.string.attention), returned.message!!) {}
                return@validContractNumber
            }

            // A "1" in the response data sends the user to the classificators screen with the
            // contract kept in selectedContract. Any other value stores the contract, clears the
            // classificator and duplicity checks and resumes the request straight away.
            if (returned.data == "1") {
                openClassificatorsPage(contract, clientId!!, authorizationId!!, false, true)
            } else {
                selectedContract = contract
                verifyClassificator = false
                verifyDuplicity = false
                startRideRequest()
            }
        }
    }

    // Abertura da tela de classificadores
    private fun openClassificatorsPage(contract: String, clientId: String, authorizationId: String, autoValidate: Boolean, canAdd: Boolean){
        // The contract is stored before launching so it is still available when the classificators
        // result returns.
        selectedContract = contract
        val intent = Intent(this, ClassificatorsActivity::class.java)
        intent.putExtra("clientId", clientId)
        intent.putExtra("authorizationId", authorizationId)
        intent.putExtra("autoValidate", autoValidate)
        intent.putExtra("canAdd", canAdd)
        // Request code 22 identifies the classificators result when it comes back to this
        // activity.
        startActivityForResult(intent, 22)
    }

}
