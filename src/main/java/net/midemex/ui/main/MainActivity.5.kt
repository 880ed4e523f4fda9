package net.midemex.ui.main

import android.content.Intent
import android.location.Location
import android.os.Build
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.launch
import net.midemex.R
import net.midemex.components.AddressType
import net.midemex.data.DataManager
import net.midemex.enums.SmsValidationInitiator
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.model.AddressModel
import net.midemex.model.CouponVoucher
import net.midemex.model.DriverByCodeModel
import net.midemex.model.PointInterestAddressModel
import net.midemex.service.AttendanceService
import net.midemex.service.UserService
import net.midemex.ui.pointInterest.PointInterestFlowActivity
import net.midemex.util.Utils

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView,
        NavigationView.OnNavigationItemSelectedListener,
        ConnectivityReceiver.ConnectivityReceiverListener {

    private lateinit var attendanceService: AttendanceService

    lateinit var dataManager: DataManager

    lateinit var userService: UserService
    private var uiSurvey: String? = null

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == 4 && resultCode == 5 -> {
                data?.let { mapHelper.setAddressPosition(it) }
            }

            (requestCode == 60 && resultCode == RESULT_OK) || (requestCode == 10 && resultCode == 60) -> {
                checkUserIsLoggedIn(true)
            }

            requestCode == 2 && resultCode == 3 -> {
                menuHelper.checkMenuLayout()
                // With no data intent this yields true, so authorizations are shown; with data but
                // no extra it yields false.
                val showAuthorizations = data?.getBooleanExtra("showAuthorizations", false) ?: true
                checkUserIsLoggedIn(showAuthorizations)
                mapHelper.getLocationByWs(mapHelper.initAddressModel)
            }

            requestCode == 43 && resultCode == 43 -> {
                // Same default as above: null data means true, a present intent without the extra
                // means false.
                val showAuthorizations = data?.getBooleanExtra("showAuthorizations", false) ?: true
                checkUserIsLoggedIn(showAuthorizations)
                checkEnableAddCouponVoucher()
            }

            // This branch must stay after the requestCode 2 / resultCode 3 branch; order among
            // cases matters because when takes the first match.
            requestCode == 2 && resultCode == 43 -> {
                setupStep("1")
                menuHelper.checkMenuLayout()
                checkEnableAddCouponVoucher()
            }

            requestCode == 6 && resultCode == 7 -> {
                // Clearing before addAll makes lastPreferencesList an exact copy of the current
                // selection rather than an accumulation.
                attendanceService.lastPreferencesList.clear()
                attendanceService.lastPreferencesList.addAll(attendanceService.selectedPreferences)
                lifecycleScope.launch { checkPreferences() }
            }

            requestCode == 8 && resultCode == 9 -> {
                data?.let {
                    checkSchedule(data.getBooleanExtra("schedule", false))
                }
            }

            requestCode == 10 && resultCode == 11 -> {
                activityMainBinding.appBarMain.contentMain.btnPaymentV2.visibility =
                    android.view.View.VISIBLE
                mMainPresenter.calculateFrameBottom2ChildrenHeight()
                // checkPayment runs to completion before setupBtnRequestRide inside the same
                // coroutine, so the button sees the updated payment state.
                lifecycleScope.launch {
                    checkPayment()
                    setupBtnRequestRide()
                }
            }

            (requestCode == 12 || requestCode == 14) && resultCode == 13 -> {
                data?.let {
                    // The "!!" throws if the result intent carries no "idRide" string.
                    followRide(data.getStringExtra("idRide")!!.toString())
                }
            }

            requestCode == 12 && resultCode == 62 -> {
                data?.let {
                    val idRide = data.getStringExtra("idRide")
                    val archive = data.getStringExtra("archive")

                    // Both values are required; a reorder is skipped silently if either is null or
                    // empty.
                    if (!idRide.isNullOrEmpty() && !archive.isNullOrEmpty())
                        reorderRide(idRide, archive)
                }
            }

            requestCode == 18 && resultCode == 19 -> {
                menuHelper.checkMenuLayout()
                setupStep("1")
            }

            requestCode == 34 && resultCode == 35 -> {
                menuHelper.checkMenuLayout()
                setupStep("1")
                data?.let {
                    // The ride id arrives as an Int and is compared as a String; a missing extra
                    // becomes "0", which only matches if the pending id is "0".
                    val idRide = data.getIntExtra("idRide", 0).toString()
                    // Only the result for the ride currently pending payment closes the loading
                    // dialog and clears its data; other rides leave it open.
                    if (idRide == dataManager.pendingPaymentRideId) {
                        dataManager.clearPedingPaymentData()
                        dialogLoadingPayment.dismiss()
                    }
                }
            }

            requestCode == 22 && resultCode == 23 -> {
                setClassificators()
            }

            requestCode == 24 && resultCode == 25 -> {
                menuHelper.checkMenuLayout()

                // A missing config value, or any text other than "true" (case ignored), disables
                // SMS validation here.
                val valida = configService.getConfigWithName("valida_usuario_sms")
                if (valida != null && valida.toBoolean()) {
                    // If the login has no email, the SMS confirmation cannot be opened, so the
                    // user is told to log in again and the handler returns early.
                    if (dataManager.dataLogin_2.email == null) {
                        Utils.showBasicDialog(
                            this,
                            getString(R.string.attention),
                            getString(R.string.theres_something_wrong_with_your_account_please_log_in_again)
                        )
                        { }
                        return
                    }
                    val email = dataManager.dataLogin_2.email
                    openSmsConfirmationActivity(email, SmsValidationInitiator.PROFILE)
                }
            }

            requestCode == 38 && resultCode == 39 -> {
                data?.let {
                    // The "!!" throws if the intent lacks "uiSurvey"; setSolicitationData still
                    // runs when data is null.
                    uiSurvey = data.getStringExtra("uiSurvey")!!.toString()
                }
                setSolicitationData()
            }

            requestCode == 47 && resultCode == 48 -> {
                data?.let {
                    // The unchecked cast throws if the extra is missing or of another type.
                    val driverByCode = data.getSerializableExtra("driverByCode") as DriverByCodeModel
                    startFastBoarding(driverByCode)
                }
            }

            requestCode == 4 && resultCode == 49 -> setupStep("mapDestination")

             // Matches resultCode 51 from any request code, so every specific pairing that should
             // win over it has to sit above this branch.
             resultCode == 51 -> {
                // A missing extra or a missing data intent counts as success; only an explicit
                // false takes the failure path.
                if (data?.getBooleanExtra("stSucesso", true) != false) {
                    dialogLoadingPayment.findViewById<TextView>(R.id.btnPositive)!!.visibility =
                        android.view.View.GONE
                    dialogLoadingPayment.findViewById<TextView>(R.id.btnNegative)!!.visibility =
                        android.view.View.GONE
                    checkPendingPayment()
                } else {
                    dialogLoadingPayment.dismiss()
                    dataManager.clearPedingPaymentData()
                    setupStep("1")
                    Toast.makeText(
                        this,
                        getString(R.string.operation_failed),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            resultCode == 54 -> {
                data?.let {
                    // The unchecked cast throws if "couponVoucher" is absent or not a
                    // CouponVoucher.
                    val couponVoucher = data.getSerializableExtra("couponVoucher") as CouponVoucher
                    attendanceService.selectedCouponVoucher = couponVoucher
                    checkCouponVoucher()
                    lifecycleScope.launch { checkEstimativeType() }
                }
            }

            // Matches resultCode 55 from any request: the session is ended and login is opened
            // without further checks.
            resultCode == 55 -> {
                userService.logout(dataManager, menuHelper)
                openLoginActivity(false)
            }

            requestCode == 4 && resultCode == 63 -> {
                // API 33 added the typed getSerializableExtra; older versions use the untyped call
                // with a safe cast, giving null on mismatch.
                val addressType: AddressType? = if (Build.VERSION.SDK_INT >= 33) {
                    data?.getSerializableExtra("addressType", AddressType::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    data?.getSerializableExtra("addressType") as? AddressType
                }

                // Destination searches start from the destination only when one is already set;
                // otherwise the pickup address is the base.
                val baseAddress = mapHelper.initAddressModel.let { base ->
                    if (addressType == AddressType.DESTINY && mapHelper.destinationAddressModel.isSet) mapHelper.destinationAddressModel else base
                }
                // Without a readable address type the point-of-interest flow is not opened.
                if (addressType != null) {
                    openPointInterest(addressType = addressType, selectedAddress = baseAddress)
                }
            }

            // Request 64 is the one launched by openPointInterest; its result carries the chosen
            // address and which side it applies to.
            requestCode == 64 && resultCode == RESULT_OK -> {
                val addressType: AddressType? = if (Build.VERSION.SDK_INT >= 33) {
                    data?.getSerializableExtra("result_address_type", AddressType::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    data?.getSerializableExtra("result_address_type") as? AddressType
                }
                val address: PointInterestAddressModel? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data?.getSerializableExtra(
                            "result_address",
                            PointInterestAddressModel::class.java
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        data?.getSerializableExtra("result_address") as? PointInterestAddressModel
                    }
                address?.let {
                    // Step "2" is set before the map receives the new address.
                    setupStep("2")
                    val addressModel = AddressModel("").apply {
                        isSet = true
                        id = address.CdEnderecoPontoInteresse
                        place = address.DsLogradouro
                        number = address.DsNumero
                        neighborhood = address.DsBairro
                        city = address.DsCidade
                        state = address.DsEstado
                        // CdPais is stored as text in the address model.
                        countryCod = address.CdPais.toString()
                        completeAddress = address.DsEnderecoCompleto
                        zipCode = address.NrCep
                        this.addressType = net.midemex.adapter.AddressType.PLACES
                        // The provider name is empty because this Location only carries
                        // coordinates.
                        setLatLng(Location("").apply {
                            latitude = address.NrLatitude
                            longitude = address.NrLongitude
                        })
                    }
                    // Any type other than INITIAL, including null, is applied to the destination.
                    if (addressType == AddressType.INITIAL) {
                        addressModel.type = "init"
                        mapHelper.initAddressModel = addressModel
                        mapHelper.setAddressPosition(mapHelper.initAddressModel)
                    } else {
                        addressModel.type = "destiny"
                        mapHelper.destinationAddressModel = addressModel
                        mapHelper.setAddressPosition(mapHelper.destinationAddressModel)
                    }
                }
            }
        }
    }

    /**
     * Abre o Point of Interest Flow Activity
     */
    fun openPointInterest(addressType: AddressType, selectedAddress: AddressModel) {
        val intent = Intent(this, PointInterestFlowActivity::class.java).apply {
            // These extra keys must match the names PointInterestFlowActivity reads.
            putExtra("extra_address_typ", addressType)
            putExtra("extra_base_address", selectedAddress)
        }
        startActivityForResult(intent, 64)
    }

}
