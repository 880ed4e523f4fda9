package net.midemex.ui.main

import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import java.io.Serializable
import javax.inject.Inject
import kotlinx.coroutines.launch
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.enums.DriverPhoneVisibility
import net.midemex.enums.SmsValidationInitiator
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.model.AddressModel
import net.midemex.model.DriverByCodeModel
import net.midemex.model.PushMapper
import net.midemex.receiver.LocationReceiver
import net.midemex.receiver.UpdateTimeReceiver
import net.midemex.service.AttendanceService
import net.midemex.ui.addCouponVoucher.AddCouponVoucherActivity
import net.midemex.ui.meowalletWebview.MeowalletWebview
import net.midemex.ui.rideMoreOptions.RideMoreOptionsActivity
import net.midemex.ui.userSmsValidation.UserSmsValidationActivity
import net.midemex.util.Utils

class MainActivity : AppCompatActivity(),
    OnMapReadyCallback,
    MainMvpView, NavigationView.OnNavigationItemSelectedListener,
    ConnectivityReceiver.ConnectivityReceiverListener {
    private lateinit var attendanceService: AttendanceService

    @Inject
    lateinit var mMainPresenter: MainPresenter<MainMvpView>

    private var requiredDestination = false
    private var isSolicitationRunning = false

    private lateinit var serviceTimerIntent: Intent
    private var rideTime = 0.0
    private var rideTimerStarted = false

    private lateinit var locationReceiver: LocationReceiver
    private var modeRequestRide: String? = null
    private var fastBoardingData: DriverByCodeModel? = null
    private var driverPhoneType: DriverPhoneVisibility? = null

    lateinit var dataManager: DataManager

    private fun setupStepTwo() {
        // Entering step two clears the running-solicitation flag and the asked-reference flag; the
        // estimate type is checked only when no destination is set.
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
        mMainPresenter.setupDestinationStepOne(this)

        // Resizing is posted to the main looper so it runs after the step's layout changes have
        // been applied by the presenter.
        Handler(Looper.getMainLooper()).post {
            mMainPresenter.resizeMap(this)
        }
    }

    private fun setupStepConfirmAddress() {
        mMainPresenter.setupStepConfirmAddress(this)

        Handler(Looper.getMainLooper()).post {
            mMainPresenter.resizeMap(this)
        }
    }

    private fun setupStepConfirmFixedPrice() {
        mMainPresenter.setupStepConfirmFixedPrice(this)

        Handler(Looper.getMainLooper()).post {
            mMainPresenter.resizeMap(this)
        }
    }

    fun onNext() {
        // In fast boarding the schedule button follows a config flag; otherwise it is always
        // shown.
        if(dataManager.isFastBoarding) {
            executeFastBoardingScheduleRule()
        } else {
            toggleScheduleButton(false)
        }

        // loggedInMode is force-unwrapped, so it must be set before onNext is called or this
        // throws.
        if (dataManager.loggedInMode!!) {
            // Without a set origin or a known current location, the user is asked for an address
            // and the flow stops here.
            if (!mapHelper.initAddressModel.isSet && !mapHelper.isCurrentLocationInitialized) {
                dialogAddress()
                return
            }

            // Fast boarding skips the required-destination prompt; the destination modal is opened
            // from the fast boarding dialog instead.
            if (requiredDestination && !dataManager.isFastBoarding) {
                openAddressModal(AddressModel("destiny"))
                return
            }

            setupStep("2")
        } else {
            // A logged-out user cannot keep fast boarding state: the flag and driver data are
            // reset and the schedule button shown before login opens.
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

        // onNext runs right away, without waiting for the dialog to be dismissed.
        onNext()
    }

    /**
     * Cancel fast boarding
     */
    private fun cancelFastBoarding() {
        Utils.showConfirmDialog(
            this,
            resources.getString(R.string.fast_boarding),
            getString(R.string.cancel_fast_boarding),
            {
                // Cancelling mirrors the reset done for logged-out users, then leaves the current
                // step with onBackPressed.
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
        // driverPhoneType must be set before this is called; a null value throws.
        when (driverPhoneType!!) {
            DriverPhoneVisibility.SHOW -> {
                activityMainBinding.appBarMain.contentMain.floatCall.setLabelText(
                    resources.getString(R.string.call_driver)
                )
                activityMainBinding.appBarMain.contentMain.floatCall.visibility = View.VISIBLE
            }

            DriverPhoneVisibility.SHOW_CENTRAL -> {
                val phoneWithName = configService.getConfigWithName("mostra_contato_central")
                // For SHOW_CENTRAL the call button stays unchanged when the config entry is
                // absent; when the entry is true but has no title, the label is kept and only
                // visibility changes.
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
        // A null or empty URL opens nothing.
        if (confirmUrl == "" || confirmUrl == null) return

        Log.d("PagamentoPendente", "Link de confirmação do pagamento: $confirmUrl")
        val meowalletWebview = Intent(this, MeowalletWebview::class.java)
        meowalletWebview.putExtra("url", confirmUrl)
        startActivityForResult(meowalletWebview, 50)
    }

    fun checkPendingPayment() {
        // A pending ride is checked only when its id is present and a logged-in user id is
        // non-empty.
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
        // Replaces the stored intent so later getIntent calls see this push and not the one that
        // first launched the activity.
        setIntent(intent)

        // From API 33 the typed getSerializableExtra overload is used; older releases only offer
        // the untyped, deprecated form.
        val messagePush: Serializable? = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("messagePush", PushMapper::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("messagePush")
        }

        // Both null and an empty-string extra are ignored, so only a real push payload reaches
        // receivedMessage.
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
        // hide = true maps to GONE; only the button for the current request-ride mode ("v2" or the
        // default) is changed.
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
        // A missing config entry counts as disabled, so the schedule button is hidden.
        val enabled = configService.getConfigWithName("habilita_agendamento_embarque_rapido")?.toBoolean() ?: false
        toggleScheduleButton(!enabled)
    }


    /**
     * Open add coupon voucher activity
     */
    private fun addCouponVoucher() {
        startActivityForResult(Intent(this, AddCouponVoucherActivity::class.java), 53)
    }

    /**
     * Remove coupon voucher
     */
    private fun removeCouponVoucher() {
        if(attendanceService.selectedCouponVoucher == null) return
        attendanceService.setSelectedCouponVoucher(null)
    }

    /**
     * Check if coupon voucher is disabled
     */
    private fun checkEnableAddCouponVoucher() {
        // Coupons can be disabled globally; otherwise "pj" hides them for users with no
        // pessoaAutorizado and "pf" hides them for users that have one.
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
        val optionsActivity = Intent(this, RideMoreOptionsActivity::class.java)
        optionsActivity.putExtra(RideMoreOptionsActivity.EXTRA_RIDE_ID, rideId)
        startActivity(optionsActivity)
    }

    fun onRideReprogram(rideId: String) {
        // Vibrates even in the background; the dialog appears only when the app is in the
        // foreground, and following the ride happens either way.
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
        // The timer service is started at most once per ride and never while the activity is
        // paused; rideTime gives the starting value.
        if(!isActivityPaused && rideTimerStarted.not()) {
            rideTimerStarted = true
            serviceTimerIntent.putExtra("timerExtra", rideTime)
            startService(serviceTimerIntent)
        }
    }

    /**
     * Stops the service and clears rideTimerStarted, so the next startRideTimer call starts again
     * from 0.0.
     */
    fun resetRideTimer() {
        stopService(serviceTimerIntent)
        rideTime = 0.0
        activityMainBinding.appBarMain.contentMain.textTimer.text = "00:00"
        rideTimerStarted = false
    }

    /**
     * Unregisters the location receiver first, because repeated calls would otherwise register it
     * again; the catch covers the first call, when it was never registered and unregisterReceiver
     * throws.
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
        // The same location receiver instance also receives chat-message and jabber-id broadcasts,
        // so one unregister call above removes all three of its filters.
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

    private lateinit var updateTimeReceiver: UpdateTimeReceiver

    private var referenceAsked = false
    private var isActivityPaused = false
}
