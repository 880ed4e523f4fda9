package net.midemex.ui.main

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import java.text.SimpleDateFormat
import net.midemex.data.DataManager
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.model.DriverByCodeModel
import net.midemex.model.SolicitationModel
import net.midemex.service.AttendanceService
import net.midemex.service.SolicitationService
import net.midemex.util.Utils

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView,
        NavigationView.OnNavigationItemSelectedListener,
        ConnectivityReceiver.ConnectivityReceiverListener {
    private lateinit var dialogLoading: Dialog
    
    private var favoriteDestinationNumberUpdated = false
    private var favoriteOriginNumberUpdated = false
    private var isSolicitationRunning = false
    private var modeRequestRide: String? = null
    private var selectedContract: String? = null
    private var verifyDuplicity = false
    private var uiSurvey: String? = null
    
    private var objectSolicitation = SolicitationModel()
    private lateinit var fastBoardingData: DriverByCodeModel
    private lateinit var attendanceService: AttendanceService
    
    internal lateinit var solicitationService: SolicitationService
    internal lateinit var dataManager: DataManager
    
    private fun setSolicitationData() {
        // When autorizationCount is non-zero the previous SolicitationModel is kept and its data
        // maps are reassigned below, so a retry reuses the same object instead of a fresh one.
        if (solicitationService.autorizationCount == 0) {
            objectSolicitation = SolicitationModel() //Clear data objectSolicitation
        }
        val dataLogin = dataManager.dataLogin_2
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val telephonyManager = (application.getSystemService(Context.TELEPHONY_SERVICE) as(TelephonyManager))
        // The line number is sent only when READ_PHONE_NUMBERS is granted and the value is
        // non-null; in every other case the field is an empty string, never null.
        val permissionReadPhoneNumbers = if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED && telephonyManager.line1Number != null) {
            telephonyManager.line1Number
        } else {
            ""
        }
        
        // The SIM serial is read only below API 29 and only with READ_PHONE_STATE granted;
        // otherwise an empty string is sent.
        val simCode = if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < 29 && telephonyManager.simSerialNumber != null) {
            telephonyManager.simSerialNumber
        } else {
            ""
        }
        var taxiClientId = dataLogin.pessoaCliente
        val couponVoucher = attendanceService.selectedCouponVoucher
        // A selected coupon voucher overrides the logged-in client id, so the ride is attributed
        // to the voucher's client.
        if (couponVoucher != null) {
            taxiClientId = couponVoucher.clientId
        }
        val personalData = mapOf(
            Pair("cdPessoaUsuario", dataLogin.id),
            Pair("cdPessoaCliente", taxiClientId),
            Pair("dsUsuario", dataLogin.email),
            Pair("nrTelefone", dataLogin.celular),
            Pair("dsNomePassageiro", dataLogin.nome),
            Pair("nrTelefoneReal", permissionReadPhoneNumbers),
            Pair("dsDadosTelefone", ""),
            Pair("nrIMEI", androidId),
            Pair("nrTelefoneSim", simCode),
            Pair("cdTipoPlataforma", 2),  //IMPORTANTE: sempre 2
            Pair("dsJIDUsuario", dataManager.jabberId!!)
        )
        objectSolicitation.personalData = personalData
        
        val initAddress = mapHelper.initAddressModel
        val destAddress = mapHelper.destinationAddressModel
        var place = initAddress.place
        // With no place name, the street part is derived from completeAddress: "Rua A, 10 -
        // Centro" gives "Rua A", "Rua B - Centro" gives "Rua B", and text with no " - " is used
        // whole.
        if (place == null || place == "") {
            if (initAddress.completeAddress.contains(" - ")) {
                val completeAddressSplit = initAddress.completeAddress.split(" - ")
                place = if (completeAddressSplit [0].contains(",")) {
                    completeAddressSplit[0].split(",")[0]
                } else {
                    completeAddressSplit[0]
                }
            } else {
                place = initAddress.completeAddress
            }
        }
        val addressData = mapOf(
            Pair("cdEnderecoOrigem", initAddress.id),
            Pair("dsLogradouroOrigem", place),
            Pair("nrLatitudeOrigem", initAddress.lat),
            Pair("nrLongitudeOrigem", initAddress.lng),
            Pair("dsNumeroOrigem", initAddress.number),
            Pair("dsBairroOrigem", initAddress.neighborhood),
            Pair("nrCepOrigem", initAddress.zipCode),
            Pair("dsCidadeOrigem", initAddress.city),
            Pair("dsReferenciaOrigem", initAddress.reference),
            Pair("nrLatitudeReal", if (mapHelper.isCurrentLocationInitialized) mapHelper.currentLocation.latitude else ""),
            Pair("nrLongitudeReal", if (mapHelper.isCurrentLocationInitialized) mapHelper.currentLocation.longitude else ""),
            Pair("dsLogradouroDestino", if (destAddress.isSet) destAddress.completeAddress else ""),
            Pair("nrLatitudeDestino", if (destAddress.isSet) destAddress.lat else 0),
            Pair("nrLongitudeDestino", if (destAddress.isSet) destAddress.lng else 0),
            Pair("dsCidadeDestino", if (destAddress.isSet) destAddress.city else ""),
            Pair("dsBairroDestino", if (destAddress.isSet) destAddress.neighborhood else ""),
            Pair("dsSourceOrigem", initAddress.source),
            Pair("dsSourceDestino", if (destAddress.isSet) destAddress.source else ""),
            Pair("cdEnderecoDestino", if (destAddress.isSet) destAddress.id else ""),
            Pair("stAtualizarFavoritoOrigem",if (favoriteOriginNumberUpdated) "1" else "0"),
            Pair("stAtualizarFavoritoDestino",if (favoriteDestinationNumberUpdated) "1" else "0"),
            Pair("nrCepDestino",if (destAddress.isSet) destAddress.zipCode else "")
        )
        objectSolicitation.addressData = addressData
        val formatterDate = SimpleDateFormat("dd/MM/yyyy")
        val formatterTime = SimpleDateFormat("HH:mm")
        var preferences  = attendanceService.preferencesString
        // The selected category's estimates replace the general ones
        var finalValue = attendanceService.estimatedValue
        var finalDistance = attendanceService.estimatedDistance
        var value = attendanceService.cdTaximeterValueEstimated
        val categorySelected = attendanceService.categorySelected
        // The selected category's value, distance and taximeter code replace the general estimates
        // only when a category is chosen.
        if (categorySelected != null) {
            finalValue = categorySelected.VlEstimado
            finalDistance  = categorySelected.VlDistancia
            value  = categorySelected.CdTaximetroValorEstimado
            
            // In mode "v2", a fixed-price category must be confirmed first; this returns before
            // the request and before the loading dialog, and leaves isSolicitationRunning
            // unchanged.
            if (modeRequestRide == "v2" && categorySelected.StPrecoFechado == "1") {
                if (!attendanceService.confirmedFixedPrice) {
                    setupStep("confirmFixedPrice")
                    return
                }
            }
        }
        val preferenceData = mapOf(
            Pair("cdAtendimentoCategoria", attendanceService.cdCategorySelected),
            Pair("cdFormaPagamento", attendanceService.selectedPayment!!.cdFormaPagamento),
            Pair("stAgendamento", if (attendanceService.isSchedule) 1 else 0),
            Pair("dtAgenda", if (attendanceService.isSchedule) formatterDate.format(attendanceService.scheduledDate) else ""),
            Pair("hrAgenda", if (attendanceService.isSchedule) formatterTime.format(attendanceService.scheduledDate) else ""),
            Pair("stFavorito", initAddress.favorite),
            Pair("dsFavoritoApelido", initAddress.nickname),
            Pair("cdAtendimentoPreferencia", preferences),
            Pair("vlEstimado", finalValue),
            Pair("vlDistancia", finalDistance),
            Pair("nrContrato", selectedContract),
            Pair("nrAutorizacao", solicitationService.autorizationCount),
            Pair("cdTaximetroValorEstimado", value)
        )
        objectSolicitation.preferenceData = preferenceData
        
        val internalData = mapOf (
            Pair("dsHashIns", Utils.randonString(32)),
            Pair("stVerificadoDuplicidade", if (!verifyDuplicity) 1 else 0),
            Pair("nrVersaoApp", "8.50"),
            Pair("cdFilial", configService.cdFilial),
            Pair("cdApp", configService.cdApp),
            Pair("uiEnqueteRegistro", uiSurvey)
        )
        objectSolicitation.internalData = internalData
        
        //Is fast boarding
        val fastBoardingData = mapOf (
            Pair("stEmbarqueRapido", if (dataManager.getIsFastBoarding()) 1 else 0),
            Pair("cdFilialMotoristaEmbarqueRapido", this.fastBoardingData.cdFilialMotorista),
            Pair("cdPessoaMotoristaEmbarqueRapido", this.fastBoardingData.cdPessoaMotorista)
        )
        objectSolicitation.fastBoardingData = fastBoardingData
         // The re-entry guard sits after all maps are rebuilt, so a second call while a request is
         // in flight still overwrites the fields of objectSolicitation before returning here.
         if (isSolicitationRunning) return
        isSolicitationRunning = true
        dialogLoading.show()
        solicitationService.requestRide(objectSolicitation, SetSolicitationDataCallback(this))
    }
}
