package net.midemex.ui.main

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityMainBinding
import net.midemex.enums.CategoryLayoutOrientation
import net.midemex.enums.DriverPhoneVisibility
import net.midemex.fragments.FollowRideFragment
import net.midemex.helpers.BadgeDrawerArrowDrawable
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.helpers.MenuHelper
import net.midemex.model.DriverByCodeModel
import net.midemex.model.SolicitationModel
import net.midemex.receiver.LocationReceiver
import net.midemex.receiver.UpdateTimeReceiver
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.ConnectXmpp
import net.midemex.service.LocalBinder
import net.midemex.service.SolicitationService
import net.midemex.service.UserService

class MainActivity : AppCompatActivity(), MainMvpView, OnMapReadyCallback,
    NavigationView.OnNavigationItemSelectedListener,
    ConnectivityReceiver.ConnectivityReceiverListener {

    companion object {
        private var instance: MainActivity? = null
        /**
         * Throws until instance has been assigned, so callers must not use this before the
         * activity has been created.
         */
        fun getInstance(): MainActivity {
            if (instance == null) {
                throw UninitializedPropertyAccessException("instance")
            }
            return instance!!
        }
    }

    private var mBounded = false
    private val TAG = "TAG_MAINACTIVITY"
    var mActivity: MainActivity = this

    var rideTimerStarted = false
    var vehicleType: String = "1"
    var verifyFixedPrice = true
    var verifyClassificator = true
    var verifySurvey = true
    var selectedContract = ""
    var verifyDuplicity = true
    var uiSurvey = ""
    var lastGeoCodeStatus = 1
    var isSolicitationRunning: Boolean = false
    var requiredDestination = false
    var requiredNumberDestination = false

    // Services
    lateinit var userService: UserService
    lateinit var solicitationService: SolicitationService
    lateinit var configService: ConfigService

    lateinit var mMainPresenter: MainPresenter<MainMvpView>

    lateinit var mapHelper: MapHelper
    lateinit var dataManager: DataManager
    lateinit var menuHelper: MenuHelper
    var isActivityPaused = false
    private val mHandler: Handler = Handler()
    private lateinit var updateTimeReceiver: UpdateTimeReceiver
    private lateinit var connectivityReceiver: ConnectivityReceiver
    private lateinit var locationReceiver: LocationReceiver
    lateinit var activityMainBinding: ActivityMainBinding

    var objectSolicitation = SolicitationModel()
    var fastBoardingData = DriverByCodeModel()
    var modelCategory = "simples"
    var showCancelFab = true
    var showChatFab = true
    var showModelAndPlate = true
    var shouldConfirmInvoiceData = true
    var favoriteOriginNumberUpdated = false
    var favoriteDestinationNumberUpdated = false
    private var snackBar: Snackbar? = null
    private var dialogLoading: Dialog? = null
    lateinit var dialogLoadingPayment: Dialog
    private var driverPhoneType = DriverPhoneVisibility.fromValue("S")

    lateinit var fragBottom3v2: FollowRideFragment

    private var badgeDrawable: BadgeDrawerArrowDrawable? = null
    private var toggle: ActionBarDrawerToggle? = null
    private var mService: ConnectXmpp? = null
    private var pendingInitialActionToExecute: (() -> Unit)? = null

    var currentStep = "1"
    var lastStep = "1"
    var referenceAsked = false
    var requiredReference = false
    var paramBtnRequestRideText = "COMUM"
    var requiredNumberOrigin = true
    var askReference = true
    var modeRequestRide = "v1"
    var paymentMethodButtonDisplayMode = "sempre"
    var categoryLayoutOrientation = CategoryLayoutOrientation.HORIZONTAL

    var rideTime: Double = 0.0
    private var attendanceService: AttendanceService? = null
    private var serviceTimerIntent: Intent? = null

    var icon_car: Bitmap? = null
    var icon_moto: Bitmap? = null
    var icon_tow_truck: Bitmap? = null

    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            mBounded = false
            Log.d("TAG_SERVICE", "onServiceDisconnected")
        }

        // The binder is cast unchecked to LocalBinder<ConnectXmpp>, so it must come from a bind to
        // the in-process ConnectXmpp service.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            mService = (service as LocalBinder<ConnectXmpp>).getService()
            mBounded = true
            Log.d("TAG_SERVICE", "onServiceConnected")
        }
    }

    override fun onDestroy() {
        // The last known position is saved only when a location has been received, because reading
        // an uninitialized currentLocation would throw.
        if (mapHelper.isCurrentLocationInitialized) {
            dataManager.lastLat = mapHelper.currentLocation.latitude
            dataManager.lastLng = mapHelper.currentLocation.longitude
        }

        // The receiver is created lazily, so the isInitialized check keeps unregisterReceiver from
        // throwing when it was never set up.
        if (::updateTimeReceiver.isInitialized) {
            unregisterReceiver(updateTimeReceiver)
        }

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // onPause already unregisters it, so by the time onDestroy runs this call normally fails
        // and the exception is swallowed.
        try {
            unregisterReceiver(locationReceiver)
        } catch (e: Exception) {
        }

        // Fast boarding state is cleared on destroy so that a new activity instance starts without
        // a driver preselected by code.
        dataManager.setIsFastBoarding(false)
        fastBoardingData = DriverByCodeModel()

        super.onDestroy()

    }

    override fun onPause() {
        // Set before the receivers are removed so that code checking it sees the paused state
        // right away.
        isActivityPaused = true

        // This assumes onResume registered connectivityReceiver; if the property is initialized
        // but was never registered, unregisterReceiver throws.
        if (::connectivityReceiver.isInitialized) {
            unregisterReceiver(connectivityReceiver)
        }

        try {
            Log.d("RECEPTOR", "removido")
            unregisterReceiver(locationReceiver)
        } catch (ex: Exception) {
            Log.d("RECEPTOR", "erro ao remover")
        }

        super.onPause()
    }

    override fun onResume() {
        // isActivityPaused is cleared only after super.onResume, and the receivers are then
        // registered again, mirroring onPause.
        super.onResume()
        isActivityPaused = false

        ConnectivityReceiver.setConnectivityReceiverListener(this)
        // Registered on every resume and unregistered on every pause, so connectivity callbacks
        // reach this activity only while it is in the foreground.
        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(connectivityReceiver, filter, RECEIVER_NOT_EXPORTED)

        registerReceivers()

        checkPendingPayment()

        // Reloads the initial parameters only when no load is in progress and none has completed,
        // so repeated resumes do not start duplicate requests.
        if (!configService.isLoading && !configService.isReady) {
            configService.getInitialParameters { }

            Log.d("MainActivitiy","Recarrega as configs pq não estão preenchidas")

            // The reload is also recorded as a non-fatal exception so that starts without
            // configuration show up in crash reporting.
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("A activity iniciou sem configurações")
            crashlytics.recordException(Exception("Recarrega as configs pq não estão preenchidas"))
        }
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showNetworkMessage(isConnected)
    }
}
