package net.midemex.ui.main

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import java.text.SimpleDateFormat
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.model.GenericModel
import net.midemex.service.AttendanceService

class MainActivity : AppCompatActivity(),
        OnMapReadyCallback,
        MainMvpView,
        NavigationView.OnNavigationItemSelectedListener,
        ConnectivityReceiver.ConnectivityReceiverListener {

    @Inject
    lateinit var mMainPresenter: MainPresenter<MainMvpView>

    // Services
    private lateinit var attendanceService: AttendanceService

    @Inject lateinit var dataManager: DataManager

    // Setup by config
    private var requiredNumberOrigin: Boolean = false
    private var requiredNumberDestination: Boolean = false
    private var askReference: Boolean = false
    private var requiredReference: Boolean = false
    private var modelCategory: String? = null
    private var modeRequestRide: String? = null
    private var paramBtnRequestRideText: String? = null
    private var requiredDestination: Boolean = false
    private var paymentMethodButtonDisplayMode: String? = null

    private suspend fun createCategoryLayout() {
        // The layout step is posted to the main thread in a separate scope and not awaited, so the
        // request below may be built and sent before or after the layout change is applied.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                mainLayoutStep(this@MainActivity)
            }
        }

        val dataLogin = dataManager.dataLogin_2
        val destinationAddressModel = mapHelper.getDestinationAddressModel()

        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm")
        // A scheduled ride takes its reference time from the scheduled date, any other ride from
        // the current moment; both are sent as day/month/year hours:minutes, e.g. 05/03/2024
        // 14:30.
        val referenceDate = if (attendanceService.isSchedule) {
            attendanceService.getScheduledDate()
        } else {
            Date()
        }

        val referenceDateStr = dateFormat.format(referenceDate)

        var personCustomer = dataLogin.pessoaCliente
        var authorizedPerson = dataLogin.pessoaAutorizado
        val couponVoucherModel = attendanceService.getSelectedCouponVoucher()

        // A selected coupon voucher replaces both the customer and the authorized person from the
        // login data.
        couponVoucherModel?.let {
            personCustomer = it.clientId
            authorizedPerson = it.authorizationId
        }

        // Data Atendimento Categoria 2
        val attendanceData = mapOf<String, Any?>(
                "cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to personCustomer,
                "cdPessoaAutorizado" to authorizedPerson,
                "cdTipoOrigem" to 6,
                "cdFilial" to "449",
                "nrLatOrigem" to mapHelper.getInitAddressModel().lat,
                "nrLngOrigem" to mapHelper.getInitAddressModel().lng,
                "nrLatDestino" to (if (destinationAddressModel.isSet!!) destinationAddressModel.lat else 0),
                "nrLngDestino" to (if (destinationAddressModel.isSet!!) destinationAddressModel.lng else 0),
                "nrVersao" to "8.50",
                "dtReferencia" to referenceDateStr,
                "uiApp" to "<APP_UUID>",
                "cdApp" to configService.getCdApp()
        )

        // The result is force-unwrapped, so a null model from this conversion throws before any
        // categories are requested.
        val attendanceCategory = GenericModel().getAtendimentoCategoria(attendanceData)

        // Chama Serviço 2 - Categorias
        mMainPresenter.getCategoriesV2(attendanceCategory!!, this@MainActivity, dataManager)
    }

    /**
     * Get config params
     */
    private fun getConfigurations() {
        // A missing or empty titulo_btn_cupom_voucher falls back to the bundled button text.
        val defaultAddCouponValue = getString(R.string.add_coupon_voucher)
        val addCouponValue = configService.getConfigWithName("titulo_btn_cupom_voucher")
        activityMainBinding.appBarMain.contentMain.textAddCouponVoucher.text = if (addCouponValue != null && addCouponValue.isNotEmpty()) addCouponValue else defaultAddCouponValue

        // numero_obrigatorio_origem
        configService.getConfigWithName("numero_obrigatorio_origem")?.let {
            // toBoolean yields true only for "true" in any letter case; any other text sets the
            // flag to false, while a missing key leaves the field at its default of false.
            requiredNumberOrigin = it.toBoolean()
        }

        // numero_obrigatorio_destino
        configService.getConfigWithName("numero_obrigatorio_destino")?.let {
            requiredNumberDestination = it.toBoolean()
        }

        // Destino_obrigatorio
        configService.getConfigWithName("destino_obrigatorio")?.let {
            requiredDestination = it.toBoolean()
        }

        // pede_referencia
        configService.getConfigWithName("pede_referencia")?.let {
            askReference = it.toBoolean()
        }

        // referencia_obrigatoria
        configService.getConfigWithName("referencia_obrigatoria")?.let {
            requiredReference = it.toBoolean()
        }

        // modelo_solicitar_corrida
        configService.getConfigWithName("modelo_solicitar_corrida")?.let {
            modeRequestRide = it
            setupModeRequestRide(it)
        }

        // tipo_exibicao_botao_forma_pagto
        configService.getConfigWithName("tipo_exibicao_botao_forma_pagto")?.let {
            paymentMethodButtonDisplayMode = it
        }

        // Nome Botão de Solicitar Corrida
        configService.getConfigWithName("botao_pedir_corrida")?.let {
            paramBtnRequestRideText = it
        }

        // modelo_categoria
        configService.getConfigWithName("modelo_categoria")?.let {
            modelCategory = it
        }

        // This runs last, after every config value above has been read.
        checkEnableAddCouponVoucher()
    }

    /**
     * Only the exact value "v2" shows the category title group and can swap the next button for
     * the where-going button; any other value, including an empty one, hides the title group and
     * leaves the buttons as they are.
     */
    private fun setupModeRequestRide(value: String) {
        activityMainBinding.appBarMain.contentMain.run {
            if (value == "v2") {
                groupCategoryTitle.visibility = View.VISIBLE
                ivBackCategory.setOnClickListener { setupStep("1") }
                // This reads requiredDestination at the moment of the call, and getConfigurations
                // loads destino_obrigatorio before modelo_solicitar_corrida, so the destination
                // rule is already set here; moving that lookup below this one would make the check
                // see false.
                if (requiredDestination) {
                    btnMainWhereGoing.visibility = View.VISIBLE
                    btnMainWhereGoing.setOnClickListener { onNext() }
                    btnMainNext.visibility = View.GONE
                }
            } else {
                groupCategoryTitle.visibility = View.GONE
            }
        }
    }
}
