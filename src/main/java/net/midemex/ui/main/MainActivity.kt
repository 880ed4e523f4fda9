package net.midemex.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.maps.android.SphericalUtil
import com.stanfy.gsonxml.GsonXmlBuilder
import com.stanfy.gsonxml.XmlParserCreator
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.components.AddressType
import net.midemex.components.ConfirmDialog
import net.midemex.components.ExistingRideDialog
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityMainBinding
import net.midemex.enums.AppInitialScreenType
import net.midemex.enums.AuthorizationType
import net.midemex.enums.CategoryLayoutOrientation
import net.midemex.enums.DriverPhoneVisibility
import net.midemex.enums.SmsValidationInitiator
import net.midemex.enums.UserAuthModel
import net.midemex.enums.VehicleType
import net.midemex.fragments.FollowRideFragment
import net.midemex.fragments.RatingBottomSheetFragment
import net.midemex.helpers.BadgeDrawerArrowDrawable
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.helpers.MenuHelper
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AddressModel
import net.midemex.model.AutorizationsModel
import net.midemex.model.CarMarkerModel
import net.midemex.model.ChatModel
import net.midemex.model.CouponVoucher
import net.midemex.model.DriverByCodeModel
import net.midemex.model.EstimatedRate
import net.midemex.model.GenericModel
import net.midemex.model.GeocodeModel
import net.midemex.model.PaymentMethod
import net.midemex.model.PointInterestAddressModel
import net.midemex.model.PushMapper
import net.midemex.model.ReturnModel
import net.midemex.model.SolicitationModel
import net.midemex.model.XmppMapper
import net.midemex.model.XmppMsgMapper
import net.midemex.network.RetrofitGenerator
import net.midemex.receiver.LocationReceiver
import net.midemex.receiver.UpdateTimeReceiver
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.ConnectXmpp
import net.midemex.service.CreditCardService
import net.midemex.service.LocalBinder
import net.midemex.service.SolicitationService
import net.midemex.service.SurveyService
import net.midemex.service.TimerService
import net.midemex.service.UserService
import net.midemex.ui.addCouponVoucher.AddCouponVoucherActivity
import net.midemex.ui.addressEdit.AddressEditActivity
import net.midemex.ui.addressNew.AddressNew
import net.midemex.ui.authorization.AuthorizationActivity
import net.midemex.ui.cancel.CancelActivity
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.companyProfile.CompanyProfileActivity
import net.midemex.ui.completed.CompletedActivity
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.ui.fastBoarding.FastBoardingActivity
import net.midemex.ui.favorites.FavoritesActivity
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.loginWithPhone.LoginWithPhoneActivity
import net.midemex.ui.meowalletWebview.MeowalletWebview
import net.midemex.ui.messages.MessagesActivity
import net.midemex.ui.network.NetworkActivity
import net.midemex.ui.payment.PaymentActivity
import net.midemex.ui.perfil.PerfilActivity
import net.midemex.ui.pointInterest.PointInterestFlowActivity
import net.midemex.ui.preference.PreferenceActivity
import net.midemex.ui.rating.RatingActivity
import net.midemex.ui.rideMoreOptions.RideMoreOptionsActivity
import net.midemex.ui.running.RunningActivity
import net.midemex.ui.schedule.ScheduleActivity
import net.midemex.ui.scheduled.ScheduledActivity
import net.midemex.ui.shareSchedule.ShareScheduleActivity
import net.midemex.ui.survey.SurveyActivity
import net.midemex.ui.updateScreen.UpdateScreenActivity
import net.midemex.ui.userSmsValidation.UserSmsValidationActivity
import net.midemex.ui.waitingAttest.WaitingAttestActivity
import net.midemex.ui.waitingAuthorization.WaitingAuthorization
import net.midemex.ui.waitingFinalization.WaitingFinalizationActivity
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.xmlpull.v1.XmlPullParserFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as the MVP view for MainPresenter, the Google Maps ready callback, the drawer's item
 * listener and the connectivity listener, so all of those callbacks come back into this one
 * activity and share its fields.
 */
