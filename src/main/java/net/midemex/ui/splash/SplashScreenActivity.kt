/*
 * Shows the splash layout while the app configuration loads, then routes the user onward. Config
 * outcomes arrive as local broadcasts to one receiver, or are skipped when configService already
 * reports ready. Both paths lead to checkGrantedPermissions. That method walks a fixed chain of
 * permission prompts using flags in DataManager, then opens terms of use, the main screen or the
 * welcome screen. Each AskPermission result returns through onActivityResult, which re-enters
 * checkGrantedPermissions until no prompt is left.
 */
package net.midemex.ui.splash

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.activity.enableEdgeToEdge
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.components.ConfirmDialog
import net.midemex.databinding.ActivitySplashBinding
import net.midemex.data.DataManager
import net.midemex.service.ConfigService
import net.midemex.ui.askPermission.AskPermission
import net.midemex.ui.main.MainActivity
import net.midemex.ui.termsOfUse.TermsOfUseActivity
import net.midemex.ui.welcome.WelcomeActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

class SplashScreenActivity : AppCompatActivity(), SplashMvpView {

    private lateinit var dataManager: DataManager
    private lateinit var configService: ConfigService
    private lateinit var configReceiver: BroadcastReceiver
    lateinit var binding : ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        dataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService

        // A single receiver serves both the success and the failure action and branches on
        // intent.action.
        configReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Constants.INIT_PARAMS_LOADED_RECEIVER -> {

                        // On success the receiver is removed first, so a later success broadcast
                        // cannot run the permission chain a second time.
                        LocalBroadcastManager.getInstance(applicationContext)
                            .unregisterReceiver(configReceiver)

                        checkGrantedPermissions()
                    }
                    Constants.INIT_PARAMS_LOADED_FAIL_RECEIVER -> {
                        // On failure the user picks Yes to call configService.reInit with the
                        // receiver still registered, or No to hide the loading card and stay on
                        // this screen.
                        val okDialog = ConfirmDialog.newInstance(
                            getString(R.string.attention),
                            getString(R.string.failed_loading_settings),
                            getString(R.string.yes),
                            getString(R.string.no)
                        )

                        okDialog.setOnPositive { configService.reInit() }
                        okDialog.setOnNegative {
                            binding.cardLoading.visibility = View.GONE
                        }
                        okDialog.show(supportFragmentManager, "ok_dialog")
                    }
                }
            }
        }

        // The same receiver is registered once per action, and one unregister call removes both
        // registrations.
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(
                configReceiver,
                IntentFilter(Constants.INIT_PARAMS_LOADED_RECEIVER)
            )

        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(
                configReceiver,
                IntentFilter(Constants.INIT_PARAMS_LOADED_FAIL_RECEIVER)
            )

        // Covers a config load that finished before the receiver existed, because that broadcast
        // would never reach this activity.
        if (configService.isReady) {
            checkGrantedPermissions()
        }

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            val controlLayout = binding.cardLoading
            val layoutParams = controlLayout.layoutParams as ViewGroup.MarginLayoutParams
            // The bottom margin is the system bar height plus margin_big_1, so a 48 px bar and a
            // 32 px dimension give 80 px.
            layoutParams.bottomMargin = systemInsets.bottom + resources.getDimensionPixelSize(R.dimen.margin_big_1)
            controlLayout.layoutParams = layoutParams

            // The insets are returned unconsumed so child views still receive them.
            insets
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1116: result of the AskPermission screen
        if (requestCode == Constants.REQUEST_PERMISSION){
            val extras : Bundle? = data?.extras
            extras?.let {
                // getBoolean returns false when the key is absent, so a result without "accepted"
                // counts as a refusal.
                if (!extras.getBoolean("accepted")) {
                    Utils.showBasicDialog(
                        this,
                        getString(R.string.attention),
                        getString(R.string.permission_required)
                    ) {
                        checkGrantedPermissions()
                    }
                } else {
                    checkGrantedPermissions()
                }
            } ?: Utils.showBasicDialog(
                this,
                getString(R.string.attention),
                getString(R.string.operation_failed)
            ) {
                checkGrantedPermissions()
            }
        }
    }

    override fun openWelcomeActivity() {
        startActivity(Intent(this@SplashScreenActivity, WelcomeActivity::class.java))
        // finish removes the splash from the back stack, so Back does not return to it.
        finish()
    }

    override fun openMainActivity() {
        startActivity(Intent(this@SplashScreenActivity, MainActivity::class.java))
        finish()
    }

    override fun openAskPermission(type: String) {
        val i = Intent(this@SplashScreenActivity, AskPermission::class.java)
        i.putExtra("type",type)
        // The type is one of the step names built in checkGrantedPermissions, and the result comes
        // back through onActivityResult.
        startActivityForResult(i, Constants.REQUEST_PERMISSION)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(configReceiver)
        super.onDestroy()
    }

    private fun openTermsOfUseActivity() {
        // Setting requestedLocation makes later runs of checkGrantedPermissions skip the location
        // step.
        dataManager.requestedLocation = true
        startActivity(Intent(this@SplashScreenActivity, TermsOfUseActivity::class.java))
        finish()
    }

    fun checkGrantedPermissions()  {
        
        var next = ""

        // Steps run in order: location, phone, then on Android Q and later background location,
        // then above S notification. The first flag still false picks the step.
        if (dataManager.requestedLocation == false) {
            next = "location"
        } else if (dataManager.requestedPhone == false) {
            next = "phone"
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (dataManager.requestedLocationBackground == false) {
                // Without fine location, background location is marked as requested and the method
                // recurses. On Q through S that leaves next empty, and above S it can pick
                // "notification".
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    dataManager.requestedLocationBackground = true
                    checkGrantedPermissions()
                    return
                }
                next = "locationbg"
            } else {
                next = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                    if (dataManager.requestedNotification == false)
                        "notification"
                    else
                        ""
                } else
                    ""
            }
        }

        // With no prompt left and seeTermsOfUse true, the terms screen opens and no other screen
        // is launched.
        if (next == "") {
            if (dataManager.seeTermsOfUse == true) {
                openTermsOfUseActivity()
                return
            }
        }

        if (next != "")
            openAskPermission(next)
        else if (!dataManager.dataLogin_2.id.isNullOrEmpty())
            openMainActivity()
        else
            openWelcomeActivity()
    }
}
