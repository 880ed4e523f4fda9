package net.midemex.ui.main

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView

import java.io.Serializable
import kotlinx.coroutines.launch
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.components.AddressType
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityMainBinding
import net.midemex.enums.CategoryLayoutOrientation
import net.midemex.enums.DriverPhoneVisibility
import net.midemex.fragments.FollowRideFragment
import net.midemex.helpers.BadgeDrawerArrowDrawable
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.helpers.MenuHelper
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AutorizationsModel
import net.midemex.model.DriverByCodeModel
import net.midemex.model.GeocodeModel
import net.midemex.model.PushMapper
import net.midemex.receiver.LocationReceiver
import net.midemex.receiver.UpdateTimeReceiver
import net.midemex.service.AttendanceService
import net.midemex.service.SolicitationService
import net.midemex.service.TimerService
import net.midemex.service.UserService
import net.midemex.ui.cancel.CancelActivity
import net.midemex.util.Utils

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView, NavigationView.OnNavigationItemSelectedListener,
    ConnectivityReceiver.ConnectivityReceiverListener {

    companion object {
        lateinit var instance: MainActivity
            private set
    }

    lateinit var userService: UserService
    lateinit var solicitationService: SolicitationService
    lateinit var dataManager: DataManager
    private lateinit var serviceTimerIntent: Intent
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var badgeDrawable: BadgeDrawerArrowDrawable
    private lateinit var locationReceiver: LocationReceiver
    private lateinit var connectivityReceiver: ConnectivityReceiver
    private lateinit var updateTimeReceiver: UpdateTimeReceiver
    private var dialogLoading: Dialog? = null
    private var icon_car: Bitmap? = null
    private var icon_tow_truck: Bitmap? = null
    private var icon_moto: Bitmap? = null
    private var requiredDestination: Boolean = false
    lateinit var fragBottom3v2: FollowRideFragment
    var currentStep: String? = null
    private lateinit var attendanceService: AttendanceService
    private var modeRequestRide: String? = null
    private var categoryLayoutOrientation: CategoryLayoutOrientation = CategoryLayoutOrientation.HORIZONTAL
    private var vehicleType: String? = null
    private var fastBoardingData: DriverByCodeModel? = null
    private var pendingInitialActionToExecute: (() -> Unit)? = null
    private var showCancelFab: Boolean = false
    private var showChatFab: Boolean = false
    private var showModelAndPlate: Boolean = false
    private var driverPhoneType: DriverPhoneVisibility? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, so the window draws behind the system
        // bars from the start; the inset listener below pads each bar-adjacent view by hand to
        // make up for it.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        //forçar modo claro
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // The static instance points at the most recently created activity. It is set before any
        // helper or receiver is built, so code reaching MainActivity.instance during this setup
        // sees the new activity.
        instance = this

        dataManager = (this.application as MvpApp).dataManager
        configService = (this.application as MvpApp).configService

        mMainPresenter = MainPresenter(dataManager, configService)
        mMainPresenter.onAttach(this)

        mapHelper = MapHelper(dataManager, this)

        userService = UserService(dataManager, configService)
        attendanceService = (this.application as MvpApp).attendanceService

        solicitationService = (this.application as MvpApp).solicitationService

        locationReceiver = LocationReceiver()
        connectivityReceiver = ConnectivityReceiver()
        updateTimeReceiver = UpdateTimeReceiver()
        // Receivers are registered before setContentView. Any callback that reaches the views
        // through activityMainBinding before the binding is assigned on the next lines would find
        // it uninitialized.
        registerReceivers()

        serviceTimerIntent = Intent(applicationContext, TimerService::class.java)

        activityMainBinding = ActivityMainBinding.inflate(layoutInflater, null, false)
        setContentView(activityMainBinding.root)

        // Apply insets
        val contentMain = activityMainBinding.appBarMain.contentMain
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The listener runs again on every inset change, such as rotation or the bars showing and
        // hiding. Each view is therefore set to an absolute inset value, never added to its
        // current padding or margin, so repeated passes do not pile up.
        ViewCompat.setOnApplyWindowInsetsListener(activityMainBinding.appBarMain.root) { _, windowInset ->
            val insets = windowInset.getInsets(WindowInsetsCompat.Type.systemBars())
            activityMainBinding.appBarMain.appbar.setPadding(
                activityMainBinding.appBarMain.appbar.paddingLeft,
                insets.top,
                activityMainBinding.appBarMain.appbar.paddingRight,
                activityMainBinding.appBarMain.appbar.paddingBottom
            )
            contentMain.frameTop1.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                // The 56dp is added on top of the status bar inset so frameTop1 starts below the
                // toolbar. For example, a 24px status bar on a 3x screen gives 24 + 168 = 192px.
                topMargin = insets.top + Utils.convertDpToPixel(56f, this@MainActivity)
            }
            contentMain.btnMainNext.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = insets.bottom
            }
            contentMain.btnMainWhereGoing.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = insets.bottom
            }
            contentMain.frameTop2.setPadding(
                contentMain.frameTop2.paddingLeft,
                insets.top,
                contentMain.frameTop2.paddingRight,
                contentMain.frameTop2.paddingBottom
            )
            contentMain.frameBottom2.setPadding(
                contentMain.frameBottom2.paddingLeft,
                contentMain.frameBottom2.paddingTop,
                contentMain.frameBottom2.paddingRight,
                insets.bottom
            )
            contentMain.frameBottom2Actions.setPadding(
                contentMain.frameBottom2Actions.paddingLeft,
                contentMain.frameBottom2Actions.paddingTop,
                contentMain.frameBottom2Actions.paddingRight,
                insets.bottom
            )
            contentMain.buttonBubbleChat.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = insets.top
            }
            contentMain.frameTop3.setPadding(
                contentMain.frameTop3.paddingLeft,
                insets.top,
                contentMain.frameTop3.paddingRight,
                contentMain.frameTop3.paddingBottom
            )
            contentMain.frameBottom3.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = insets.bottom
            }
            contentMain.frameBottomDest.setPadding(
                contentMain.frameBottomDest.paddingLeft,
                contentMain.frameBottomDest.paddingTop,
                contentMain.frameBottomDest.paddingRight,
                insets.bottom
            )
            contentMain.frameBottomConfirmAddress.setPadding(
                contentMain.frameBottomConfirmAddress.paddingLeft,
                contentMain.frameBottomConfirmAddress.paddingTop,
                contentMain.frameBottomConfirmAddress.paddingRight,
                insets.bottom
            )
            contentMain.frameBottomConfirmFixedPrice.setPadding(
                contentMain.frameBottomConfirmFixedPrice.paddingLeft,
                contentMain.frameBottomConfirmFixedPrice.paddingTop,
                contentMain.frameBottomConfirmFixedPrice.paddingRight,
                insets.bottom
            )
            contentMain.floatingActionMenu.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = insets.bottom
            }
            // The insets are returned unconsumed, so child views still receive them too.
            windowInset
        }

        // The cast assumes the layout hosts a FollowRideFragment under this id. If no fragment is
        // found, the cast throws and onCreate fails.
        fragBottom3v2 = supportFragmentManager.findFragmentById(R.id.fragBottom3v2) as FollowRideFragment
        fragBottom3v2.setOnBack {
            setupStep("1")
        }
        fragBottom3v2.setOnCancelRide {
            solicitationService.checkCancel(this)
        }
        fragBottom3v2.setOnMoreOptions { view ->
            openRideMoreOptions(view)
        }

        mapHelper.initAddressModel = (this.application as MvpApp).initAddressModel
        mapHelper.destinationAddressModel = (this.application as MvpApp).destinationAddressModel

        // Any value other than the VERTICAL type, including a missing config, leaves the default
        // HORIZONTAL orientation.
        var layoutOrientation: String = configService.getConfigWithName("orientacao_lista_categoria") ?: "horizontal"
        if (layoutOrientation == CategoryLayoutOrientation.VERTICAL.type) {
            categoryLayoutOrientation = CategoryLayoutOrientation.VERTICAL
        }

        if (categoryLayoutOrientation == CategoryLayoutOrientation.HORIZONTAL) {
            contentMain.groupCategoryTitle.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = resources.getDimensionPixelSize(R.dimen.margin_medium)
            }
        }

        // getConfigurations runs before requiredDestination and modeRequestRide are read below,
        // since both start at their defaults until configuration sets them.
        getConfigurations()

        if (requiredDestination) {
            contentMain.btnMainNext.text = getString(R.string.set_destination)
        }

        dialogLoading = ProgressDialog.progressDialog(this)
        setDialogLoadingPayment(ProgressDialog.waitingPaymentProgressDialog(
            this,
            getString(R.string.waiting_payment_approval),
            {
            openPaymentConfirmUrl(dataManager.pendingPaymentRideUrl)
        },
            {
            // Cancelling is only offered when a pending ride id exists. toInt throws if that id is
            // not numeric.
            if(!dataManager.pendingPaymentRideId.isNullOrBlank())
            {
                val intentCancelSolicitation = Intent(this, CancelActivity::class.java)
                intentCancelSolicitation.putExtra("idRide", dataManager.pendingPaymentRideId.toInt())
                startActivityForResult(intentCancelSolicitation, 34)
            }
        }))

        // The !! throws if loggedInMode was never set.
        if (dataManager.loggedInMode!!) {
            // An empty pessoaCliente is treated as having no login data, so null is passed in
            // place of dataLogin_2.
            if (dataManager.dataLogin_2.pessoaCliente != "") {
                userService.changeAuthorization(AutorizationsModel(), dataManager.dataLogin_2, true)
            } else {
                userService.changeAuthorization(AutorizationsModel(), null, true)
            }
        }

        // Set first step
        mMainPresenter.setupStepOne(this, false)

        Utils.slidUpHide(contentMain.frameTop2)
        mMainPresenter.hideFramebottom2()
        contentMain.selectedCategory.root.visibility = View.GONE
        contentMain.selectedCategoryComplex.root.visibility = View.GONE

        BottomSheetBehavior.from(contentMain.frameBottom2)
            .addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // In horizontal layout the selected-category card is never shown, so state
                    // changes are ignored.
                    if (categoryLayoutOrientation == CategoryLayoutOrientation.HORIZONTAL) {
                        return
                    } else {
                        val clSelectedCategoryContainer = if (modelCategory == "complexo") contentMain.selectedCategoryComplex.root else contentMain.selectedCategory.root

                        // When the sheet collapses, the summary card is shown only if the selected
                        // category sits at or past minPeekingItens, meaning its row is hidden
                        // below the peek height. A selection inside the peek area stays visible in
                        // the list itself.
                        if (newState == BottomSheetBehavior.STATE_COLLAPSED && mMainPresenter.recyclerIsSet && mMainPresenter.categoryAdapter.selectedCategoryIndex >= mMainPresenter.minPeekingItens) {
                            clSelectedCategoryContainer.visibility = View.VISIBLE
                            return
                        }

                        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            clSelectedCategoryContainer.visibility = View.GONE
                            mMainPresenter.scrollToSelectedCategory()
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    mMainPresenter.resizeMap(this@MainActivity)

                    if (mMainPresenter.recyclerIsSet && categoryLayoutOrientation != CategoryLayoutOrientation.HORIZONTAL) {
                        val clSelectedCategoryContainer = if (modelCategory == "complexo") contentMain.selectedCategoryComplex.root else contentMain.selectedCategory.root

                        if (mMainPresenter.categoryAdapter.selectedCategoryIndex > 0) {
                            // The summary card fades as the sheet opens: offset 0 gives alpha 1,
                            // offset 0.5 gives 0.5, and fully expanded at 1 gives 0. A selection
                            // at index 0 is left alone.
                            clSelectedCategoryContainer.alpha = 1f - slideOffset
                        }
                    }
                }
            })

        Utils.slidUpHide(contentMain.frameTop3)
        Utils.slidDownHide(contentMain.frameBottom3)

        var taxiColor: String? = configService.getConfigWithName("cor_do_taxi")

        var markerName: String = "car_marker"
        // A missing value or "yellow" keeps the base car_marker resource. Any other color picks
        // car_marker_<color>, so a matching drawable has to exist for each configured color.
        if (!taxiColor.isNullOrEmpty() && taxiColor != "yellow") {
            markerName = "car_marker_$taxiColor"
        }

        icon_car = resizeMapIcons(markerName, 19F, 31F)
        icon_moto = resizeMapIcons("moto_marker", 20F, 33F)
        icon_tow_truck = resizeMapIcons("tow_truck_marker", 20F, 33F)

        mapHelper.setupMap()
        mapHelper.startLocation()

        // Drawer menu
        val drawer = activityMainBinding.drawerLayout
        val toolbar = activityMainBinding.appBarMain.toolbar as Toolbar

        toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        toggle.drawerArrowDrawable.color = Color.BLACK
        // The badge drawable replaces the toggle's arrow drawable, so the black color set on the
        // old drawable just above does not carry over to it.
        badgeDrawable = BadgeDrawerArrowDrawable(this@MainActivity).apply { setText("0") }
        toggle.drawerArrowDrawable = badgeDrawable
        drawer.addDrawerListener(toggle)
        // syncState aligns the hamburger or arrow icon with the drawer's current open state.
        toggle.syncState()

        activityMainBinding.navView.setNavigationItemSelectedListener(this)

        menuHelper = MenuHelper(dataManager, this)
        menuHelper.checkMenuLayout()

        menuHelper.getLoggedMenu()

        // Chat configs
        var chatEnabled: String? = configService.getConfigWithName("mostra_chat")

        if (chatEnabled != null) {
            // toBoolean gives true only for "true", ignoring case. Any other text, or a missing
            // key, leaves the chat FAB off.
            showChatFab = chatEnabled.toBoolean()
        }

        var mostraModeloEPlaca: String? = configService.getConfigWithName("mostra_modelo_e_placa")

        if (mostraModeloEPlaca != null) {
            showModelAndPlate = mostraModeloEPlaca.toBoolean()
        }

        contentMain.driverCarInfo.visibility = if (showModelAndPlate) View.VISIBLE else View.GONE

        val mostraTelefoneMotorista: String? = configService.getConfigWithName("telefone_motorista")

        if (mostraTelefoneMotorista != null) {
            // When the key is absent, driverPhoneType stays null and the phone view is hidden.
            driverPhoneType = DriverPhoneVisibility.fromValue(mostraTelefoneMotorista)
        }

        contentMain.driverPhone.visibility = if (driverPhoneType == DriverPhoneVisibility.SHOW) View.VISIBLE else View.GONE

        changeDriverPhone()

        if (configService.checkIsOldAppVersion()) {
            openUpdateScreen()
        }

        var tipoVeiculo: String? = configService.getConfigWithName("tipo_veiculo")

        if (tipoVeiculo != null) {
            vehicleType = tipoVeiculo
        }

        // Only the exact value "v2" selects the second action layout. Null or any other value
        // falls back to the v1 buttons.
        if (modeRequestRide == "v2") {
            contentMain.groupActionsV1.visibility = View.GONE
            contentMain.groupActionsV2.visibility = View.VISIBLE

            contentMain.btnPaymentV2.setOnClickListener { openPayments() }
            contentMain.btnPreferenceV2.setOnClickListener { showPreferences() }
            contentMain.btnScheduleV2.setOnClickListener { openSchedule() }
            contentMain.btnRequestV2.setOnClickListener {
                startRideRequest()
            }
        } else {
            contentMain.groupActionsV1.visibility = View.VISIBLE
            contentMain.groupActionsV2.visibility = View.GONE

            contentMain.btnPayment.setOnClickListener { openPayments() }
            contentMain.btnPreference.setOnClickListener { showPreferences() }
            contentMain.btnSchedule.setOnClickListener { openSchedule() }
            contentMain.btnRequest.setOnClickListener {
                startRideRequest()
            }
        }

        // Setup click listeners
        contentMain.btnMainNext.setOnClickListener { onNext() }

        // Map buttons
        contentMain.btnMyLocation.setOnClickListener { mapHelper.moveToCurrentLocation() }

        // Address card
        contentMain.addressCardView.setOnClickListener { openAddressModal(mapHelper.initAddressModel) }

        // Step navigation buttons
        contentMain.btnPrevStep.setOnClickListener {
            if (dataManager.isFastBoarding)
            {
                cancelFastBoarding()
            }
            else
            {
                setupStep("1")
            }
        }
        contentMain.btnPrevStep3.setOnClickListener { setupStep("1") }
        contentMain.btnPrevStepDest.setOnClickListener { setupStep("2") }
        // Going back from address confirmation clears the confirmed flag, so the step has to be
        // confirmed again before a request.
        contentMain.btnBackConfirmAddress.setOnClickListener { attendanceService.confirmedAddress = false; setupStep("2") }
        contentMain.btnCancelConfirmAddress.setOnClickListener { setupStep("1") }
        contentMain.btnConfirmAddress.setOnClickListener { attendanceService.confirmedAddress = true; mapHelper.setAddressPosition(mapHelper.destinationAddressModel); startRideRequest() }
        contentMain.btnBackFixedPrice.setOnClickListener { attendanceService.confirmedFixedPrice = false; setupStep("confirmAddress") }
        contentMain.btnConfirmFixedPrice.setOnClickListener { attendanceService.confirmedFixedPrice = true; setSolicitationData() }
        contentMain.btnCancelFixedPrice.setOnClickListener { setupStep("1") }
        contentMain.btnSetDestination.setOnClickListener {
            // A visible street error means the destination is unusable, so the button acts as back
            // instead of accepting the position.
            if (contentMain.txtDestAddressStreetError.visibility == View.GONE) {
                mapHelper.setAddressPosition(mapHelper.destinationAddressModel)
            } else {
                this@MainActivity.onBackPressed()
            }
        }
        contentMain.btnEditDestination.setOnClickListener { mMainPresenter.openEditMapAddress(this, "edit", AddressType.DESTINY) }
        contentMain.btnEditDestinationConfirm.setOnClickListener { mMainPresenter.openEditMapAddress(this, "edit", AddressType.DESTINY) }
        // Tapping the card clears the destination with an empty GeocodeModel and resets its marker
        // before the address modal opens.
        contentMain.cardDestination.setOnClickListener { mapHelper.destinationAddressModel.setAddress(GeocodeModel(), "M"); mMainPresenter.resetDestinationAddressMarker(); openAddressModal(mapHelper.destinationAddressModel) }

        // Floating action buttons
        contentMain.floatingActionMenu.setOnMenuButtonClickListener {
            // A FAB that is hidden here is never made visible again inside this handler, so once
            // gone it stays gone for later openings.
            if(!showCancelFab)
                contentMain.floatCancel.visibility = View.GONE

            // Invoicing data is offered only for payment method codes 9 and 16.
            if( listOf(9, 16).contains(solicitationService.rideInfo.cdFormaPagamento)){
                contentMain.floatInvoicingData.visibility = View.VISIBLE
            }
            else {
                contentMain.floatInvoicingData.visibility = View.GONE
            }

            // Sharing needs a non-empty direct link, and the ride status must be 2, 3, 4 or 19.
            if (solicitationService.rideInfo.dsCompartilharLinkDiretoEmAndamento == null || solicitationService.rideInfo.dsCompartilharLinkDiretoEmAndamento.length == 0 || listOf(2,3,4,19).contains(solicitationService.rideInfo.cdStatus) == false)
                contentMain.floatShare.visibility = View.GONE
            else
                contentMain.floatShare.visibility = View.VISIBLE

            var showChatStatuses: List<String> = emptyList<String>()
            var showChatStatusesConfig = configService.getConfigWithName("status_chat_liberado")
            if (showChatStatusesConfig != null)
            {
                if (showChatStatusesConfig.isNotEmpty()) showChatStatuses = showChatStatusesConfig.split(",")
            }

            // Chat is hidden when disabled, or when a status whitelist is configured and the ride
            // status is not in it. An empty or missing whitelist allows every status. Entries are
            // compared without trimming, so "2, 3" will not match status 3.
            val hideChat = showChatFab == false || (showChatFab == true && showChatStatuses.isNotEmpty() && showChatStatuses.contains(solicitationService.rideInfo.cdStatus.toString()) == false)

            if (hideChat)
                contentMain.floatChat.visibility = View.GONE

            contentMain.floatingActionMenu.toggle(true)
        }
        contentMain.floatInfo.setOnClickListener { contentMain.floatingActionMenu.close(false); solicitationService.openInfo(this) }
        contentMain.floatCancel.setOnClickListener { contentMain.floatingActionMenu.close(false); solicitationService.checkCancel(this) }
        contentMain.floatShare.setOnClickListener { solicitationService.shareRide(this, solicitationService.rideInfo.dsCompartilharLinkDiretoEmAndamento) }
        contentMain.floatInvoicingData.setOnClickListener {
            lifecycleScope.launch {
                openInvoicingData(this@MainActivity)
            }
        }
        contentMain.floatChat.setOnClickListener { contentMain.floatingActionMenu.close(false); solicitationService.openChat(this) }
        contentMain.buttonChatUs.setOnClickListener { contentMain.floatingActionMenu.close(false); solicitationService.openChat(this) }
        contentMain.floatCall.setOnClickListener {
            contentMain.floatingActionMenu.close(false)

            // With the default "app" mechanism, the call goes out from the device. With
            // SHOW_CENTRAL, it reaches the central only if mostra_contato_central is set, and
            // otherwise nothing happens. Any other mechanism routes the call through the API.
            var hasApiNumber: String = configService.getConfigWithName("mecanismo_ligacao_telefonica") ?: "app"

            if(hasApiNumber == "app")
            {
                if(driverPhoneType == DriverPhoneVisibility.SHOW_CENTRAL)
                {
                    if(configService.getConfigWithName("mostra_contato_central") != null) contactCentral()
                }
                else openCall()
            }
            else
                solicitationService.makeCallApi(this)
        }
        contentMain.buttonCallUs.setOnClickListener { contentMain.floatingActionMenu.close(false); openCall() }
        contentMain.floatRating.setOnClickListener { contentMain.floatingActionMenu.close(false); openRating(true) }
        contentMain.buttonBubbleChat.setOnClickListener { contentMain.buttonBubbleChat.visibility = View.GONE; solicitationService.openChat(this) }
        contentMain.imageDriverOffline.setOnClickListener { toggleDriverOffline() }
        contentMain.buttonPersonalInf.setOnClickListener { openPersonalInf() }

        // Step 3 - Follow ride
        contentMain.cardRideInfo.setOnClickListener { if (currentStep == "3") mapHelper.zoomRoute() }

        // Coupon/Voucher
        checkEnableAddCouponVoucher()
        contentMain.btnAddCouponVoucher.setOnClickListener { addCouponVoucher() }
        contentMain.btnRemoveCouponVoucher.setOnClickListener {
            removeCouponVoucher()
            checkCouponVoucher()

            // The coupon status is refreshed from the server only during steps 2 and 3.
            if (currentStep != "2" && currentStep != "3") return@setOnClickListener
            lifecycleScope.launch {
                checkCouponStatus(this@MainActivity)
            }
        }

        // Drawer header
        val headerView = activityMainBinding.navView.getHeaderView(0)

        val btnPerfil = headerView.findViewById<LinearLayout>(R.id.bloc_info_perfil)
        val blocAuth = headerView.findViewById<LinearLayout>(R.id.bloc_auth)

        btnPerfil.setOnClickListener { activityMainBinding.drawerLayout.closeDrawer(Gravity.START); openPersonalInf() }
        blocAuth.setOnClickListener { activityMainBinding.drawerLayout.closeDrawer(Gravity.START); showAuthorizations() }

        // Handle intent
        val bundle: Serializable? = if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            intent.getSerializableExtra("messagePush", PushMapper::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("messagePush")
        }

        // A Serializable is never equal to the empty string unless it is a String "", so in
        // practice this is a null check.
        if (bundle != "" && bundle != null) receivedMessage(bundle)
        if (bundle != "" && bundle != null) receivedMessage(bundle)

        if (intent.action == "net.midemex.cooperaco.OPEN_RIDE") {
            val rideId = intent.getStringExtra("rideId")
            if (rideId != null && rideId.isNotEmpty()) {
                // The ride is not opened yet. The action is stored for later, and it clears itself
                // after running so it executes only once.
                pendingInitialActionToExecute = {
                    followRide(rideId)
                    pendingInitialActionToExecute = null
                }
            }
        }

        checkUserIsLoggedIn(true)

        contentMain.txtSearchingDriver.text = resources.getString(R.string.providing_a_car, "Central Alfa")

        // Fast boarding is reset on every creation, so a recreated activity never resumes a
        // half-finished fast boarding.
        dataManager.isFastBoarding = false
        fastBoardingData = DriverByCodeModel()

        checkPendingPayment()

        checkCacheVersion()
    }

}