class MainActivity : AppCompatActivity(), MainMvpView, OnMapReadyCallback,
    NavigationView.OnNavigationItemSelectedListener,
    ConnectivityReceiver.ConnectivityReceiverListener {

    companion object {
        /**
         * Assigned in onCreate; getInstance hands back whichever MainActivity assigned it most
         * recently.
         */
        private var instance: MainActivity? = null
        /**
         * Throws UninitializedPropertyAccessException instead of returning null when no
         * MainActivity has run onCreate in this process yet, so callers get a non-null activity or
         * an exception.
         */
        fun getInstance(): MainActivity {
            if (instance == null) {
                throw UninitializedPropertyAccessException("instance")
            }
            return instance!!
        }
    }

    /**
     * True between onServiceConnected and onServiceDisconnected of mConnection.
     */
    private var mBounded = false
    private val TAG = "TAG_MAINACTIVITY"
    var mActivity: MainActivity = this

    /**
     * Guards startRideTimer so TimerService is started once per ride; resetRideTimer sets it back
     * to false.
     */
    var rideTimerStarted = false
    /**
     * Vehicle type code compared with the VehicleType values to pick the marker icon, the
     * request-button text and the success message. onCreate replaces it with tipo_veiculo when
     * that config exists, and updateMarker replaces it with a non-empty tv from an incoming
     * position.
     */
    var vehicleType: String = "1"
    /**
     * Read only when modeRequestRide is not "v2": while true, startRideRequest shows the selected
     * category's fixed-price term before going on. The dialog's confirm and setClassificators set
     * it to false; a failed request, a non-"2" reply and the existing-ride dialog's positive
     * action set it back to true.
     */
    var verifyFixedPrice = true
    /**
     * While true, startRideRequest sends the user to the classificators screen or the
     * contract-number dialog when the selected payment demands them. setClassificators, the
     * contract validation and a "2" reply set it to false; failures and resets set it back to
     * true.
     */
    var verifyClassificator = true
    /**
     * While true and the selected category has a CdEnquete, startRideRequest opens the survey
     * before sending. The survey result calls setSolicitationData directly, so the flag does not
     * have to change for the request to go out.
     */
    var verifySurvey = true
    /**
     * Contract number sent as nrContrato. It is set when the classificators page opens or a
     * contract validates, and cleared when a request fails, the contract validation answers, or
     * the existing-ride dialog follows the old ride.
     */
    var selectedContract = ""
    /**
     * Not a gate: setSolicitationData sends it inverted as stVerificadoDuplicidade, so false gives
     * 1 and true gives 0. It becomes false when the existing-ride dialog's negative action or a
     * validated contract retries the request, and true again after resets.
     */
    var verifyDuplicity = true
    /**
     * Survey registration id returned by SurveyActivity and sent as uiEnqueteRegistro;
     * startRideRequest clears it before deciding whether a survey is needed.
     */
    var uiSurvey = ""
    var lastGeoCodeStatus = 1
    /**
     * Set just before requestRide and cleared in checkRequestReturn and setupStepTwo. While it is
     * set, setSolicitationData returns before sending, so a second tap during a pending request
     * does not send another one.
     */
    var isSolicitationRunning: Boolean = false
    /**
     * Filled from destino_obrigatorio in getConfigurations. When true, onNext opens the
     * destination search instead of step 2, startRideRequest refuses to send without a
     * destination, and onCreate and setupModeRequestRide change the main button.
     */
    var requiredDestination = false
    /**
     * From numero_obrigatorio_destino; when true, startRideRequest opens the address editor for a
     * destination that has text but no number.
     */
    var requiredNumberDestination = false

    // Services
    lateinit var userService: UserService
    lateinit var solicitationService: SolicitationService
    lateinit var configService: ConfigService

    /**
     * Presenter that lays out each step, holds the category list and adapter, moves vehicle
     * markers and polls the ride status; attached to this view in onCreate before any step is set
     * up.
     */
    lateinit var mMainPresenter: MainPresenter<MainMvpView>

    lateinit var mapHelper: MapHelper
    lateinit var dataManager: DataManager
    lateinit var menuHelper: MenuHelper
    /**
     * True between onPause and onResume. openRatingBottomSheet and startRideTimer do nothing while
     * it is set.
     */
    var isActivityPaused = false
    /**
     * Built with the no-argument Handler constructor, which binds it to the looper of the thread
     * creating the activity; used only to delay the drawer menu actions.
     */
    private val mHandler: Handler = Handler()
    private lateinit var updateTimeReceiver: UpdateTimeReceiver
    private lateinit var connectivityReceiver: ConnectivityReceiver
    private lateinit var locationReceiver: LocationReceiver
    lateinit var activityMainBinding: ActivityMainBinding

    /**
     * Request payload built in parts: setClassificators adds the authorisations and
     * setSolicitationData adds the personal, address, preference, internal and fast-boarding maps.
     * It is replaced by an empty model when a request fails, when the reply status is not "2", and
     * when setSolicitationData runs without authorisations.
     */
    var objectSolicitation = SolicitationModel()
    /**
     * Driver data chosen on the fast-boarding screen. Its branch and person ids go into the
     * request's fast-boarding map, and it is replaced by an empty model whenever fast boarding
     * ends, in onCreate, onDestroy, step one, checkRequestReturn and cancelFastBoarding.
     */
    var fastBoardingData = DriverByCodeModel()
    /**
     * Value of modelo_categoria; "complexo" makes the collapsed bottom sheet preview use the
     * complex category layout instead of the simple one.
     */
    var modelCategory = "simples"
    /**
     * Read only by the floating menu: when false, the cancel entry is hidden each time the menu
     * opens.
     */
    var showCancelFab = true
    /**
     * From mostra_chat; false hides the chat entry of the floating menu whatever the ride status.
     */
    var showChatFab = true
    /**
     * From mostra_modelo_e_placa; decides in onCreate whether the driver car info view is shown.
     */
    var showModelAndPlate = true
    /**
     * While true and the user has not chosen to skip it, startRideRequest asks to confirm invoice
     * data once per flow. A confirmed dialog sets it to false; setupStepOne and a failed dialog
     * set it back to true.
     */
    var shouldConfirmInvoiceData = true
    /**
     * Set when startRideRequest sends the user to fix the origin number on an address whose source
     * is "F"; sent as stAtualizarFavoritoOrigem "1" or "0".
     */
    var favoriteOriginNumberUpdated = false
    /**
     * Same as favoriteOriginNumberUpdated for the destination address, sent as
     * stAtualizarFavoritoDestino.
     */
    var favoriteDestinationNumberUpdated = false
    private var snackBar: Snackbar? = null
    /**
     * Generic loading dialog shown while a ride request or a contract validation is running.
     */
    private lateinit var dialogLoading: Dialog
    /**
     * Waiting dialog for a ride whose payment is pending. Its positive button reopens the payment
     * confirmation URL and its negative button opens the cancel screen for the pending ride;
     * checkRequestReturn and the web view result hide both buttons.
     */
    lateinit var dialogLoadingPayment: Dialog
    /**
     * Starts from DriverPhoneVisibility.fromValue("S") and is replaced by telefone_motorista in
     * onCreate; changeDriverPhone and the call button read it to choose between calling the
     * driver, the central or nothing.
     */
    private var driverPhoneType = DriverPhoneVisibility.fromValue("S")

    /**
     * Follow-ride bottom fragment from the layout; onCreate wires its back, cancel and
     * more-options callbacks.
     */
    lateinit var fragBottom3v2: FollowRideFragment

    private lateinit var badgeDrawable: BadgeDrawerArrowDrawable
    private lateinit var toggle: ActionBarDrawerToggle
    private var mService: ConnectXmpp? = null
    /**
     * Deferred action from an OPEN_RIDE launch intent. checkAuthorizations runs it once
     * authorisations have loaded, and the action sets the field back to null so it runs a single
     * time.
     */
    private var pendingInitialActionToExecute: (() -> Unit)? = null

    /**
     * Current step key: "1", "2", "3", "mapDestination", "confirmAddress" or "confirmFixedPrice".
     * Only setupStep changes it; back handling, the coupon removal and the ride info card branch
     * on it.
     */
    var currentStep = "1"
    /**
     * Previous step, stored by setupStep right before each change.
     */
    var lastStep = "1"
    /**
     * True once the reference dialog has been confirmed in this flow, so startRideRequest does not
     * ask again; setupStepTwo and the dialog's cancel set it back to false.
     */
    var referenceAsked = false
    /**
     * From referencia_obrigatoria; makes the reference dialog refuse an empty text and also asks
     * for the reference when askReference is false.
     */
    var requiredReference = false
    /**
     * From botao_pedir_corrida; "CATEGORIA" makes setupBtnRequestRide use the selected category's
     * name in the request button.
     */
    var paramBtnRequestRideText = "COMUM"
    /**
     * From numero_obrigatorio_origem; when true, startRideRequest opens the address editor for an
     * origin without a number.
     */
    var requiredNumberOrigin = true
    var askReference = true
    /**
     * From modelo_solicitar_corrida; "v2" selects the second button group and adds the
     * confirm-address and confirm-fixed-price steps, while every other value keeps the v1 buttons
     * and the fixed-price dialog.
     */
    var modeRequestRide = "v1"
    /**
     * From tipo_exibicao_botao_forma_pagto; with "apos_avancar" in v2, the request button reads as
     * continue until a payment is chosen.
     */
    var paymentMethodButtonDisplayMode = "sempre"
    /**
     * Horizontal unless orientacao_lista_categoria matches the vertical type; only the vertical
     * layout reacts to bottom sheet state and slide events.
     */
    var categoryLayoutOrientation = CategoryLayoutOrientation.HORIZONTAL

    /**
     * Value passed to TimerService as timerExtra when the timer starts; resetRideTimer sets it
     * back to 0.0.
     */
    var rideTime: Double = 0.0
    private lateinit var attendanceService: AttendanceService
    /**
     * Intent for TimerService, built once in onCreate and reused to start and stop the service.
     */
    private lateinit var serviceTimerIntent: Intent

    /**
     * Marker bitmaps scaled in onCreate; updateMarker picks the motorcycle, tow truck or car icon
     * by vehicleType.
     */
    var icon_car: Bitmap? = null
    var icon_moto: Bitmap? = null
    var icon_tow_truck: Bitmap? = null

    /**
     * Binding callbacks for the ConnectXmpp service: connecting stores the service from its
     * LocalBinder and sets mBounded, disconnecting only clears mBounded.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            mBounded = false
            Log.d("TAG_SERVICE", "onServiceDisconnected")
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Unchecked cast: the binder is assumed to be a LocalBinder of ConnectXmpp; any other
            // binder type throws ClassCastException here.
            mService = (service as LocalBinder<ConnectXmpp>).getService()
            mBounded = true
            Log.d("TAG_SERVICE", "onServiceConnected")
        }
    }

    /**
     * Saves the last map position into dataManager, unregisters the receivers still registered and
     * ends fast boarding before the activity is destroyed.
     */
    override fun onDestroy() {
        // currentLocation is read only after isCurrentLocationInitialized confirms it has a value.
        if (mapHelper.isCurrentLocationInitialized()) {
            dataManager.lastLat = mapHelper.currentLocation.latitude
            dataManager.lastLng = mapHelper.currentLocation.longitude
        }

        // updateTimeReceiver is not removed in onPause, so onDestroy is where it is unregistered.
        if (::updateTimeReceiver.isInitialized) {
            unregisterReceiver(updateTimeReceiver)
        }

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        try {
            unregisterReceiver(locationReceiver)
        } catch (e: Exception) {
        }

        // Fast boarding never survives the activity: both the flag and the driver data are cleared
        // here.
        dataManager.setIsFastBoarding(false)
        fastBoardingData = DriverByCodeModel()

        super.onDestroy()

    }

    /**
     * Unregisters only the connectivity receiver, so offline snackbars appear only while the
     * screen is in front; onResume registers it again.
     */
    override fun onPause() {
        isActivityPaused = true

        if (::connectivityReceiver.isInitialized) {
            unregisterReceiver(connectivityReceiver)
        }

        // The location receiver stays registered until onDestroy: pushes keep arriving while a
        // screen opened from here, such as the chat, is on top.

        super.onPause()
    }

    /**
     * Re-registers the connectivity receiver and, through registerReceivers, the location and
     * timer receivers, resumes polling for a pending payment, and reloads configuration when it is
     * neither loaded nor loading.
     */
    override fun onResume() {
        super.onResume()
        isActivityPaused = false

        ConnectivityReceiver.setConnectivityReceiverListener(this)
        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(connectivityReceiver, filter, RECEIVER_NOT_EXPORTED)

        registerReceivers()

        // Runs on every return to the screen, so a ride whose payment is still pending is polled
        // again after the user comes back from the browser or another app.
        checkPendingPayment()

        // Reloads only when no load is running and none has finished; the callback is empty, and a
        // log line plus a non-fatal exception are recorded in Crashlytics for the case.
        if (!configService.isLoading && !configService.isReady) {
            configService.getInitialParameters { }

            Log.d("MainActivitiy","Recarrega as configs pq não estão preenchidas")

            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("A activity iniciou sem configurações")
            crashlytics.recordException(Exception("Recarrega as configs pq não estão preenchidas"))
        }
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showNetworkMessage(isConnected)
    }

    /**
     * Builds the screen in a fixed order: services, presenter and receivers, then the binding and
     * insets, fragment callbacks, configuration fields, dialogs, login state, step one, the bottom
     * sheet, markers, map, drawer, config-driven buttons, click listeners, and finally the launch
     * intent and the login check. The getConfigurations call has to come before the button setup
     * because it sets modeRequestRide and requiredDestination, which the later branches read.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is set to draw edge to edge before the
        // content is created.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        //forçar modo claro
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Published before any service or view is built, so code calling getInstance during the
        // rest of startup finds this activity.
        instance = this

        // dataManager and configService come from the application object, so every screen shares
        // the same stored login, pending payment and configuration.
        dataManager = (this.application as MvpApp).dataManager
        configService = (this.application as MvpApp).configService

        // The presenter gets the same data manager and config service and is attached to this view
        // before any step is set up.
        mMainPresenter = MainPresenter(dataManager, configService)
        mMainPresenter.onAttach(this)

        mapHelper = MapHelper(dataManager, this)

        userService = UserService(dataManager, configService)
        attendanceService = (this.application as MvpApp).attendanceService

        solicitationService = (this.application as MvpApp).solicitationService

        // All three receivers are created here; the lateinit checks in onPause and onDestroy
        // depend on this happening in onCreate.
        locationReceiver = LocationReceiver()
        connectivityReceiver = ConnectivityReceiver()
        updateTimeReceiver = UpdateTimeReceiver()
        // Registers before the content view exists; onResume later calls registerReceivers again.
        registerReceivers()

        // The timer intent targets the application context, so it does not hold this activity.
        serviceTimerIntent = Intent(applicationContext, TimerService::class.java)

        // Inflated without a parent and set as the content view; every view reference below goes
        // through this binding.
        activityMainBinding = ActivityMainBinding.inflate(layoutInflater, null, false)
        setContentView(activityMainBinding.root)

        // Apply insets
        val contentMain = activityMainBinding.appBarMain.contentMain
        // With decor fitting off the content draws under the system bars, so the listener below
        // adds the bar sizes as padding or margin to each frame instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Runs on every inset change, so the padding and margins follow rotation and bar changes;
        // each view keeps its other padding sides and only the bar side is replaced.
        ViewCompat.setOnApplyWindowInsetsListener(activityMainBinding.appBarMain.root) { _, windowInset ->
            val insets = windowInset.getInsets(WindowInsetsCompat.Type.systemBars())
            activityMainBinding.appBarMain.appbar.setPadding(
                activityMainBinding.appBarMain.appbar.paddingLeft,
                insets.top,
                activityMainBinding.appBarMain.appbar.paddingRight,
                activityMainBinding.appBarMain.appbar.paddingBottom
            )
            // frameTop1 sits below the toolbar: its top margin is the status bar inset plus
            // Utils.convertDpToPixel(56f).
            contentMain.frameTop1.updateLayoutParams<ViewGroup.MarginLayoutParams> {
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
            // Returns the insets unchanged instead of consuming them, so child views still receive
            // them.
            windowInset
        }

        // The cast throws if the fragment with id fragBottom3v2 is not a FollowRideFragment. Its
        // back callback returns to step 1, cancel goes through solicitationService.checkCancel,
        // and more options opens the options screen with the given view.
        fragBottom3v2 = supportFragmentManager.findFragmentById(R.id.fragBottom3v2) as FollowRideFragment
        fragBottom3v2.onBack = {
            setupStep("1")
        }
        fragBottom3v2.onCancelRide = {
            solicitationService.checkCancel(this)
        }
        fragBottom3v2.onMoreOptions = { view ->
            openRideMoreOptions(view)
        }

        // Origin and destination models are taken from the application object, so they are shared
        // with other screens rather than owned by this activity.
        mapHelper.initAddressModel = (this.application as MvpApp).initAddressModel
        mapHelper.destinationAddressModel = (this.application as MvpApp).destinationAddressModel

        // A missing config falls back to "horizontal"; any value other than the vertical type
        // keeps the horizontal layout.
        var layoutOrientation: String = configService.getConfigWithName("orientacao_lista_categoria") ?: "horizontal"
        if (layoutOrientation == CategoryLayoutOrientation.VERTICAL.type) {
            categoryLayoutOrientation = CategoryLayoutOrientation.VERTICAL
        }

        // The horizontal layout gets a medium top margin on the category title; the vertical
        // layout keeps its layout value.
        if (categoryLayoutOrientation == CategoryLayoutOrientation.HORIZONTAL) {
            contentMain.groupCategoryTitle.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = resources.getDimensionPixelSize(R.dimen.margin_medium)
            }
        }

        // Must run before the requiredDestination check below and before the v1/v2 button setup,
        // which both read the fields it fills.
        getConfigurations()

        // When a destination is required the main button is relabelled to ask for it, since onNext
        // will open the destination search.
        if (requiredDestination) {
            contentMain.btnMainNext.text = getString(R.string.set_destination)
        }

        dialogLoading = ProgressDialog.progressDialog(this)
        // First lambda reopens the pending payment's confirmation URL; the second opens
        // CancelActivity for the pending ride, whose result is handled under REQUEST_CANCEL_CODE.
        dialogLoadingPayment = (ProgressDialog.waitingPaymentProgressDialog(
            this,
            getString(R.string.waiting_payment_approval),
            {
            openPaymentConfirmUrl(dataManager.pendingPaymentRideUrl)
        },
            {
            if(!dataManager.pendingPaymentRideId.isNullOrBlank())
            {
                val intentCancelSolicitation = Intent(this, CancelActivity::class.java)
                // toInt throws NumberFormatException when the stored pending ride id is not
                // numeric.
                intentCancelSolicitation.putExtra("idRide", dataManager.pendingPaymentRideId.toInt())
                startActivityForResult(intentCancelSolicitation, Constants.REQUEST_CANCEL_CODE)
            }
        }))

        // The !! throws if loggedInMode is null. A stored login with a non-empty pessoaCliente is
        // passed to changeAuthorization; otherwise null is passed.
        if (dataManager.loggedInMode!!) {
            if (dataManager.dataLogin_2.pessoaCliente != "") {
                userService.changeAuthorization(AutorizationsModel(), dataManager.dataLogin_2, true)
            } else {
                userService.changeAuthorization(AutorizationsModel(), null, true)
            }
        }

        // Set first step
        mMainPresenter.setupStepOne(this, false)

        // Top frame 2, bottom frame 2 and both selected-category previews start hidden; the step
        // methods reveal them as the user moves on.
        Utils.slidUpHide(contentMain.frameTop2)
        mMainPresenter.hideFramebottom2()
        contentMain.selectedCategory.root.visibility = View.GONE
        contentMain.selectedCategoryComplex.root.visibility = View.GONE

        // Only the vertical category layout reacts to the sheet: collapsing with the selected
        // category past the peeking rows shows a preview of it, and expanding hides the preview
        // and scrolls the list to the selection.
        BottomSheetBehavior.from(contentMain.frameBottom2)
            .addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (categoryLayoutOrientation == CategoryLayoutOrientation.HORIZONTAL) {
                        return
                    } else {
                        val clSelectedCategoryContainer = if (modelCategory == "complexo") contentMain.selectedCategoryComplex.root else contentMain.selectedCategory.root

                        // Example: with minPeekingItens 3 and selected index 4, collapsing shows
                        // the preview; with index 1 the preview's visibility is left as it was.
                        // The recyclerIsSet check keeps categoryAdapter from being read before the
                        // presenter has built it.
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

                // The map is resized on every slide step so it follows the sheet's height.
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    mMainPresenter.resizeMap(this@MainActivity)

                    // In the vertical layout the preview fades as the sheet opens, alpha = 1 -
                    // slideOffset: an offset of 0.25 gives 0.75, and a fully open sheet gives 0.
                    // With index 0 the alpha is not touched.
                    if (mMainPresenter.recyclerIsSet && categoryLayoutOrientation != CategoryLayoutOrientation.HORIZONTAL) {
                        val clSelectedCategoryContainer = if (modelCategory == "complexo") contentMain.selectedCategoryComplex.root else contentMain.selectedCategory.root

                        if (mMainPresenter.categoryAdapter.selectedCategoryIndex > 0) {
                            clSelectedCategoryContainer.alpha = 1f - slideOffset
                        }
                    }
                }
            })

        // Step 3's frames start hidden, the top one slid up and the bottom one slid down.
        Utils.slidUpHide(contentMain.frameTop3)
        Utils.slidDownHide(contentMain.frameBottom3)

        // A missing, empty or "yellow" cor_do_taxi keeps car_marker; any other value selects the
        // drawable named car_marker_<value>, e.g. "red" gives car_marker_red.
        var taxiColor: String? = configService.getConfigWithName("cor_do_taxi")

        var markerName: String = "car_marker"
        if (!taxiColor.isNullOrEmpty() && taxiColor != "yellow") {
            markerName = "car_marker_$taxiColor"
        }

        // Sizes are in dp and converted to pixels inside resizeMapIcons; the car marker is
        // slightly smaller than the motorcycle and tow truck markers.
        icon_car = resizeMapIcons(markerName, 19F, 31F)
        icon_moto = resizeMapIcons("moto_marker", 20F, 33F)
        icon_tow_truck = resizeMapIcons("tow_truck_marker", 20F, 33F)

        // The map is set up before location updates start, so the first location has a map to use.
        mapHelper.setupMap()
        mapHelper.startLocation()

        // Drawer menu
        val drawer = activityMainBinding.drawerLayout
        // The toolbar from the app bar is what the drawer toggle animates.
        val toolbar = activityMainBinding.appBarMain.toolbar as Toolbar

        toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        // The arrow color is set on the default drawable, which is then replaced by the badge
        // drawable; setMenuBadge changes the badge text later.
        toggle.drawerArrowDrawable.color = Color.BLACK
        badgeDrawable = BadgeDrawerArrowDrawable(this@MainActivity).apply { setText("0") }
        toggle.drawerArrowDrawable = badgeDrawable
        drawer.addDrawerListener(toggle)
        // syncState matches the toggle's icon to the drawer's current open or closed state.
        toggle.syncState()

        activityMainBinding.navView.setNavigationItemSelectedListener(this)

        // menuHelper must exist before checkMenuLayout and before checkUserIsLoggedIn or
        // checkAuthorizations use it.
        menuHelper = MenuHelper(dataManager, this)
        menuHelper.checkMenuLayout()

        menuHelper.getLoggedMenu()

        // Chat configs
        var chatEnabled: String? = configService.getConfigWithName("mostra_chat")

        // Kotlin's toBoolean is true only for "true" in any letter case, so any other value hides
        // the chat entry.
        if (chatEnabled != null) {
            showChatFab = chatEnabled.toBoolean()
        }

        var mostraModeloEPlaca: String? = configService.getConfigWithName("mostra_modelo_e_placa")

        // Same toBoolean rule: only "true" keeps the driver car model and plate visible.
        if (mostraModeloEPlaca != null) {
            showModelAndPlate = mostraModeloEPlaca.toBoolean()
        }

        // Applied once here; the configuration is not reread later in this class.
        contentMain.driverCarInfo.visibility = if (showModelAndPlate) View.VISIBLE else View.GONE

        val mostraTelefoneMotorista: String? = configService.getConfigWithName("telefone_motorista")

        if (mostraTelefoneMotorista != null) {
            // Without telefone_motorista the default from fromValue("S") stays.
            driverPhoneType = DriverPhoneVisibility.fromValue(mostraTelefoneMotorista)
        }

        contentMain.driverPhone.visibility = if (driverPhoneType == DriverPhoneVisibility.SHOW) View.VISIBLE else View.GONE

        // Must follow the telefone_motorista read so the call button label and visibility match
        // the configured type.
        changeDriverPhone()

        // An outdated app version opens the update screen on top of this one; setup below still
        // continues.
        if (configService.checkIsOldAppVersion()) {
            openUpdateScreen()
        }

        var tipoVeiculo: String? = configService.getConfigWithName("tipo_veiculo")

        // tipo_veiculo replaces the default "1" vehicle type used for the button text and markers.
        if (tipoVeiculo != null) {
            vehicleType = tipoVeiculo
        }

        // Only one button group is visible; both groups bind payment, preference and schedule
        // screens and the request action to the same methods.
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
            // In fast boarding, going back asks to cancel it instead of returning directly to step
            // 1.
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
        // Going back from address confirmation clears confirmedAddress, so startRideRequest asks
        // for it again next time.
        contentMain.btnBackConfirmAddress.setOnClickListener { attendanceService.confirmedAddress = false; setupStep("2") }
        contentMain.btnCancelConfirmAddress.setOnClickListener { setupStep("1") }
        // Confirming the address sets the flag that lets startRideRequest pass the v2
        // confirm-address check, places the destination on the map and runs the request checks
        // again.
        contentMain.btnConfirmAddress.setOnClickListener { attendanceService.confirmedAddress = true; mapHelper.setAddressPosition(mapHelper.destinationAddressModel); startRideRequest() }
        // Going back from the fixed-price step clears its confirmation and returns to address
        // confirmation.
        contentMain.btnBackFixedPrice.setOnClickListener { attendanceService.confirmedFixedPrice = false; setupStep("confirmAddress") }
        // Confirming the fixed price goes straight to setSolicitationData, which now passes its
        // confirmedFixedPrice check; the earlier startRideRequest checks already passed before
        // this step was shown.
        contentMain.btnConfirmFixedPrice.setOnClickListener { attendanceService.confirmedFixedPrice = true; setSolicitationData() }
        contentMain.btnCancelFixedPrice.setOnClickListener { setupStep("1") }
        contentMain.btnSetDestination.setOnClickListener {
            // When the destination error text is visible the button acts as back instead of
            // placing the destination.
            if (contentMain.txtDestAddressStreetError.visibility == View.GONE) {
                mapHelper.setAddressPosition(mapHelper.destinationAddressModel)
            } else {
                this@MainActivity.onBackPressed()
            }
        }
        contentMain.btnEditDestination.setOnClickListener { mMainPresenter.openEditMapAddress(this, "edit", AddressType.DESTINY) }
        contentMain.btnEditDestinationConfirm.setOnClickListener { mMainPresenter.openEditMapAddress(this, "edit", AddressType.DESTINY) }
        // Clears the destination with an empty geocode and source "M" and removes its marker
        // before reopening the address search.
        contentMain.cardDestination.setOnClickListener { mapHelper.destinationAddressModel.setAddress(GeocodeModel(), "M"); mMainPresenter.resetDestinationAddressMarker(); openAddressModal(mapHelper.destinationAddressModel) }

        // Floating action buttons
        contentMain.floatingActionMenu.setOnMenuButtonClickListener {
            // Each menu opening recomputes the visible entries from the current ride info: cancel
            // per showCancelFab, invoice data only for payment codes 9 and 16, share only with a
            // link and status 2, 3, 4 or 19, and chat per the status list.
            if(!showCancelFab)
                contentMain.floatCancel.visibility = View.GONE

            if( listOf(9, 16).contains(solicitationService.rideInfo.cdFormaPagamento)){
                contentMain.floatInvoicingData.visibility = View.VISIBLE
            }
            else {
                contentMain.floatInvoicingData.visibility = View.GONE
            }

            // Share is hidden when the link is null or empty or when the ride status is not 2, 3,
            // 4 or 19.
            if (solicitationService.rideInfo.dsCompartilharLinkDiretoEmAndamento == null || solicitationService.rideInfo.dsCompartilharLinkDiretoEmAndamento.length == 0 || listOf(2,3,4,19).contains(solicitationService.rideInfo.cdStatus) == false)
                contentMain.floatShare.visibility = View.GONE
            else
                contentMain.floatShare.visibility = View.VISIBLE

            // status_chat_liberado is a comma-separated list of status codes; a missing or empty
            // list allows chat in any status. Example: "2,3" with cdStatus 4 hides chat, and with
            // cdStatus 3 leaves it as it was.
            var showChatStatuses: List<String> = emptyList<String>()
            var showChatStatusesConfig = configService.getConfigWithName("status_chat_liberado")
            if (showChatStatusesConfig != null)
            {
                if (showChatStatusesConfig.isNotEmpty()) showChatStatuses = showChatStatusesConfig.split(",")
            }

            // Statuses are compared as text, so the list items must match cdStatus.toString()
            // exactly, without spaces.
            val hideChat = showChatFab == false || (showChatFab == true && showChatStatuses.isNotEmpty() && showChatStatuses.contains(solicitationService.rideInfo.cdStatus.toString()) == false)

            if (hideChat)
                contentMain.floatChat.visibility = View.GONE

            // Opens or closes the menu with animation after the entries are adjusted.
            contentMain.floatingActionMenu.toggle(true)
        }
        contentMain.floatInfo.setOnClickListener { contentMain.floatingActionMenu.close(false); solicitationService.openInfo(this) }
        contentMain.floatCancel.setOnClickListener { contentMain.floatingActionMenu.close(false); solicitationService.checkCancel(this) }
        contentMain.floatShare.setOnClickListener { solicitationService.shareRide(this, solicitationService.rideInfo.dsCompartilharLinkDiretoEmAndamento) }
        // openInvoicingData runs in lifecycleScope, so it is cancelled when the activity is
        // destroyed.
        contentMain.floatInvoicingData.setOnClickListener {
            lifecycleScope.launch {
                openInvoicingData(this@MainActivity)
            }
        }
        contentMain.floatChat.setOnClickListener { contentMain.floatingActionMenu.close(false); solicitationService.openChat(this) }
        contentMain.buttonChatUs.setOnClickListener { contentMain.floatingActionMenu.close(false); solicitationService.openChat(this) }
        contentMain.floatCall.setOnClickListener {
            contentMain.floatingActionMenu.close(false)

            // mecanismo_ligacao_telefonica decides the route: "app", the default, dials from the
            // device, calling the central when driverPhoneType is SHOW_CENTRAL and
            // mostra_contato_central exists, or the driver through openCall otherwise; any other
            // value asks the API to place the call.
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
        // checkEnableAddCouponVoucher has already decided whether this button is visible.
        contentMain.btnAddCouponVoucher.setOnClickListener { addCouponVoucher() }
        contentMain.btnRemoveCouponVoucher.setOnClickListener {
            // The label is reset right after removal; the coupon status is checked again only in
            // steps 2 and 3, where prices depend on it.
            removeCouponVoucher()
            checkCouponVoucher()

            if (currentStep != "2" && currentStep != "3") return@setOnClickListener
            lifecycleScope.launch {
                checkCouponStatus(this@MainActivity)
            }
        }

        // Drawer header
        val headerView = activityMainBinding.navView.getHeaderView(0)

        // Both header blocks close the drawer first, then open their screen.
        val btnPerfil = headerView.findViewById<LinearLayout>(R.id.bloc_info_perfil)
        val blocAuth = headerView.findViewById<LinearLayout>(R.id.bloc_auth)

        btnPerfil.setOnClickListener { activityMainBinding.drawerLayout.closeDrawer(Gravity.START); openPersonalInf() }
        blocAuth.setOnClickListener { activityMainBinding.drawerLayout.closeDrawer(Gravity.START); showAuthorizations() }

        // Handle intent
        val bundle: Serializable? = if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            // From Android 13 the typed overload is used; older versions fall back to the
            // deprecated untyped call.
            intent.getSerializableExtra("messagePush", PushMapper::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("messagePush")
        }

        // A push that launched the activity is handled here; onNewIntent handles those arriving
        // while it is already running.
        if (bundle != "" && bundle != null) receivedMessage(bundle)

        // An OPEN_RIDE intent with a non-empty rideId is not followed at once; it is stored and
        // run by checkAuthorizations after the login checks finish.
        if (intent.action == "net.midemex.cooperaco.OPEN_RIDE") {
            val rideId = intent.getStringExtra("rideId")
            if (rideId != null && rideId.isNotEmpty()) {
                pendingInitialActionToExecute = {
                    followRide(rideId)
                    pendingInitialActionToExecute = null
                }
            }
        }

        // Starts the login validation and authorisation load, which may later run the pending
        // OPEN_RIDE action.
        checkUserIsLoggedIn(true)

        contentMain.txtSearchingDriver.text = resources.getString(R.string.providing_a_car, "Central Alfa")

        // Fast boarding always starts off on a newly created screen.
        dataManager.isFastBoarding = false
        fastBoardingData = DriverByCodeModel()

        // onResume calls checkPendingPayment again right after onCreate.
        checkPendingPayment()

        // Runs last; it touches only stored data, not the views.
        checkCacheVersion()
    }

    /**
     * Returns without showing when the activity is finishing, changing configuration or paused, so
     * the sheet is only shown to a screen in front.
     */
    fun openRatingBottomSheet(verify: Boolean) {
        if (isFinishing || isChangingConfigurations || isActivityPaused) {
            //couldn't open
            return
        }

        // With verify in step 3, a ride still at status 1 shows a wait-for-driver notice instead
        // of the rating.
        if (verify) {
            if (currentStep == "3") {
                if (solicitationService.rideInfo.cdStatus == 1) {
                    Utils.showBasicDialog(this, resources.getString(R.string.attention), resources.getString(R.string.wait_driver)) {}
                    return
                }
            }
        }

        // currentIdRide.toInt throws for a non-numeric id. When rating completes, the menu is
        // refreshed and the screen returns to step 1.
        val ratingBottomSheetFragment = RatingBottomSheetFragment(this, solicitationService.currentIdRide.toInt(), null) {
            menuHelper.checkMenuLayout()
            setupStep("1")
        }
        ratingBottomSheetFragment.show(supportFragmentManager, ratingBottomSheetFragment.tag)
    }


    private fun openUpdateScreen() {
        startActivity(Intent(this@MainActivity, UpdateScreenActivity::class.java))
    }


    /**
     * Offline creates a new red snackbar that stays until dismissed; coming back online dismisses
     * only the latest one kept in snackBar.
     */
    private fun showNetworkMessage(isConnected: Boolean) {
        if (!isConnected) {
            snackBar = Snackbar.make(activityMainBinding.root, resources.getString(R.string.you_are_offline), Snackbar.LENGTH_LONG)
            snackBar?.duration = Snackbar.LENGTH_INDEFINITE
            snackBar?.view?.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.red))
            snackBar?.show()
        } else {
            snackBar?.dismiss()
        }
    }


    /**
     * Logged in: on an IO coroutine, checks the stored login against the auth model, registers the
     * push id, loads authorisations, payment methods and the card token. Not logged in: opens
     * login when tipo_tela_inicial is the login type, otherwise connects XMPP with a random
     * 15-character session id and no user.
     */
    private fun checkUserIsLoggedIn(showAuthorizations: Boolean = true) {
        if (dataManager.loggedInMode!!) {
            // The coroutine is not tied to the activity's lifecycle, so it keeps running after the
            // screen closes.
            CoroutineScope(Dispatchers.IO).launch {
                val tipoLogin = dataManager.dataFormLogin
                val data = dataManager.dataLogin_2

                val modelo_auth_usuario = configService.getConfigWithName("modelo_auth_usuario") ?: "v1"
                if (modelo_auth_usuario == UserAuthModel.PHONE.type) {
                    // A login saved under the other auth model is logged out: under the phone
                    // model, a non-anonymous login whose form has dsLogin but no ddi; under any
                    // other model, a form with ddi but no dsLogin.
                    if (data.tipoLogin != "anonimo" && tipoLogin != null && !tipoLogin.containsKey("ddi") && tipoLogin.containsKey("dsLogin")) {
                        userService.logout(dataManager, menuHelper)
                        return@launch
                    } else {
                        userService.verifyLoginDataV2(this@MainActivity, menuHelper)
                    }
                } else {
                    if (tipoLogin != null && !tipoLogin.containsKey("dsLogin") && tipoLogin.containsKey("ddi")) {
                        userService.logout(dataManager, menuHelper)
                        return@launch
                    } else {
                        userService.verifyLoginData(this@MainActivity, menuHelper)
                    }
                }

                // Read again after verification instead of reusing data.
                val dataLogin = dataManager.dataLogin_2
                userService.checkPushId(dataLogin.id)

                // Anonymous users and calls with showAuthorizations false skip authorisations; the
                // phone model loads them through getAuthorizationsByEmail, and both report to
                // checkAuthorizations.
                if (dataLogin.tipoLogin != "anonimo" && showAuthorizations) {
                    if (modelo_auth_usuario == UserAuthModel.PHONE.type) {
                        userService.getAuthorizationsByEmail(0, dataLogin, false, this@MainActivity::checkAuthorizations)
                    } else {
                        userService.getAuthorizations(0, dataLogin, false, this@MainActivity::checkAuthorizations)
                    }
                }

                // Any returned method with payment code 9 turns on the credit card menu; it is
                // never turned off here.
                attendanceService.getPayments(this@MainActivity) { returnModel ->
                    if (returnModel.success) {
                        returnModel.dataList.forEach { paymentMethod ->
                            if ((paymentMethod as PaymentMethod).cdFormaPagamento == 9) {
                                attendanceService.showCreditCardMenu = true
                            }
                        }
                    }
                }

                val ccService = CreditCardService(dataManager, configService)
                // Errors from getTokenAPP are only logged, so a token failure does not stop the
                // login check.
                try{
                    ccService.getTokenAPP()
                }catch (e:Exception){
                    Log.d("TAG_DEBUG", "tipoLogin "+e)

                }
            }
        } else {
            // A missing or empty tipo_tela_inicial counts as "1".
            var telainicial = configService.getConfigWithName("tipo_tela_inicial") ?: "1"
            telainicial = if (telainicial == "") "1" else telainicial

            if (telainicial == AppInitialScreenType.LOGIN.type) {
                openLoginActivity(false)
            } else {
                val sessionId = Utils.randonString(15)
                userService.connectXmpp(this, sessionId, "")
            }
        }
    }


    /**
     * Receives the authorisation list. With extra "showAuthorizations" it refreshes the menu and
     * runs the pending OPEN_RIDE action if there is one, otherwise opens the authorisation screen.
     * Without that extra, success refreshes the menu and runs any pending action. A non-empty list
     * turns on the authorisation menu in both cases; a failure changes nothing.
     */
    internal fun checkAuthorizations(returned: ReturnModel) {
        if (returned.success && returned.extra == "showAuthorizations") {
            if (returned.dataList.isNotEmpty()) {
                attendanceService.showAuthorizationsMenu = true
            }
            menuHelper.checkMenuLayout()
            if (pendingInitialActionToExecute != null) {
                this.pendingInitialActionToExecute?.invoke()
                return
            }
            showAuthorizations()
            return
        }

        if (returned.success && returned.dataList.isNotEmpty()) {
            attendanceService.showAuthorizationsMenu = true
        }

        if (returned.success) {
            menuHelper.checkMenuLayout()
            if (pendingInitialActionToExecute != null) {
                this.pendingInitialActionToExecute?.invoke()
                return
            }
            return
        }
    }


    /**
     * A cache version below 1 clears the address history once and stores version 1, so later
     * starts keep the history.
     */
    private fun checkCacheVersion() {
        if (dataManager.versionCache < 1) {
            dataManager.historicAddress = ArrayList()
            dataManager.versionCache = 1
        }
    }

    /**
     * count must be an integer string, since parseInt throws otherwise; "120" shows "99+", "7"
     * shows "7".
     */
    fun setMenuBadge(count: String) {
        var count = count
        if (Integer.parseInt(count) > 99) {
            count = "99+"
        }
        badgeDrawable.setText(count)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mapHelper.onMapReady(googleMap)
    }

    /**
     * Steps 2 and 3 return to step 1, or ask to cancel fast boarding; the destination-map and
     * confirm-address steps return to step 2. Any other step, including step 1 and
     * confirmFixedPrice, closes an open drawer first and otherwise hands back to the dispatcher.
     */
    override fun onBackPressed() {
        when {
            currentStep == "2" || currentStep == "3" -> {
                if (dataManager.isFastBoarding) {
                    cancelFastBoarding()
                } else {
                    setupStep("1")
                }
            }
            currentStep == "mapDestination" || currentStep == "confirmAddress" -> {
                setupStep("2")
            }
            else -> {
                when {
                    activityMainBinding.drawerLayout.isDrawerOpen(GravityCompat.START) -> activityMainBinding.drawerLayout.closeDrawer(
                        GravityCompat.START
                    )
                    else -> onBackPressedDispatcher.onBackPressed()
                }
            }
        }
    }

    /**
     * menuChoose is the menu resource MenuHelper selected for the current login state.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.d("onCreateOptionsMenu", "onCreateOptionsMenu")
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(menuHelper.menuChoose, menu)
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Posted with a 200 ms delay while the drawer starts closing at once, so the chosen screen
        // opens after the close has begun.
        mHandler.postDelayed({
            when (item.itemId) {
                // The login routine runs on an IO coroutine that is not bound to the activity's
                // lifecycle.
                R.id.nav_login -> CoroutineScope(Dispatchers.IO).launch { loginRoutine(this@MainActivity) }
                R.id.nav_rides -> showRides()
                R.id.nav_schedule -> showScheduledRides()
                R.id.nav_completed -> showCompletedRides()
                R.id.nav_company_profile -> showCompanyProfile()
                R.id.nav_fast_boarding -> showFastBoarding()
                R.id.nav_payments -> showPaymentMethods()
                R.id.nav_favorite -> showFavorites()
                R.id.nav_accredited -> showNetwork()
                R.id.nav_invoice_info -> lifecycleScope.launch { invoiceInfoRoutine(this@MainActivity) }
                R.id.nav_messages -> showMessages()
                R.id.nav_authorization -> showAuthorizations()
                R.id.nav_autorization -> showPreAut()
                R.id.nav_ateste -> showAttest()
                R.id.nav_finalization -> showNotFinalized()
                R.id.nav_central_phone -> contactCentral()
                R.id.nav_suggestion -> sendSuggestion()
                R.id.nav_share -> openShare()
                R.id.nav_terms -> showTerms()
                R.id.nav_exit -> userService.logout(dataManager, menuHelper)
            }
        }, 200)

        activityMainBinding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    // The tag holds the expanded state of the "no driver" notice: "0" collapsed, "1" expanded
    private fun toggleDriverOffline() {
        if (activityMainBinding.appBarMain.contentMain.imageDriverOffline.tag == "0") {
            activityMainBinding.appBarMain.contentMain.imageDriverOffline.setImageResource(R.drawable.ic_expand_less_black_24dp)
            activityMainBinding.appBarMain.contentMain.imageDriverOffline.tag = "1"
            activityMainBinding.appBarMain.contentMain.textDriverOffline.text = resources.getString(R.string.no_driver_sinal_text)
        } else {
            activityMainBinding.appBarMain.contentMain.imageDriverOffline.setImageResource(R.drawable.ic_expand_more_black_24dp)
            activityMainBinding.appBarMain.contentMain.imageDriverOffline.tag = "0"
            activityMainBinding.appBarMain.contentMain.textDriverOffline.text = resources.getString(R.string.no_driver_sinal)
        }
    }

    /**
     * Delegates the whole contact flow to solicitationService; also used by the drawer and the
     * call button.
     */
    fun contactCentral() {
        solicitationService.contactCentral(this)
    }

    /**
     * Builds a mailto URI with an encoded subject and, when email_sugestao_radio is set and not
     * empty, a cc of that address; the chooser lets the user pick a mail app.
     */
    private fun sendSuggestion() {
        var cooperado = configService
            .getConfigWithName("email_sugestao_radio")
        if (cooperado == "") {
            cooperado = null
        }
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        var mailTo = "mailto:" + Uri.encode("support@mail.example")
        mailTo += "?subject=" +
                Uri.encode("Cooperaço - " + resources.getString(R.string.suggestion))
        mailTo = if (cooperado != null)
            mailTo + "&cc=" + cooperado
        else
            mailTo
        val uri = Uri.parse(mailTo)
        emailIntent.data = uri
        startActivity(
            Intent.createChooser(
                emailIntent,
                resources.getString(R.string.choose_client)
            )
        )
    }

    /**
     * Shares "<link> <text>" as plain text; missing or empty config values become empty strings,
     * so the text can be just a space.
     */
    private fun openShare() {
        val shareTextConfig =
            configService
                .getConfigWithName("texto_compartilhar")
        val link =
            if (shareTextConfig == null || shareTextConfig == "")
                ""
            else
                shareTextConfig
        val shareLinkConfig =
            configService
                .getConfigWithName("link_compartilhar")
        val shareLink =
            if (shareLinkConfig != null && shareLinkConfig != "")
                shareLinkConfig
            else
                ""
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, "$shareLink $link")
        startActivity(Intent.createChooser(sendIntent, "Send to"))
    }

    /**
     * A missing config becomes an empty string before it is parsed into the view intent.
     */
    private fun showTerms() {
        val link =
            configService
                .getConfigWithName("link_termos_de_uso")
        val linkTerms = if (link != null) if (link == "") "" else link else ""
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse(linkTerms)
        startActivity(browserIntent)
    }

    /**
     * The phone auth model opens LoginWithPhoneActivity, any other model LoginActivity; canGoBack
     * is passed on and the result returns under REQUEST_LOGIN_CODE.
     */
    fun openLoginActivity(canGoBack: Boolean? = true) {
        val modeloAuth =
            configService.getConfigWithName("modelo_auth_usuario") ?: "v1"
        var loginModel: Intent = Intent(
            this,
            LoginActivity::class.java
        )

        if ( modeloAuth == UserAuthModel.PHONE.type)
            loginModel = Intent(
                this,
                LoginWithPhoneActivity::class.java
            )
        loginModel.putExtra("canGoBack", canGoBack)
        startActivityForResult(loginModel, Constants.REQUEST_LOGIN_CODE)
    }

    /**
     * Only the model's type is passed; a chosen address comes back under REQUEST_ADDRESS_CODE with
     * RESULT_ADDRESS_CODE and is placed through mapHelper.setAddressPosition.
     */
    fun openAddressModal(addressObject: AddressModel) {
        val addressNewIntent =
            Intent(this, AddressNew::class.java)
        addressNewIntent.putExtra("type", addressObject.type)
        startActivityForResult(addressNewIntent, Constants.REQUEST_ADDRESS_CODE)
    }

    /**
     * Same request code as the address search, so an edited address is placed through the same
     * branch of onActivityResult.
     */
    fun openAddressEditModal(addressObject: AddressModel) {
        val addressEditIntent =
            Intent(
                this,
                AddressEditActivity::class.java
            )
        addressEditIntent.putExtra("type", addressObject.type)
        startActivityForResult(addressEditIntent, Constants.REQUEST_ADDRESS_CODE)
    }

    /**
     * RESULT_PAYMENT_CODE refreshes the payment button and the request text; result 60 reruns the
     * login check.
     */
    private fun openPayments() {
        val paymentsIntent =
            Intent(this, PaymentActivity::class.java)
        startActivityForResult(paymentsIntent, Constants.REQUEST_PAYMENT_CODE)
    }

    private fun showPreferences() {
        val preferences =
            Intent(this, PreferenceActivity::class.java)
        startActivityForResult(preferences, Constants.REQUEST_PREFERENCE_CODE)
    }

    private fun openSchedule() {
        val scheduleIntent =
            Intent(this, ScheduleActivity::class.java)
        startActivityForResult(scheduleIntent, Constants.REQUEST_SCHEDULE_CODE)
    }

    private fun openPersonalInf() {
        val personalInfIntent =
            Intent(this, PerfilActivity::class.java)
        startActivityForResult(personalInfIntent, Constants.REQUEST_PERFIL_CODE)
    }

    private fun openCall() {
        // The call starts only when the permission check passes; otherwise
        // onRequestPermissionsResult starts it once REQUEST_CALL_PHONE is granted.
        if (Utils.isPermissionGranted(this, Manifest.permission.CALL_PHONE, 1112)) {
            solicitationService.startCall(this)
        }
    }

    fun openRating(verify: Boolean) {
        // While the ride is still in progress the user has to wait for the driver before rating
        if (verify && currentStep == "3") {
            if (solicitationService.rideInfo.cdStatus == 1) {
                Utils.showBasicDialog(
                    this,
                    resources.getString(R.string.attention),
                    resources.getString(R.string.wait_driver)
                ) {}
                return
            }
        }
        // currentIdRide.toInt throws for a non-numeric id; RESULT_RATING_CODE later refreshes the
        // menu and returns to step 1.
        val id: Int = solicitationService.currentIdRide.toInt()
        val ratingIntent =
            Intent(this, RatingActivity::class.java)
        ratingIntent.putExtra("idRide", id)
        startActivityForResult(ratingIntent, Constants.REQUEST_RATING_CODE)
    }

    private fun showAuthorizations() {
        val authorizationIntent =
            Intent(this, AuthorizationActivity::class.java)
        // Uses REQUEST_LOGIN_CODE, so its result goes through the login branches of
        // onActivityResult.
        authorizationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivityForResult(authorizationIntent, Constants.REQUEST_LOGIN_CODE)
    }

    private fun showCompanyProfile() {
        val companyIntent =
            Intent(this, CompanyProfileActivity::class.java)
        companyIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        // RESULT_OK from the company profile reruns the login check.
        startActivityForResult(companyIntent, Constants.REQUEST_COMPANY_PROFILE_CODE)
    }

    private fun showPaymentMethods() {
        val creditCardIntent =
            Intent(this, CreditCardActivity::class.java)
        creditCardIntent.putExtra("type", "menu")
        // Uses the literal request code 2 with type "menu"; only the branches that test the result
        // code alone can react to it.
        startActivityForResult(creditCardIntent, 2)
    }

    private fun showMessages() {
        val messagesIntent =
            Intent(this, MessagesActivity::class.java)
        // RESULT_LOGIN_AUTHORIZATION_CODE from messages reruns the login check and the coupon
        // button check.
        startActivityForResult(messagesIntent, Constants.REQUEST_MESSAGES_CODE)
    }

    private fun showRides() {
        val ridesIntent =
            Intent(this, RunningActivity::class.java)
        // REQUEST_IN_PROGRESS_CODE is shared with showCompletedRides, so the running and completed
        // ride lists return under the same code.
        startActivityForResult(ridesIntent, Constants.REQUEST_IN_PROGRESS_CODE)
    }

    private fun showAttest() {
        val attestIntent =
            Intent(this, WaitingAttestActivity::class.java)
        // Started without a result, so nothing here reacts when it closes.
        startActivity(attestIntent)
    }

    private fun showPreAut() {
        val preAutIntent =
            Intent(this, WaitingAuthorization::class.java)
        startActivity(preAutIntent)
    }

    private fun showNotFinalized() {
        val notFinalizedIntent =
            Intent(this, WaitingFinalizationActivity::class.java)
        startActivity(notFinalizedIntent)
    }

    private fun showScheduledRides() {
        val modeloAgendamento =
            configService.getConfigWithName("compartilha_agendamento")
        // compartilha_agendamento "true" opens the shared schedule screen; missing or any other
        // value opens the plain list.
        val compartilhaAgendamento = modeloAgendamento?.toBoolean() ?: false
        val scheduledRidesIntent =
            Intent(this, ScheduledActivity::class.java)
        // Both branches use REQUEST_SCHEDULED_CODE, so the result handling is the same whichever
        // schedule screen opened.
        if (compartilhaAgendamento) {
            startActivityForResult(
                Intent(
                    this,
                    ShareScheduleActivity::class.java
                ), Constants.REQUEST_SCHEDULED_CODE
            )
        } else {
            startActivityForResult(scheduledRidesIntent, Constants.REQUEST_SCHEDULED_CODE)
        }
    }

    private fun showCompletedRides() {
        val completedRidesIntent =
            Intent(this, CompletedActivity::class.java)
        // Shares REQUEST_IN_PROGRESS_CODE with the running rides list, so a ride chosen here is
        // followed or reordered by the same branches.
        startActivityForResult(completedRidesIntent, Constants.REQUEST_IN_PROGRESS_CODE)
    }

    private fun showFastBoarding() {
        val fastBoardingIntent =
            Intent(this, FastBoardingActivity::class.java)
        // RESULT_FAST_BOARDING returns the identified driver, which starts fast boarding.
        startActivityForResult(fastBoardingIntent, Constants.REQUEST_FAST_BOARDING)
    }

    private fun showFavorites() {
        val favoritesIntent =
            Intent(this, FavoritesActivity::class.java)
        // Favourites return under REQUEST_ADDRESS_CODE, so a chosen favourite is handled like an
        // address from the search screen.
        startActivityForResult(favoritesIntent, Constants.REQUEST_ADDRESS_CODE)
    }

    private fun showNetwork() {
        val networkIntent =
            Intent(this, NetworkActivity::class.java)
        startActivity(networkIntent)
    }

    /**
     * Sends each child screen's result to its follow-up: address placement, login rechecks,
     * preference, payment and schedule refresh, following or reordering a ride, the classificator
     * and survey continuation of a request, fast boarding, the payment web view, coupons, logout
     * and points of interest. Results with no matching branch are ignored.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == Constants.REQUEST_ADDRESS_CODE && resultCode == Constants.RESULT_ADDRESS_CODE -> {
                data?.let { mapHelper.setAddressPosition(it) }
            }

            (requestCode == Constants.REQUEST_COMPANY_PROFILE_CODE && resultCode == RESULT_OK) || (requestCode == Constants.REQUEST_PAYMENT_CODE && resultCode == 60) -> {
                // Company profile OK or payment result 60 reruns the login check with
                // authorisations.
                checkUserIsLoggedIn(true)
            }

            requestCode == Constants.REQUEST_LOGIN_CODE && resultCode == Constants.RESULT_LOGIN_CODE -> {
                menuHelper.checkMenuLayout()
                // A null data intent counts as showing authorisations; with data, a missing extra
                // counts as not showing them.
                val showAuthorizations = data?.getBooleanExtra("showAuthorizations", false) ?: true
                checkUserIsLoggedIn(showAuthorizations)
                // Reloads the origin address from the server now that the user is logged in.
                mapHelper.getLocationByWs(mapHelper.initAddressModel)
            }

            requestCode == Constants.REQUEST_MESSAGES_CODE && resultCode == Constants.RESULT_LOGIN_AUTHORIZATION_CODE -> {
                val showAuthorizations = data?.getBooleanExtra("showAuthorizations", false) ?: true
                checkUserIsLoggedIn(showAuthorizations)
                checkEnableAddCouponVoucher()
            }

            // This branch must stay after the REQUEST_LOGIN_CODE / RESULT_LOGIN_CODE branch; order
            // among cases matters because when takes the first match.
            requestCode == Constants.REQUEST_LOGIN_CODE && resultCode == Constants.RESULT_LOGIN_AUTHORIZATION_CODE -> {
                setupStep("1")
                menuHelper.checkMenuLayout()
                checkEnableAddCouponVoucher()
            }

            requestCode == Constants.REQUEST_PREFERENCE_CODE && resultCode == Constants.RESULT_PREFERENCE_CODE -> {
                // The new selection replaces the last list before checkPreferences rebuilds the
                // button text from it.
                attendanceService.lastPreferencesList.clear()
                attendanceService.lastPreferencesList.addAll(attendanceService.selectedPreferences)
                lifecycleScope.launch { checkPreferences() }
            }

            requestCode == Constants.REQUEST_SCHEDULE_CODE && resultCode == Constants.RESULT_SCHEDULE_CODE -> {
                data?.let {
                    // A missing schedule extra counts as not scheduled and restores the default
                    // button text.
                    checkSchedule(data.getBooleanExtra("schedule", false))
                }
            }

            requestCode == Constants.REQUEST_PAYMENT_CODE && resultCode == Constants.RESULT_PAYMENT_CODE -> {
                // Shows the v2 payment button and recalculates the bottom frame's children heights
                // before the coroutine refreshes the payment label and request text.
                activityMainBinding.appBarMain.contentMain.btnPaymentV2.visibility =
                    View.VISIBLE
                mMainPresenter.calculateFrameBottom2ChildrenHeight()
                lifecycleScope.launch {
                    checkPayment()
                    setupBtnRequestRide()
                }
            }

            (requestCode == Constants.REQUEST_IN_PROGRESS_CODE || requestCode == Constants.REQUEST_SCHEDULED_CODE) && resultCode == Constants.RESULT_IN_PROGRESS_CODE -> {
                // Both the ride lists and the scheduled lists return a ride to follow under
                // RESULT_IN_PROGRESS_CODE.
                data?.let {
                    followRide(data.getStringExtra("idRide")!!)
                }
            }

            requestCode == Constants.REQUEST_IN_PROGRESS_CODE && resultCode == Constants.RESULT_REORDER_RIDE_CODE -> {
                data?.let {
                    val idRide = data.getStringExtra("idRide")
                    val archive = data.getStringExtra("archive")

                    // A reorder needs both the ride id and the archive flag; if either is missing,
                    // nothing happens.
                    if (!idRide.isNullOrEmpty() && !archive.isNullOrEmpty())
                        reorderRide(idRide, archive)
                }
            }

            requestCode == Constants.REQUEST_RATING_CODE && resultCode == Constants.RESULT_RATING_CODE -> {
                menuHelper.checkMenuLayout()
                setupStep("1")
            }

            requestCode == Constants.REQUEST_CANCEL_CODE && resultCode == Constants.RESULT_CANCEL_CODE -> {
                menuHelper.checkMenuLayout()
                setupStep("1")
                data?.let {
                    // Compared as text because pendingPaymentRideId is stored as a string;
                    // cancelling the pending-payment ride clears its data and closes the waiting
                    // dialog.
                    val idRide = data.getIntExtra("idRide", 0).toString()
                    if (idRide == dataManager.pendingPaymentRideId) {
                        dataManager.clearPedingPaymentData()
                        dialogLoadingPayment.dismiss()
                    }
                }
            }

            requestCode == Constants.REQUEST_CLASSIFICATORS_CODE && resultCode == Constants.RESULT_CLASSIFICATORS_CODE -> {
                // The classificators are done: setClassificators copies them into the request and
                // resumes startRideRequest.
                setClassificators()
            }

            requestCode == Constants.REQUEST_PERFIL_CODE && resultCode == Constants.RESULT_PERFIL_CODE -> {
                menuHelper.checkMenuLayout()

                val valida = configService.getConfigWithName("valida_usuario_sms")
                // Only "true" for valida_usuario_sms starts SMS validation after a profile change;
                // without an e-mail the user is told to log in again instead.
                if (valida != null && valida.toBoolean()) {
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

            requestCode == Constants.REQUEST_SURVEY_RESULTS_CODE && resultCode == Constants.RESULT_SURVEY_RESULTS_CODE -> {
                data?.let {
                    // Survey done: stores its registration id and sends the request directly,
                    // skipping the checks already passed.
                    uiSurvey = data.getStringExtra("uiSurvey")!!
                }
                setSolicitationData()
            }

            requestCode == Constants.REQUEST_FAST_BOARDING && resultCode == Constants.RESULT_FAST_BOARDING -> {
                data?.let {
                    // The cast assumes the extra is a DriverByCodeModel and throws otherwise.
                    val driverByCode = data.getSerializableExtra("driverByCode") as DriverByCodeModel
                    startFastBoarding(driverByCode)
                }
            }

            requestCode == Constants.REQUEST_ADDRESS_CODE && resultCode == Constants.RESULT_SET_DESTINATION_MAP -> setupStep("mapDestination")

             // Matches RESULT_WEBVIEW_MEOWALLET_CODE from any request code, so every specific pairing
             // that should win over it has to sit above this branch.
             resultCode == Constants.RESULT_WEBVIEW_MEOWALLET_CODE -> {
                // A missing data intent or extra counts as success: the waiting dialog loses its
                // buttons and polling resumes. An explicit false closes the dialog, clears the
                // pending payment, returns to step 1 and shows a failure toast.
                if (data?.getBooleanExtra("stSucesso", true) != false) {
                    dialogLoadingPayment.findViewById<TextView>(R.id.btnPositive)!!.visibility =
                        View.GONE
                    dialogLoadingPayment.findViewById<TextView>(R.id.btnNegative)!!.visibility =
                        View.GONE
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

            resultCode == Constants.RESULT_ADD_COUPON_VOUCHER_CODE -> {
                data?.let {
                    // The chosen coupon replaces any earlier one, and the categories are reloaded
                    // because their prices depend on it.
                    val couponVoucher = data.getSerializableExtra("couponVoucher") as CouponVoucher
                    attendanceService.selectedCouponVoucher = couponVoucher
                    checkCouponVoucher()
                    lifecycleScope.launch { checkEstimativeType() }
                }
            }

            // Matches RESULT_LOGOUT_USER from any request: the session is ended and login is opened
            // without further checks.
            resultCode == Constants.RESULT_LOGOUT_USER -> {
                // Logs out and opens login without a way back.
                userService.logout(dataManager, menuHelper)
                openLoginActivity(false)
            }

            requestCode == Constants.REQUEST_ADDRESS_CODE && resultCode == Constants.RESULT_SET_POINT_INTEREST -> {
                // A point-of-interest shortcut from the address screen. The base address is the
                // destination only when the request was for the destination and one is set;
                // otherwise the origin.
                val addressType: AddressType? = if (Build.VERSION.SDK_INT >= 33) {
                    data?.getSerializableExtra("addressType", AddressType::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    data?.getSerializableExtra("addressType") as? AddressType
                }

                val baseAddress = mapHelper.initAddressModel.let { base ->
                    if (addressType == AddressType.DESTINY && mapHelper.destinationAddressModel.isSet) mapHelper.destinationAddressModel else base
                }
                if (addressType != null) {
                    openPointInterest(addressType = addressType, selectedAddress = baseAddress)
                }
            }

            // REQUEST_SET_POINT_INTEREST is the one launched by openPointInterest; its result carries the chosen
            // address and which side it applies to.
            requestCode == Constants.REQUEST_SET_POINT_INTEREST && resultCode == RESULT_OK -> {
                // The API level is written as 33 here and as TIRAMISU below; both mean Android 13.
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
                // The chosen place becomes an AddressModel of type PLACES and is placed as origin
                // or destination; step 2 is set first, so the placement happens on the category
                // step. Any type other than INITIAL counts as destination.
                address?.let {
                    setupStep("2")
                    val addressModel = AddressModel("").apply {
                        isSet = true
                        id = address.CdEnderecoPontoInteresse
                        place = address.DsLogradouro
                        number = address.DsNumero
                        neighborhood = address.DsBairro
                        city = address.DsCidade
                        state = address.DsEstado
                        // CdPais is turned into text for countryCod.
                        countryCod = address.CdPais.toString()
                        completeAddress = address.DsEnderecoCompleto
                        zipCode = address.NrCep
                        this.addressType = net.midemex.adapter.AddressType.PLACES
                        setLatLng(Location("").apply {
                            latitude = address.NrLatitude
                            longitude = address.NrLongitude
                        })
                    }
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
        // The result comes back as REQUEST_SET_POINT_INTEREST with RESULT_OK and carries the
        // chosen address and its side.
        val intent = Intent(this, PointInterestFlowActivity::class.java).apply {
            putExtra("extra_address_typ", addressType)
            putExtra("extra_base_address", selectedAddress)
        }
        startActivityForResult(intent, Constants.REQUEST_SET_POINT_INTEREST)
    }

    /**
     * Stores the form authorisations in solicitationService for the coupon's client and authorised
     * person, or the login's when no coupon is set, then copies each into a new
     * objectSolicitation. It then turns off the classificator and fixed-price checks, sets
     * verifyDuplicity and resumes startRideRequest, which moves on to the survey or sending.
     */
    fun setClassificators() {
        val dataLogin = dataManager.dataLogin_2
        var idPerson = dataLogin.pessoaCliente
        var idAuthorization = dataLogin.pessoaAutorizado
        val selected = attendanceService.selectedCouponVoucher
        if (selected != null) {
            idPerson = selected.clientId
            idAuthorization = selected.authorizationId
        }
        val arrayAutX = (application as MvpApp).classificatorsFormService.arrayFormAut

        solicitationService.setAutorizations(arrayAutX, idPerson, idAuthorization)
        objectSolicitation = SolicitationModel()
        if (solicitationService.arrayFormAut.size > 0) {
            var cont = 0
            // cont is 1 for the first pair, so three pairs become authorisations 1, 2 and 3.
            for (pair in solicitationService.arrayFormAut) {
                cont++

                val keyPair = pair as Map<*, *>
                objectSolicitation.setAutorization(cont, keyPair)
            }
        }

        verifyClassificator = false
        verifyFixedPrice = false
        verifyDuplicity = true
        startRideRequest()
    }

    /**
     * Moves to step 3 first, then loads the ride's chat messages and asks the presenter for its
     * status.
     */
    fun followRide(idRide: String) {
        //FOLLOW RIDE
        setupStep("3")
        solicitationService.loadChatMessages(idRide)
        mMainPresenter.getStatusRide(this, idRide)
    }

    private fun updatePaymentUI(success: Boolean, payment: PaymentMethod?, textView: TextView, imageView: ImageView) {
        // Falls back to the generic label and icon when the check failed or no payment is chosen.
        if (success && payment != null) {
            textView.text = payment.dsFormaPagamento
            val imageName = payment.imageClass
            imageView.setImageResource(resources.getIdentifier(imageName, "drawable", packageName))
        } else {
            textView.text = resources.getString(R.string.payment)
            imageView.setImageResource(R.drawable.home_pagamento)
        }
    }

    /**
     * Checks the selected payment, or the last one when none is selected, against the available
     * methods, and shows the result on the button group that modeRequestRide uses.
     */
    suspend fun checkPayment() {
        val isV2 = modeRequestRide == "v2"
        val btnPayTxt = (if (isV2) activityMainBinding.appBarMain.contentMain.btnPaymentTextV2 else activityMainBinding.appBarMain.contentMain.btnPaymentText)!!
        val btnPayImg = (if (isV2) activityMainBinding.appBarMain.contentMain.btnPaymentImageV2 else activityMainBinding.appBarMain.contentMain.btnPaymentImage)!!

        val paymentToCheck = attendanceService.selectedPayment ?: attendanceService.lastSelectedPayment
        if (paymentToCheck == null) {
            updatePaymentUI(false, null, btnPayTxt, btnPayImg)
        } else {
            val res = attendanceService.checkIfPaymentExists(paymentToCheck)
            updatePaymentUI(res.success, paymentToCheck, btnPayTxt, btnPayImg)
        }

    }

    /**
     * With a coupon, titulo_btn_cupom_voucher_sel plus the description in parentheses labels the
     * button, e.g. "Promo (TEN)"; without that config the label names the type, coupon or voucher.
     * Without a coupon, titulo_btn_cupom_voucher or the default text is used. The remove button
     * shows only when a coupon is set.
     */
    fun checkCouponVoucher() {
        if (attendanceService.selectedCouponVoucher != null) {
            //custom text msgs
            val configuredTitle = configService.getConfigWithName("titulo_btn_cupom_voucher_sel")

            var btnTitle = ""
            var hasConfiguredTitle = false
            if (configuredTitle != null && configuredTitle.isNotEmpty()) {
                btnTitle = "$configuredTitle (${attendanceService.selectedCouponVoucher!!.description})"
                hasConfiguredTitle = true
            }

            if (hasConfiguredTitle) {
                activityMainBinding.appBarMain.contentMain.textAddCouponVoucher.text = btnTitle

            } else {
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

    /**
     * Always hides the estimated rate first. textEstimative is visible only when show is true,
     * there are no categories and the selected category is not fixed-price; otherwise it is GONE
     * when a category or destination is missing and INVISIBLE when both exist. A selected category
     * refreshes the preference and request buttons; without one, estimate mode shows the rate line
     * if show is still true.
     */
    fun checkEstimativeText(show: Boolean) {
        var show = show
        activityMainBinding.appBarMain.contentMain.textEstimativeRate.visibility = View.GONE

        //check if has categories and fixedRate
        if (attendanceService.hasCategories)
            show = false

        if (attendanceService.categorySelected != null && attendanceService.categorySelected!!.StPrecoFechado == "1") {
            show = false
        }

        // Example: a category selected and a destination set gives false, so a hidden text keeps
        // its space as INVISIBLE.
        val destinationInferiorEqualToOrigin =
                !(attendanceService.categorySelected != null && mapHelper.destinationAddressModel.isSet)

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

        mMainPresenter.calculateFrameBottom2ChildrenHeight()
    }

    //check if has preference
    private fun checkShowPreference() {
        // NrPreferencia is parsed as an integer, and parseInt throws on other text; 1 or more
        // shows the preference button unless fast boarding is on.
        if (attendanceService.categorySelected == null) return
        if (attendanceService.categorySelected!!.NrPreferencia == null) return

        val numberPref = attendanceService.categorySelected!!.NrPreferencia!!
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
        // Taken before the early return, so the failure path below still has the current
        // selection.
        val selectedPreferences = attendanceService.selectedPreferences

        //nothing to check without a previous preference list
        if (attendanceService.lastPreferencesList.isEmpty()) return

        // getPreferences suspends. On success with data, the last list is filtered to preferences
        // that still exist and joined with ", "; success with no data clears the last list and
        // leaves the button text.
        val prefResponse = attendanceService.getPreferences(this);
        if(prefResponse.success){
            if (prefResponse.dataList.isNotEmpty()) {
                val lstWrittenPref = attendanceService.filterExistingPreferences(attendanceService.lastPreferencesList)
                if(lstWrittenPref.isNotEmpty()){
                    var prefText = ""
                    //build the text of the chosen preferences
                    lstWrittenPref.forEach {
                        prefText += it.dsAtendimentoPreferencia
                        // The separator is skipped only for the last element, so A, B and C give
                        // "A, B, C".
                        if(it != lstWrittenPref.last())
                            prefText += ", "
                    }
                    activityMainBinding.appBarMain.contentMain.btnPreferenceText.text = prefText
                }else{
                    activityMainBinding.appBarMain.contentMain.btnPreferenceText.text = resources.getString(R.string.preferences)
                }
            }else{
                attendanceService.lastPreferencesList.clear()
            }
        }else
        //otherwise use the selected list
        {
            // Reached when fetching preferences fails.
            if (selectedPreferences.isNotEmpty()) {
                var prefText = ""
                //build the text of the chosen preferences
                selectedPreferences.forEach {
                    prefText += it.dsAtendimentoPreferencia
                    if (it != selectedPreferences.last())
                        prefText += ", "
                }
                activityMainBinding.appBarMain.contentMain.btnPreferenceText.text = prefText
            } else {
                activityMainBinding.appBarMain.contentMain.btnPreferenceText.text = resources.getString(R.string.preferences)
            }
        }

    }

    /**
     * Shows the scheduled date as dd/MM/yy HH:mm, e.g. 05/03/24 14:30. With a destination set the
     * categories are reloaded, because createCategoryLayout sends the scheduled date as the
     * reference date.
     */
    @SuppressLint("SetTextI18n")
    fun checkSchedule(schedule: Boolean) {
        if (schedule) {
            val sdf = SimpleDateFormat("dd/MM/yy HH:mm")
            val scheduleDate = attendanceService.scheduledDate
            activityMainBinding.appBarMain.contentMain.btnScheduleText.text = sdf.format(scheduleDate)

            if (mapHelper.destinationAddressModel.isSet) {
                lifecycleScope.launch {
                    this@MainActivity.checkEstimativeType()
                }
            }
        } else {
            activityMainBinding.appBarMain.contentMain.btnScheduleText.text = this.resources.getString(R.string.schedule)
        }
    }

    /**
     * Stores the selected category position in lastCategoryPos before createCategoryLayout
     * rebuilds the categories; the adapter is read only when the list exists.
     */
    suspend fun checkEstimativeType() {
        if(mMainPresenter.recyclerIsSet) {
            mMainPresenter.lastCategoryPos = mMainPresenter.categoryAdapter.selectedCategoryIndex
        }
        createCategoryLayout()
    }

    /**
     * Requests the estimate. An error shows its message, and a missing final value shows a toast.
     * Otherwise value, distance and taximeter code are stored in attendanceService, the rate is
     * shown as HTML with the default currency, "R$" when unset, and the route is drawn from
     * dsTrajetoLatLng.
     */
    @SuppressLint("SetTextI18n")
    fun getRouteValue() {
        attendanceService.getEstimatedRate(this, mapHelper) { returned ->
            if (!returned.success) {
                Utils.showBasicDialog(this,getString(R.string.attention),returned.message){}
            } else {
                // The first item of dataList is taken as the EstimatedRate; the cast throws for
                // any other type.
                val estimatedRateService = returned.dataList[0] as EstimatedRate
                if (estimatedRateService.vlMedioFinal == null) {
                    Toast.makeText(this, this.resources.getString(R.string.error_rate), Toast.LENGTH_SHORT).show()
                    return@getEstimatedRate
                }
                attendanceService.isEstimatedValue = true
                var currentCurrency = configService.getConfigWithName("moeda_padrao") ?: "R$"
                var estimativePrice = this.resources.getString(R.string.estimated_value) +": "+ currentCurrency +" <strong>"+estimatedRateService.vlMedioFinal+"</strong>*"
                Utils.textViewHtml(activityMainBinding.appBarMain.contentMain.textEstimativeRate,estimativePrice)

                attendanceService.estimatedValue = estimatedRateService.vlMedioFinal
                attendanceService.estimatedDistance = estimatedRateService.nrDistancia
                attendanceService.cdTaximeterValueEstimated = estimatedRateService.cdTaximetroValorEstimado

                this.checkEstimativeText(true)
                val dsTrajetoLatLng =  estimatedRateService.dsTrajetoLatLng
                if (dsTrajetoLatLng != "" && dsTrajetoLatLng != null) {
                    val lineOptions: MutableList<List<LatLng>> = mutableListOf()
                    // The route text is "lat,lng;lat,lng;…". Example: "-23.5,-46.6;-23.6,-46.7"
                    // gives two LatLng points in one polyline.
                    val latLngStr: Array<String> = dsTrajetoLatLng.split(";").toTypedArray()

                    val points: MutableList<LatLng> = mutableListOf()

                    for (pt in latLngStr) {
                        val ll = pt.split(",").toTypedArray()
                        points.add(LatLng(ll[0].toDouble(), ll[1].toDouble()))
                    }
                    lineOptions.add(points)

                    mapHelper.setRoutePath(lineOptions, true)
                }
            }
        }
    }


    /**
     * Builds a square search box around the origin and asks the server for nearby vehicle
     * positions on an IO coroutine; returns early when the origin has no latitude.
     */
    override fun getVehicle() {

        if (mapHelper.initAddressModel.lat == null) return

        // Offsetting by radius·√2 along bearings 225° and 45° puts the corners on the diagonals,
        // so the box reaches about radius metres north, south, east and west of the origin.
        val radius = 1504.52
        val lat = mapHelper.initAddressModel.lat
        val lng = mapHelper.initAddressModel.lng
        val lngLat = LatLng(lat!!, lng!!)
        val southWest = SphericalUtil.computeOffset(lngLat, radius * Math.sqrt(2.0), 225.0)
        val northEast = SphericalUtil.computeOffset(lngLat, radius * Math.sqrt(2.0), 45.0)
        // The polygon text is "neLat,neLng;swLat,swLng".
        val boundingBoxString = "${northEast.latitude},${northEast.longitude};${southWest.latitude},${southWest.longitude}"
        val jabberId = dataManager.jabberId ?: ""

        // Ride vehicle type first, then the configured default, otherwise "1"
        var categoryVehicle = "1"
        // The ride's vehicle type wins; without it tipo_veiculo is used, and without that "1".
        val rideVehicleType = solicitationService.rideInfo.cdTipoVeiculo
        if (rideVehicleType != "" && rideVehicleType != null) {
            categoryVehicle = rideVehicleType
        } else {
            configService.getConfigWithName("tipo_veiculo")?.let { categoryVehicle = it }
        }

        val map: Map<String, Any> = mapOf(
            "dsJabberID" to jabberId,
            "nrLatitude" to lat,
            "nrLongitude" to lng,
            "cdCorrida" to "",
            "dsPoligono" to boundingBoxString,
            "cdTipoOrigem" to 6,
            "cdVersao" to "8.50",
            "cdFilial" to configService.cdFilial,
            "cdApp" to configService.cdApp,
            "uiAPP" to "YOUR_APP_UUID",
            "cdTipoVeiculo" to categoryVehicle
        )

        val envelope = GenericModel().reqMotoPosicao(map)

        // vehicleRequest runs on an IO coroutine not bound to the activity's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            vehicleRequest(categoryVehicle, this@MainActivity,this@MainActivity, envelope)
        }
    }

    /**
     * Looks the drawable up by name and scales it to width×height in dp, converted to pixels, with
     * filtering off.
     */
    private fun resizeMapIcons(name: String, width: Float, height: Float): Bitmap {
        val imageBitmap = BitmapFactory.decodeResource(this.resources, this.resources.getIdentifier(name, "drawable", this.packageName))
        return Bitmap.createScaledBitmap(imageBitmap, Utils.convertDpToPixel(width, this), Utils.convertDpToPixel(height, this), false)
    }


    fun receivedMessage(body: Serializable) {

        // The cast throws if the body is not a PushMapper; solicitationService decides what the
        // push does.
        val push = body as PushMapper
        solicitationService.receivedPushMessage(push, this )
    }

    fun newChatMessage(message: ChatModel) {
        // The chat bubble is shown for every new message; tapping it hides it and opens the chat.
        solicitationService.arrayChat.add(message)
        activityMainBinding.appBarMain.contentMain.buttonBubbleChat.visibility = VISIBLE
    }

    /**
     * Registra um novo jabberId no servidor e armazena no
     * DataManager. Ao receber uma resposta positiva,
     * solicita os veículos próximos.
     *
     * @param id        JabberID a ser registrado
     */


    fun registerJabberId(id: String) {
        // The id is stored before registration, so it is kept even if registration fails; vehicles
        // are only requested after success.
        dataManager.jabberId = id
        userService.registerJabberId(id) {
            success ->
            if (success.success) {
                this.getVehicle()
            }
        }
    }

    /**
     * Parses an XMPP XML body into XmppMsgMapper, keeps the raw text in cValues, and routes it as
     * a push, just like pushes from intents.
     */
    fun activitiesXML(body: String) {

        val parserCreator = XmlParserCreator {
            val factory = XmlPullParserFactory.newInstance()
            factory.newPullParser()
        }

        val gsonXml = GsonXmlBuilder()
            .setXmlParserCreator(parserCreator)
            .create()

        val xmppMsgModel = gsonXml.fromXml<XmppMsgMapper>(body, XmppMsgMapper::class.java)
        xmppMsgModel.cValues = body

        val push = PushMapper(xmppMsgModel)
        solicitationService.receivedPushMessage(push, this )
    }


    /**
     * Move o marcador do veículo recebido.
     * Os dados do veiculo e status do servico são esperados no formato Json.
     * Utiliza-se Model XmppMapper para implemetação
     *
     * @param body String body
     */

    fun updateMarker(body: String) {
        // Parses a JSON array of positions and uses only the first element, moving a marker only
        // when its fx or tv is 1. An empty array, bad JSON or a missing icon bitmap ends up in the
        // catch and is only logged.
        if(body.length == 0) return

        try {
            val carMap = Gson().fromJson(body, Array<XmppMapper>::class.java)
            if(carMap[0].fx == 1 || carMap[0].tv == 1) {
                val carRotate = CarMarkerModel(
                    mapOf(
                        "lat" to carMap[0].lt,
                        "lng" to carMap[0].lg,
                        "cp" to carMap[0].cp,
                        "cf" to carMap[0].cf,
                        "cs" to carMap[0].cs,
                        "fx" to carMap[0].fx,
                        "tv" to carMap[0].tv,
                        "statusType" to (carMap[0].st ?: "")
                    )
                )

                // A non-empty tv on the marker model replaces vehicleType, which then picks the
                // icon below and the request texts later.
                if(carRotate.tv != "" && carRotate.tv != null) {
                    vehicleType = carRotate.tv
                }

                // The presenter may not exist yet when an early update arrives, so the marker is
                // only moved once it is initialised.
                if (this::mMainPresenter.isInitialized) {

                    if(vehicleType == VehicleType.MOTORCYCLE.type)
                        mMainPresenter.moveMarker(mapHelper.mMap, carRotate,icon_moto!!)
                    else if(vehicleType == VehicleType.TOW_TRUCK.type)
                        mMainPresenter.moveMarker(mapHelper.mMap, carRotate,icon_tow_truck!!)
                    else
                        mMainPresenter.moveMarker(mapHelper.mMap, carRotate,icon_car!!)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error $e")
        }
    }

    /**
     * Schedules mainLayoutStep on the main thread without waiting for it, then builds the category
     * request: user, coupon or login client and authorised person, origin, destination (0 when
     * unset) and a reference date, the scheduled date when scheduling or now, formatted dd/MM/yyyy
     * HH:mm. The presenter's getCategoriesV2 sends it.
     */
    private suspend fun createCategoryLayout() {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                mainLayoutStep(this@MainActivity)
            }
        }

        val dataLogin = dataManager.dataLogin_2
        val destinationAddressModel = mapHelper.destinationAddressModel

        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm")
        val referenceDate = if (attendanceService.isSchedule) {
            attendanceService.scheduledDate
        } else {
            Date()
        }

        val referenceDateStr = dateFormat.format(referenceDate)

        var personCustomer = dataLogin.pessoaCliente
        var authorizedPerson = dataLogin.pessoaAutorizado
        val couponVoucherModel = attendanceService.selectedCouponVoucher

        // A coupon's client and authorised person replace the login's, so categories are priced
        // for the coupon's account.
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
                "cdFilial" to configService.cdFilial,
                "nrLatOrigem" to mapHelper.initAddressModel.lat,
                "nrLngOrigem" to mapHelper.initAddressModel.lng,
                "nrLatDestino" to (if (destinationAddressModel.isSet) destinationAddressModel.lat else 0),
                "nrLngDestino" to (if (destinationAddressModel.isSet) destinationAddressModel.lng else 0),
                "nrVersao" to "8.50",
                "dtReferencia" to referenceDateStr,
                "uiApp" to "<APP_UUID>",
                "cdApp" to configService.getCdApp()
        )

        // The !! expects getAtendimentoCategoria to return an envelope for this map.
        val attendanceCategory = GenericModel().getAtendimentoCategoria(attendanceData)

        // Chama Serviço 2 - Categorias
        mMainPresenter.getCategoriesV2(attendanceCategory!!, this@MainActivity, dataManager)
    }

    /**
     * Get config params
     */
    private fun getConfigurations() {
        // Reads the flags and texts that shape the request flow; each missing config leaves its
        // field's default. Booleans use toBoolean, so only "true", in any letter case, turns a
        // flag on.
        val defaultAddCouponValue = getString(R.string.add_coupon_voucher)
        val addCouponValue = configService.getConfigWithName("titulo_btn_cupom_voucher")
        activityMainBinding.appBarMain.contentMain.textAddCouponVoucher.text = if (addCouponValue != null && addCouponValue.isNotEmpty()) addCouponValue else defaultAddCouponValue

        // numero_obrigatorio_origem
        configService.getConfigWithName("numero_obrigatorio_origem")?.let {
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
            // setupModeRequestRide reads requiredDestination, so destino_obrigatorio must be read
            // above this line.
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

        // Runs at the end, after the default coupon title has been applied.
        checkEnableAddCouponVoucher()
    }

    private fun setupModeRequestRide(value: String) {
        // Only v2 shows the category title and its back arrow; with a required destination v2 also
        // swaps the main button for the "where going" button, which runs the same onNext.
        activityMainBinding.appBarMain.contentMain.run {
            if (value == "v2") {
                groupCategoryTitle.visibility = View.VISIBLE
                ivBackCategory.setOnClickListener { setupStep("1") }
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

    /**
     * Checks the preconditions in a fixed order and stops at the first one needing the user:
     * login, name and phone, origin number, destination number, required destination, payment,
     * invoice data, v2 address confirmation, reference, v1 fixed price, classificators or
     * contract, and survey. Each stop opens a screen or dialog whose completion calls this method
     * again, and the flag set there lets the next run pass; when all pass, setSolicitationData
     * builds and sends the request.
     */
    private fun startRideRequest() {
        if (!dataManager.loggedInMode!!) {
            openLoginActivity()
            return
        }
        val dataLogin = dataManager.dataLogin_2
        // An empty or null name or phone opens the profile instead.
        if (dataLogin.nome == "" || dataLogin.celular == "" || dataLogin.nome == null || dataLogin.celular == null) {
            openPersonalInf()
            return
        }

        // Origin without a number: the editor opens and favoriteOriginNumberUpdated remembers
        // whether a favourite is being corrected.
        if (requiredNumberOrigin &&
            (mapHelper.initAddressModel.number == "" || mapHelper.initAddressModel.number == null)) {
            Toast.makeText(this, resources.getString(R.string.number_required), Toast.LENGTH_SHORT).show()
            openAddressEditModal(mapHelper.initAddressModel)
            favoriteOriginNumberUpdated = mapHelper.initAddressModel.source == "F"
            return
        }

        // The destination number is only checked when the destination has address text.
        if (requiredNumberDestination &&
            mapHelper.destinationAddressModel.completeAddress != "" &&
            (mapHelper.destinationAddressModel.number == "" || mapHelper.destinationAddressModel.number == null)) {
            Toast.makeText(this, resources.getString(R.string.number_required), Toast.LENGTH_SHORT).show()
            openAddressEditModal(mapHelper.destinationAddressModel)
            favoriteDestinationNumberUpdated = mapHelper.destinationAddressModel.source == "F"
            return
        }

        // StObrigaDestino 1 on the selected category makes the destination required even when the
        // config does not.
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

        // Asked once per flow and answered later, so the method returns now; success clears the
        // flag and retries, failure keeps it and shows any non-empty message.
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

        // In v2, whenever a destination is required or set, the route must be confirmed once; the
        // confirm button sets the flag and calls back here.
        if (modeRequestRide == "v2" && (requiredDestination || mapHelper.destinationAddressModel.isSet)) {
            if (!attendanceService.confirmedAddress) {
                setupStep("confirmAddress")
                return
            }
        }

        if (!dataManager.isFastBoarding) {
            // Skipped in fast boarding, after the dialog was confirmed, or when the origin already
            // has a reference.
            if ((askReference || requiredReference) && !referenceAsked && mapHelper.initAddressModel.reference == "") {
                dialogReference()
                return
            }
        }

        // v1 shows the fixed-price term as a dialog here; v2 uses the confirmFixedPrice step
        // inside setSolicitationData instead.
        if (modeRequestRide != "v2") {
            if (verifyFixedPrice) {
                val dsPrecoFixo = attendanceService.categorySelected?.DsPrecoFechadoTermo ?: ""
                if (dsPrecoFixo != "") {
                    dialogFixedPrice(dsPrecoFixo)
                    return
                }
            }
        }

        if (attendanceService.selectedPayment != null) {

            var clientId = dataLogin.pessoaCliente
            var authorizationId = dataLogin.pessoaAutorizado

            attendanceService.selectedCouponVoucher?.let {
                clientId = it.clientId
                authorizationId = it.authorizationId
            }

            // stClassificador "1" opens classificators with manual validation and adding allowed;
            // "2" opens them auto-validated without adding. setClassificators resumes the request
            // afterwards.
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

            // Contract payments: contract "0" asks the user for a number; any other stored number
            // goes straight to classificators with that contract.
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

        // Cleared before the survey decision, so a previous survey id is not reused.
        uiSurvey = ""
        if (verifySurvey && attendanceService.categorySelected?.CdEnquete != null) {
            checkCategorySurvey()
            return
        }

        setSolicitationData()
    }

    /**
     * Loads the category's survey, stores the service on the application object and opens
     * SurveyActivity; an error shows the message, and the result continues in onActivityResult.
     */
    private fun checkCategorySurvey() {
        val surveyService = SurveyService(dataManager)
        surveyService.getSurvey(attendanceService.categorySelected!!.CdEnquete) {
            if (!it.success) {
                Utils.showBasicDialog(this, getString(R.string.attention), it.message) {}
            } else {
                surveyService.setSurveyArray(it.dataList)
                (application as MvpApp).setSurveyService(surveyService)
                startActivityForResult(Intent(this, SurveyActivity::class.java), Constants.REQUEST_SURVEY_RESULTS_CODE)
            }
        }
    }

    /**
     * Used when there is neither a set origin nor a device location: asks for a street and an
     * optional number, and an empty street only shows a toast.
     */
    private fun dialogAddress() {
        val view = layoutInflater.inflate(R.layout.form_address_not_found, null)
        val editTextAddress            = view.findViewById(R.id.editTextAddress) as EditText
        val editTextNumber             = view.findViewById(R.id.editTextNumber) as EditText

        editTextAddress.requestFocus()

        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the keyboard open for the focused field; each dialog button hides it again.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)

        editTextNumber.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Enter on the number field only closes the keyboard and consumes the event.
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
        // Example: "Rua A" and "10" give "Rua A, 10"; an empty number gives "Rua A". The origin
        // gets source "N" and type "init", and the screen moves to step 2.
        val completeAddress = place + (if (number != null && number != "") ", $number" else "")
        mapHelper.initAddressModel.place = place
        mapHelper.initAddressModel.number = number
        mapHelper.initAddressModel.completeAddress = completeAddress
        mapHelper.initAddressModel.source = "N"
        mapHelper.initAddressModel.type = "init"
        setupStep("2")
    }

    /**
     * Shows the origin address and asks for a reference. Confirm stores it and runs
     * startRideRequest again, unless the reference is required and empty; cancel leaves
     * referenceAsked false, so the next request asks again.
     */
    private fun dialogReference() {
        // Cria form do dialog
        val view = layoutInflater.inflate(R.layout.form_reference, null)

        val mapHelper = mapHelper
        val initAddress = mapHelper.initAddressModel
        val completeAddress = initAddress.completeAddress
        val editText: EditText = view.findViewById(R.id.editText)
        editText.requestFocus()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the keyboard open for the reference field; both buttons and Enter hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        editText.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                true
            } else false
        }

        // Exibe dialog com confirmação de endereço
        val confirmAddress = resources.getString(R.string.confirm_address)
        val addReference = resources.getString(R.string.add_reference)
        val message = "$completeAddress. \n$addReference"

        val icon = R.drawable.round_warning_24dp
        val positiveButton = resources.getString(R.string.confirm)
        val negativeButton = resources.getString(R.string.cancel)

        Utils.showViewDialog(this, confirmAddress, message, icon, view, positiveButton, negativeButton, {
            // A required but empty reference keeps the request stopped and shows a toast.
            if (requiredReference && editText.text.toString() == "") {
                val required = resources.getString(R.string.reference_required)
                Toast.makeText(this, required, Toast.LENGTH_SHORT).show()
            } else {
                referenceAsked = true
                // Caso as exigências da referência estiverem cumpridas, a referência é anexada a solicitação
                val initAddressModel = this@MainActivity.mapHelper.initAddressModel
                initAddressModel.reference = editText.text.toString()

                startRideRequest()
            }
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }, {
            referenceAsked = false
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        })
    }

    // Exibe dialog com tarifa fixa
    private fun dialogFixedPrice(message: String) {
        // The message is rendered as HTML. Confirm turns off the fixed-price check, sets
        // verifyDuplicity and retries; cancel leaves the check on.
        val view = layoutInflater.inflate(R.layout.form_text, null)
        val textViewForm: TextView = view.findViewById(R.id.textViewForm)

        Utils.textViewHtml(textViewForm, message)

        val attention = resources.getString(R.string.attention)
        val icon = R.drawable.round_warning_24dp
        val positiveButton = resources.getString(R.string.confirm)
        val negativeButton = resources.getString(R.string.cancel)

        Utils.showViewDialog(this, attention, "", icon, view, positiveButton, negativeButton, {
            verifyFixedPrice = false
            verifyDuplicity = true
            startRideRequest()
        }, {
            verifyFixedPrice = true
        })
    }

    private fun dialogContractNumber() {
        // Reuses the reference form layout for the contract number.
        val view = layoutInflater.inflate(R.layout.form_reference, null)

        val editText: EditText = view.findViewById(R.id.editText)
        editText.requestFocus()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        val attention = resources.getString(R.string.contract_number)
        val enterText = resources.getString(R.string.enter_contract_number)
        val icon = R.drawable.round_warning_24dp
        val positiveButton = resources.getString(R.string.submit)
        val negativeButton = resources.getString(R.string.cancel)

        Utils.showViewDialog(this, attention, enterText, icon, view, positiveButton, negativeButton, {
            if (requiredReference && editText.text.toString() == "") {
                val required = resources.getString(R.string.contract_number_required)
                Toast.makeText(this, required, Toast.LENGTH_SHORT).show()
            } else {
                validContractNumber(editText.text.toString())
            }
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }, {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        })
    }

    /**
     * Validates the contract for the selected payment while the loading dialog shows. A failure
     * shows the message. A data value of "1" opens classificators for the coupon's or login's ids;
     * any other value stores the contract, turns off the classificator check, sets verifyDuplicity
     * false and retries the request.
     */
    private fun validContractNumber(contract: String){
        val dataLogin = dataManager.dataLogin_2
        var clientId = dataLogin.pessoaCliente
        var authorizationId = dataLogin.pessoaAutorizado

        val coupon = attendanceService.selectedCouponVoucher
        if (coupon != null) {
            clientId = coupon.clientId
            authorizationId = coupon.authorizationId
        }

        dialogLoading.show()

        // The !! expects a payment to be selected, which startRideRequest checked before reaching
        // the contract dialog.
        val selectedPayment = attendanceService.selectedPayment!!
        solicitationService.validContractNumber(this, contract, selectedPayment.cdFormaPagamento){ returned ->
            dialogLoading.hide()
            selectedContract = ""
            if(!returned.success){
                Utils.showBasicDialog(this, getString(R.string.attention), returned.message) {}
                return@validContractNumber
            }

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
        // The contract is stored before the screen opens, so setSolicitationData sends it when the
        // request resumes.
        selectedContract = contract
        val intent = Intent(this, ClassificatorsActivity::class.java)
        intent.putExtra("clientId", clientId)
        intent.putExtra("authorizationId", authorizationId)
        intent.putExtra("autoValidate", autoValidate)
        intent.putExtra("canAdd", canAdd)
        // REQUEST_CLASSIFICATORS_CODE identifies the classificators result when it comes back to
        // this activity.
        startActivityForResult(intent, Constants.REQUEST_CLASSIFICATORS_CODE)
    }

    /**
     * Assembles the personal, address, preference, internal and fast-boarding maps into
     * objectSolicitation and sends it. In v2, a fixed-price category without confirmation diverts
     * to the confirmFixedPrice step first. The send is skipped while another is in flight, and
     * checkRequestReturn gets the reply through SetSolicitationDataCallback.
     */
    private fun setSolicitationData() {
        // Without authorisations the model is reset; with them, setClassificators has already
        // filled it, so it is kept.
        if (solicitationService.autorizationCount == 0) {
            objectSolicitation = SolicitationModel() //Clear data objectSolicitation
        }
        val dataLogin = dataManager.dataLogin_2
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val telephonyManager = (application.getSystemService(Context.TELEPHONY_SERVICE) as(TelephonyManager))
        // The phone number and the SIM serial are sent only with the permission granted and a
        // non-null value, otherwise as empty strings; the SIM serial is read only below API 29.
        val permissionReadPhoneNumbers = if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED && telephonyManager.line1Number != null) {
            telephonyManager.line1Number
        } else {
            ""
        }
        
        val simCode = if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < 29 && telephonyManager.simSerialNumber != null) {
            telephonyManager.simSerialNumber
        } else {
            ""
        }
        // A coupon's client replaces the login's client in the request.
        var taxiClientId = dataLogin.pessoaCliente
        val couponVoucher = attendanceService.selectedCouponVoucher
        if (couponVoucher != null) {
            taxiClientId = couponVoucher.clientId
        }
        // The jabberId!! throws when no jabber id has been stored yet.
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
        // Without a street, one is cut from completeAddress: the text before " - ", then before
        // its first comma. Example: "Rua A, 10 - Centro" gives "Rua A"; a text without " - " is
        // used whole.
        var place = initAddress.place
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
        // Destination fields fall back to empty text, or 0 for coordinates, when no destination is
        // set; the real-location fields are empty text when no device location exists.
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
            Pair("nrLatitudeReal", if (mapHelper.isCurrentLocationInitialized()) mapHelper.currentLocation.latitude else ""),
            Pair("nrLongitudeReal", if (mapHelper.isCurrentLocationInitialized()) mapHelper.currentLocation.longitude else ""),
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
        var preferences  = attendanceService.getPreferencesString()
        // The selected category's estimates replace the general ones
        var finalValue = attendanceService.estimatedValue
        var finalDistance = attendanceService.estimatedDistance
        var value = attendanceService.cdTaximeterValueEstimated
        val categorySelected = attendanceService.categorySelected
        // With a category the estimate comes from it; the v2 fixed-price diversion happens here,
        // after the estimates are chosen and before anything is sent.
        if (categorySelected != null) {
            finalValue = categorySelected.VlEstimado
            finalDistance  = categorySelected.VlDistancia
            value  = categorySelected.CdTaximetroValorEstimado
            
            if (modeRequestRide == "v2" && categorySelected.StPrecoFechado == "1") {
                if (!attendanceService.confirmedFixedPrice) {
                    setupStep("confirmFixedPrice")
                    return
                }
            }
        }
        // dtAgenda and hrAgenda split the scheduled date, e.g. 05/03/2024 and 14:30; both are
        // empty when not scheduling.
        val preferenceData = mapOf(
            Pair("cdAtendimentoCategoria", attendanceService.getCdCategorySelected()),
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
        
        // Each send gets a new Utils.randonString(32) value as dsHashIns.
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
         // The guard sits after the model is built, so a repeated tap rebuilds objectSolicitation
         // but does not send it a second time.
         if (isSolicitationRunning) return
        isSolicitationRunning = true
        dialogLoading.show()
        solicitationService.requestRide(objectSolicitation, SetSolicitationDataCallback(this))
    }

    /**
     * Ends fast boarding and the in-flight state, then handles the reply. A failed call resets
     * every check and the model and shows the message. Otherwise the status chooses: "0" and "32"
     * show the message, "2" offers the existing ride, "3" does nothing, "4" starts SMS validation,
     * "63" shows the pending-payment dialog; any other status counts as success and confirms the
     * schedule or follows the new ride.
     */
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

        // The first item of dataList is read as a GenericModel; the cast throws for another type.
        val dataSolicitationReturn = solicitationReturn.dataList[0] as GenericModel
        // Every status except "2" resets the checks; "2" keeps them so the existing-ride dialog
        // can decide which to reset.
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
            // The address history is saved for every successful reply, including the statuses that
            // stop below.
            userService.setAddressHistoric(
                mapHelper.initAddressModel,
                mapHelper.destinationAddressModel
            )
        }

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
                verifyClassificator = false
                // msg is the "|"-separated summary that dialogRunningRide splits.
                dialogRunningRide(dataSolicitationReturn.msg, dataSolicitationReturn.id)
                return
            }
            "3" -> return
            "4" -> {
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
                // The ride id is stored so that checkPendingPayment, run on every resume, polls
                // it; the dialog's buttons start hidden.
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

        // Success clears the coupon and updates the menus before the confirmation.
        removeCouponVoucher()
        Toast.makeText(this@MainActivity, resources.getString(R.string.successfully_registered), Toast.LENGTH_SHORT).show()
        menuHelper.updateMenus()

        // A scheduled ride is not followed at once: v2 offers to view it or close, v1 only
        // confirms and returns to step 1.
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

        // The vehicle word in the success text follows vehicleType; an unknown type uses the
        // generic vehicle text.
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
        // The text is split on "|" into status, origin, destination and date, e.g. "Waiting|Rua
        // A|Rua B|05/03 14:30"; fewer than four parts throws IndexOutOfBoundsException. An empty
        // destination part drops that line.
        val responseStatus = ride.split("|")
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
                // Following the existing ride resets every check, so a later request starts the
                // checks from the beginning.
                setOnPositive {
                    verifyClassificator = true
                    verifySurvey = true
                    selectedContract = ""
                    verifyFixedPrice = true
                    verifyDuplicity = true
                    followRide(id)
                }
                // Requesting anyway retries with the fixed-price check off and verifyDuplicity
                // false, which sends stVerificadoDuplicidade 1.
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
            Constants.REQUEST_CALL_PHONE -> {
                // Only REQUEST_CALL_PHONE is handled; the call starts when the first result is
                // granted, and a denial does nothing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    solicitationService.startCall(this@MainActivity)
                }
                return
            }
        }
    }

    /**
     * Lets the presenter read the current step key.
     */
    override fun getActCurrentStep(): String? = currentStep

    override fun setupStep(step: String) {
        // Does nothing when the step is already current, so repeated calls do not rerun the
        // layout. Otherwise it stores lastStep and runs that step's setup; an unknown key still
        // changes currentStep without any layout change.
        if (currentStep != step) {
            lastStep = currentStep
            currentStep = step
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
     * Stops the status polling and status request, clears the confirmations, fast boarding and
     * coupon, hides the chat bubble and the estimate, and lets the presenter lay out step one.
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
        // The formatted text is lowercased and then its first character titlecased, e.g. "REQUEST
        // Taxi" becomes "Request taxi".
        var requestText = "Taxi".let {
            when (vehicleType) {
                VehicleType.AUTOMOBILE.type -> resources.getString(R.string.request_taxi, "Taxi")
                VehicleType.MOTORCYCLE.type -> resources.getString(R.string.request_taxi, getString(R.string.motocycle))
                VehicleType.TOW_TRUCK.type -> resources.getString(R.string.request_taxi, getString(R.string.tow_truck))
                else -> resources.getString(R.string.request_taxi, getString(R.string.vehicle))
            }
        }.lowercase().replaceFirstChar { it.titlecase() }

        // With "CATEGORIA", a selected category with a name replaces the text; otherwise the
        // vehicle type's text stays.
        if (paramBtnRequestRideText == "CATEGORIA") {
            // With "CATEGORIA", a selected category with a name gives the request text plus its
            // name; otherwise the vehicle text stays.
            requestText = if (attendanceService.categorySelected != null) {
                val categoryName = attendanceService.categorySelected?.name
                if (categoryName != null) {
                    getString(R.string.request) + " " + categoryName
                } else {
                    requestText
                }
            } else {
                requestText
            }
        }

        if (modeRequestRide == "v2") {
            // In v2 with "apos_avancar" and no payment yet, the button reads as continue instead.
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

    private fun setupStepTwo() {
        // Clears the in-flight flag and the reference answer, lays out step two and sets the
        // request text; categories are loaded here only when no destination is set.
        isSolicitationRunning = false
        mMainPresenter.setupStepTwo(this, mapHelper.initAddressModel)
        setupBtnRequestRide()
        referenceAsked = false
        if (!mapHelper.destinationAddressModel.isSet) {
            lifecycleScope.launch {
                checkEstimativeType()
            }
        }
    }

    private fun setupStepThree() {
        mMainPresenter.setupStepThree(this)
    }

    private fun setupDestinationStepOne() {
        // The resize is posted to the main looper, so it runs after the presenter's view changes
        // in the current message.
        mMainPresenter.setupDestinationStepOne(this)

        Handler(Looper.getMainLooper()).post {
            mMainPresenter.resizeMap(this)
        }
    }

    private fun setupStepConfirmAddress() {
        // Same posted resize as the other map-bearing steps.
        mMainPresenter.setupStepConfirmAddress(this)

        Handler(Looper.getMainLooper()).post {
            mMainPresenter.resizeMap(this)
        }
    }

    private fun setupStepConfirmFixedPrice() {
        // Same posted resize as the other map-bearing steps.
        mMainPresenter.setupStepConfirmFixedPrice(this)

        Handler(Looper.getMainLooper()).post {
            mMainPresenter.resizeMap(this)
        }
    }

    fun onNext() {
        // Schedule button visibility is set first, by the fast-boarding rule or shown. Logged in:
        // without an origin and a device location it asks for an address; a required destination
        // outside fast boarding opens the destination search; otherwise step 2. Logged out: fast
        // boarding is dropped and login opens.
        if(dataManager.isFastBoarding) {
            executeFastBoardingScheduleRule()
        } else {
            toggleScheduleButton(false)
        }

        if (dataManager.loggedInMode!!) {
            if (!mapHelper.initAddressModel.isSet && !mapHelper.isCurrentLocationInitialized()) {
                dialogAddress()
                return
            }

            if (requiredDestination && !dataManager.isFastBoarding) {
                openAddressModal(AddressModel("destiny"))
                return
            }

            setupStep("2")
        } else {
            dataManager.isFastBoarding = false
            toggleScheduleButton(dataManager.isFastBoarding)
            fastBoardingData = DriverByCodeModel()
            openLoginActivity()
        }
    }

    /**
     * Start fast boarding
     *
     * @param driverByCodeModel DriverByCodeModel
     */
    fun startFastBoarding(driverByCodeModel: DriverByCodeModel) {
        // Stores the driver, turns fast boarding on and advances at once through onNext; closing
        // the dialog opens the destination search.
        fastBoardingData = driverByCodeModel
        dataManager.isFastBoarding = true
        val successMessage = driverByCodeModel.msg ?: getString(R.string.driver_identified)

        Utils.showBasicDialog(
            this,
            resources.getString(R.string.fast_boarding),
            successMessage
        ) {
            openAddressModal(mapHelper.destinationAddressModel)
        }

        onNext()
    }

    /**
     * Cancel fast boarding
     */
    private fun cancelFastBoarding() {
        // On confirm, onBackPressed runs with fast boarding already off, so steps 2 and 3 go back
        // to step 1.
        Utils.showConfirmDialog(
            this,
            resources.getString(R.string.fast_boarding),
            getString(R.string.cancel_fast_boarding),
            {
                fastBoardingData = DriverByCodeModel()
                dataManager.isFastBoarding = false
                toggleScheduleButton(dataManager.isFastBoarding)
                onBackPressed()
            },
            { }
        )
    }

    /**
     * Display driver's phone based on config
     */
    private fun changeDriverPhone() {
        // The !! throws when driverPhoneType is null. SHOW_CENTRAL shows the button only when
        // mostra_contato_central exists: "true" labels it with titulo_telefone_central when that
        // config exists, any other value with the default central text.
        when (driverPhoneType!!) {
            DriverPhoneVisibility.SHOW -> {
                activityMainBinding.appBarMain.contentMain.floatCall.setLabelText(
                    resources.getString(R.string.call_driver)
                )
                activityMainBinding.appBarMain.contentMain.floatCall.visibility = View.VISIBLE
            }

            DriverPhoneVisibility.SHOW_CENTRAL -> {
                val phoneWithName = configService.getConfigWithName("mostra_contato_central")
                phoneWithName?.let {
                    if (it.toBoolean()) {
                        val callCenterPhone = configService.getConfigWithName("titulo_telefone_central")
                        callCenterPhone?.let { value -> activityMainBinding.appBarMain.contentMain.floatCall.setLabelText(value) }
                    } else {
                        activityMainBinding.appBarMain.contentMain.floatCall.setLabelText(resources.getString(R.string.central_phone))
                    }

                    activityMainBinding.appBarMain.contentMain.floatCall.visibility = View.VISIBLE
                }
            }

            DriverPhoneVisibility.HIDE -> {
                activityMainBinding.appBarMain.contentMain.floatCall.visibility = View.GONE
            }
        }
    }

    private fun openPaymentConfirmUrl(confirmUrl: String?) {
        // An empty or null URL does nothing; the web view's result is handled by the branch of
        // onActivityResult that tests only the result code.
        if (confirmUrl == "" || confirmUrl == null) return

        Log.d("PagamentoPendente", "Link de confirmação do pagamento: $confirmUrl")
        val meowalletWebview = Intent(this, MeowalletWebview::class.java)
        meowalletWebview.putExtra("url", confirmUrl)
        startActivityForResult(meowalletWebview, Constants.REQUEST_WEBVIEW_MEOWALLET_CODE)
    }

    fun checkPendingPayment() {
        // Polls the pending ride's status only when an id is stored and the login id is not empty.
        if (dataManager.pendingPaymentRideId == null) return
        if (dataManager.pendingPaymentRideId == "") return
        if (dataManager.dataLogin_2.id == "") return

        mMainPresenter.getStatusRide(this, dataManager.pendingPaymentRideId!!)
    }

    private fun openSmsConfirmationActivity(email: String?, initiator: SmsValidationInitiator) {
        val userSmsValidationActivity = Intent(this, UserSmsValidationActivity::class.java)
        userSmsValidationActivity.putExtra("email", email)
        userSmsValidationActivity.putExtra("initiator", initiator)
        startActivity(userSmsValidationActivity)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent; a push in it is routed like
        // one at launch.
        setIntent(intent)

        val messagePush: Serializable? = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("messagePush", PushMapper::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("messagePush")
        }

        if (messagePush != "" && messagePush != null) {
            receivedMessage(messagePush)
        }
    }

    /**
     * Show / Hide schedule button
     *
     * @param hide Boolean
     */
    fun toggleScheduleButton(hide: Boolean) {
        // Only the button of the active group, v1 or v2, is changed.
        val visibility = if(hide) View.GONE else View.VISIBLE
       if(modeRequestRide == "v2") {
           activityMainBinding.appBarMain.contentMain.btnScheduleV2.visibility = visibility
       } else {
           activityMainBinding.appBarMain.contentMain.btnSchedule.visibility = visibility
       }
    }

    /**
     * Check if schedule button is enabled in fast boarding mode
     */
    fun executeFastBoardingScheduleRule() {
        // habilita_agendamento_embarque_rapido "true" keeps the button; missing or any other value
        // hides it during fast boarding.
        val enabled = configService.getConfigWithName("habilita_agendamento_embarque_rapido")?.toBoolean() ?: false
        toggleScheduleButton(!enabled)
    }


    /**
     * Open add coupon voucher activity
     */
    private fun addCouponVoucher() {
        startActivityForResult(Intent(this, AddCouponVoucherActivity::class.java), Constants.REQUEST_ADD_COUPON_VOUCHER_CODE)
    }

    /**
     * Remove coupon voucher
     */
    private fun removeCouponVoucher() {
        // Clears only the selection; checkCouponVoucher has to be called for the label to change.
        if(attendanceService.selectedCouponVoucher == null) return
        attendanceService.selectedCouponVoucher = null
    }

    /**
     * Check if coupon voucher is disabled
     */
    private fun checkEnableAddCouponVoucher() {
        // toBoolean on a missing config gives false. When not disabled, pode_ver_cupom_voucher
        // "pj" hides the button for logins without an authorised person and "pf" hides it for
        // logins with one; any other value keeps it.
        var disableAddCouponVoucher = configService.getConfigWithName("desabilita_codigo_cupom_voucher").toBoolean()

        if(!disableAddCouponVoucher) {
            val typePersonToUseCoupon = configService.getConfigWithName("pode_ver_cupom_voucher") ?: ""
            val isPj = typePersonToUseCoupon == "pj"

            if(isPj && dataManager.dataLogin_2.pessoaAutorizado.isNullOrEmpty()) {
                disableAddCouponVoucher = true
            } else if(typePersonToUseCoupon == "pf" && dataManager.dataLogin_2.pessoaAutorizado.isNullOrEmpty().not()) {
                disableAddCouponVoucher = true
            }
        }
        activityMainBinding.appBarMain.contentMain.btnAddCouponVoucher.visibility = if(disableAddCouponVoucher) View.GONE else View.VISIBLE
    }

    /**
     * Loads new activity to handle ride more options
     */
    private fun openRideMoreOptions(rideId: String) {
        // Started without a result; the options screen gets only the ride id.
        val optionsActivity = Intent(this, RideMoreOptionsActivity::class.java)
        optionsActivity.putExtra(RideMoreOptionsActivity.EXTRA_RIDE_ID, rideId)
        startActivity(optionsActivity)
    }

    fun onRideReprogram(rideId: String) {
        // Calls Utils.vibrate(500, this), shows a notice only when the app is in the foreground,
        // and follows the ride in every case.
        Utils.vibrate(500, this)
        if (Utils.appInForeground(this)) {
            Utils.showBasicDialog(
                this,
                resources.getString(R.string.attention),
                getString(R.string.ride_has_been_reprogramed)
            ) { }
        }
        followRide(rideId)
    }

    fun startRideTimer() {
        // Starts TimerService with the current rideTime once per ride and only while the screen is
        // not paused.
        if(!isActivityPaused && rideTimerStarted.not()) {
            rideTimerStarted = true
            serviceTimerIntent.putExtra("timerExtra", rideTime)
            startService(serviceTimerIntent)
        }
    }

    fun resetRideTimer() {
        // Stops the service, zeroes the time and shows "00:00", so the next startRideTimer starts
        // again.
        stopService(serviceTimerIntent)
        rideTime = 0.0
        activityMainBinding.appBarMain.contentMain.textTimer.text = "00:00"
        rideTimerStarted = false
    }

    /**
     * The first unregister removes every earlier registration of locationReceiver, so its three
     * actions are registered once each after every call; updateTimeReceiver is registered again on
     * each call.
     */
    fun registerReceivers() {
        // Drop any earlier registration of the location receiver before registering again
        try {
            Log.d("RECEPTOR", "removido")
            unregisterReceiver(locationReceiver)
        } catch (e: Exception) {
            Log.d("RECEPTOR", "erro ao remover")
        }
        registerReceiver(
            locationReceiver,
            IntentFilter("net.midemex.update.location"),
            RECEIVER_NOT_EXPORTED
        )
        registerReceiver(
            updateTimeReceiver,
            IntentFilter("timerUpdated"),
            RECEIVER_NOT_EXPORTED
        )
        registerReceiver(
            locationReceiver,
            IntentFilter("net.midemex.update.newchatmessage"),
            RECEIVER_NOT_EXPORTED
        )
        registerReceiver(
            locationReceiver,
            IntentFilter("net.midemex.update.jabberid"),
            RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Fetches the ride's details and copies its origin, and its destination when present, into new
     * address models while in step 2. dsDNS is link_perfil, or the default site, with the scheme
     * removed. A null body changes nothing, and a failure is only logged.
     */
    fun reorderRide(idRide: String, archive: String) {
        val dataLogin = dataManager.dataLogin_2
        var site: String? = configService.getConfigWithName("link_perfil")

        if (site == null) {
            site = "https://home.company-site.example"
        }
        val locale = Utils.getCurrentLocale(applicationContext)
        val params = mapOf("cdPessoaUsuario" to dataLogin.id,
                "cdPessoaCliente" to dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdTipoOrigem" to 6,
                "cdCorrida" to idRide,
                "cdFilial" to configService.cdFilial,
                "dsDNS" to site.replace("http://", "").replace("https://", ""),
                "stSituacao" to archive,
                "cdPaisTraducao" to Utils.getCountryCode(locale.language),
                "dsUsuario" to dataLogin.email)

        val soapRequest = GenericModel().getCorridaDetalhe(params)

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(soapRequest)
        call.enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {
                val frcResponse = response.body()
                if (frcResponse != null) {
                    val rideDetails = frcResponse.body.rideDetailsResponse.rideDetailsResult
                    // Step 2 is set before the addresses change, so the category step is shown
                    // while the origin and destination are replaced.
                    setupStep("2")
                    val initGeocodeModel = GeocodeModel()
                    initGeocodeModel.dsLogradouro = rideDetails.dsEnderecoOrigem
                    val initSelectedLocation = Location("")
                    initSelectedLocation.latitude = rideDetails.nrLatitudeOrigem.toDouble()
                    initSelectedLocation.longitude = rideDetails.nrLongitudeOrigem.toDouble()

                    mapHelper.initAddressModel = AddressModel("init")
                    mapHelper.initAddressModel.setAddress(initGeocodeModel, "M")
                    mapHelper.initAddressModel.setLatLng(initSelectedLocation)

                    // Without a destination in the details, the current destination model is left
                    // as it was.
                    if(rideDetails.dsEnderecoDestino != null &&
                            rideDetails.dsEnderecoDestino!!.isNotEmpty()) {
                        val finalGeocodeModel = GeocodeModel()
                        finalGeocodeModel.dsLogradouro = rideDetails.dsEnderecoDestino
                        val finalSelectedLocation = Location("")
                        finalSelectedLocation.latitude = rideDetails.nrLatitudeDestino.toDouble()
                        finalSelectedLocation.longitude = rideDetails.nrLongitudeDestino.toDouble()
                        mapHelper.destinationAddressModel = AddressModel("destiny")
                        mapHelper.destinationAddressModel.setAddress(finalGeocodeModel, "M")
                        mapHelper.destinationAddressModel.setLatLng(finalSelectedLocation)
                    }

                    mapHelper.setAddressPosition(mapHelper.initAddressModel)
                    mapHelper.setAddressPosition(mapHelper.destinationAddressModel)
                }
            }

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable) {
                Log.e(TAG, t.stackTrace.contentDeepToString())
            }
        })
    }

    override fun errorResponse(msg: String) {
    }
}
