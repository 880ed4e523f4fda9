package net.midemex.ui.main

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.enums.AppInitialScreenType
import net.midemex.enums.UserAuthModel
import net.midemex.fragments.RatingBottomSheetFragment
import net.midemex.helpers.BadgeDrawerArrowDrawable
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.model.PaymentMethod
import net.midemex.model.ReturnModel
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.CreditCardService
import net.midemex.service.SolicitationService
import net.midemex.service.UserService
import net.midemex.ui.updateScreen.UpdateScreenActivity
import net.midemex.util.Utils

class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView, NavigationView.OnNavigationItemSelectedListener, ConnectivityReceiver.ConnectivityReceiverListener {

    lateinit var dataManager: DataManager
    lateinit var configService: ConfigService
    lateinit var solicitationService: SolicitationService
    lateinit var userService: UserService

    private var currentStep: String? = null
    private var snackBar: Snackbar? = null

    private var isActivityPaused = false
    private var pendingInitialActionToExecute: (() -> Unit)? = null

    private val mHandler = Handler(Looper.getMainLooper())

    private lateinit var attendanceService: AttendanceService
    private lateinit var badgeDrawable: BadgeDrawerArrowDrawable

    fun openRatingBottomSheet(verify: Boolean) {
        // The sheet is shown through supportFragmentManager, so it is skipped while the activity
        // is finishing, being recreated for a configuration change, or paused.
        if (isFinishing || isChangingConfigurations || isActivityPaused) {
            //couldn't open
            return
        }

        if (verify) {
            // With verify set, step "3" with ride status 1 shows a wait-for-driver dialog instead
            // of the rating sheet.
            if (currentStep == "3") {
                if (solicitationService.rideInfo.cdStatus == 1) {
                    Utils.showBasicDialog(this, resources.getString(R.string.attention), resources.getString(R.string.wait_driver)) {}
                    return
                }
            }
        }

        // When the sheet's callback runs, the menu layout is refreshed and the flow returns to
        // step "1". The ride id is converted with toInt(), so an id beyond Int range would be
        // truncated.
        val ratingBottomSheetFragment = RatingBottomSheetFragment(this, solicitationService.currentIdRide.toInt(), null) {
            menuHelper.checkMenuLayout()
            setupStep("1")
        }
        ratingBottomSheetFragment.show(supportFragmentManager, ratingBottomSheetFragment.tag)
    }


    private fun openUpdateScreen() {
        startActivity(Intent(this@MainActivity, UpdateScreenActivity::class.java))
    }


    private fun showNetworkMessage(isConnected: Boolean) {
        if (!isConnected) {
            snackBar = Snackbar.make(activityMainBinding.root, resources.getString(R.string.you_are_offline), Snackbar.LENGTH_LONG)
            // The snackbar is created as LENGTH_LONG, then switched to indefinite so the offline
            // notice stays until connectivity returns and dismiss() is called.
            snackBar?.duration = Snackbar.LENGTH_INDEFINITE
            snackBar?.view?.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.red))
            snackBar?.show()
        } else {
            snackBar?.dismiss()
        }
    }


    private fun checkUserIsLoggedIn(showAuthorizations: Boolean = true) {
        if (dataManager.loggedInMode!!) {
            // The login checks run on an IO coroutine that is not tied to the activity lifecycle,
            // so it keeps going if the activity is destroyed.
            CoroutineScope(Dispatchers.IO).launch {
                val tipoLogin = dataManager.dataFormLogin
                val data = dataManager.dataLogin_2

                // When the config is missing, "v1" is used, which falls through to the non-phone
                // branch unless it matches PHONE.type.
                val modelo_auth_usuario = configService.getConfigWithName("modelo_auth_usuario") ?: "v1"
                if (modelo_auth_usuario == UserAuthModel.PHONE.type) {
                    // In phone mode, a non-anonymous login whose stored form has "dsLogin" but no
                    // "ddi" causes a logout. In the other mode, the reverse case does: "ddi"
                    // present and "dsLogin" absent. Either logout ends the coroutine before the
                    // push id, authorizations and payments steps.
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

                // The login data is read again because the verify call above may have replaced it.
                val data2 = dataManager.dataLogin_2
                userService.checkPushId(data2.id)

                if (data2.tipoLogin != "anonimo" && showAuthorizations) {
                    if (modelo_auth_usuario == UserAuthModel.PHONE.type) {
                        userService.getAuthorizationsByEmail(0, data2, false, this@MainActivity::checkAuthorizations)
                    } else {
                        userService.getAuthorizations(0, data2, false, this@MainActivity::checkAuthorizations)
                    }
                }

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
                try{
                    ccService.getTokenAPP()
                }catch (e:Exception){
                    Log.d("TAG_DEBUG", "tipoLogin "+e)

                }
            }
        } else {
            var telainicial = configService.getConfigWithName("tipo_tela_inicial") ?: "1"
            // An empty config value is treated as the default "1", the same as a missing one.
            telainicial = if (telainicial == "") "1" else telainicial

            if (telainicial == AppInitialScreenType.LOGIN.type) {
                openLoginActivity(false)
            } else {
                // Without a login, the XMPP connection uses a random 15-character session id.
                val sessionId = Utils.randonString(15)
                userService.connectXmpp(this, sessionId, "")
            }
        }
    }


    internal fun checkAuthorizations(returned: ReturnModel) {
        // When the response extra is "showAuthorizations", a pending initial action takes
        // priority; the authorizations screen opens only when none is pending. The pending action
        // is run but never cleared here.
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


    private fun checkCacheVersion() {
        // Cache versions below 1 clear the stored address history once, then record version 1, so
        // this migration does not repeat.
        if (dataManager.versionCache < 1) {
            dataManager.historicAddress = ArrayList()
            dataManager.versionCache = 1
        }
    }

    fun setMenuBadge(count: String) {
        var count = count
        // Counts above 99 are shown as "99+". For example, "150" becomes "99+". A non-numeric
        // string throws NumberFormatException.
        if (Integer.parseInt(count) > 99) {
            count = "99+"
        }
        badgeDrawable.setText(count)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mapHelper.onMapReady(googleMap)
    }

    override fun onBackPressed() {
        when {
            // Back from steps "2" or "3" cancels fast boarding when it is active and otherwise
            // returns to step "1". The address screens go back to step "2". Only the remaining
            // steps close the drawer or use the default back action.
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

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.d("onCreateOptionsMenu", "onCreateOptionsMenu")
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(menuHelper.menuChoose, menu)
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Item actions run 200 ms later on the main looper while the drawer closes right away; the
        // login and exit actions are also started from here, so they begin after the drawer starts
        // closing.
        mHandler.postDelayed({
            when (item.itemId) {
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

}
