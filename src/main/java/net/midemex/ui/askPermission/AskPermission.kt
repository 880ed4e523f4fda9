/*
 * Shows an explanation screen for one runtime permission and reports the user's choice to the
 * activity that launched it. onCreate reads the "type" extra, and configLayout sets the picture
 * and texts for that type. Accept runs askPermission, which either finishes at once or leaves the
 * activity open until onRequestPermissionsResult delivers the system answer. Decline finishes
 * straight away. Each exit path that finishes stores the outcome through DataManager and returns
 * an "accepted" boolean under result code Constants.REQUEST_PERMISSION.
 */
package net.midemex.ui.askPermission

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityAskPermissionBinding
import net.midemex.util.Constants
import net.midemex.util.Utils

class AskPermission : AppCompatActivity() {
    lateinit var binding : ActivityAskPermissionBinding
    /**
     * Set in onCreate and then used by askPermission and onRequestPermissionsResult, so both can
     * run only after onCreate.
     */
    private lateinit var dataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        binding = ActivityAskPermissionBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)

        // A missing extra becomes "". That value matches no branch in configLayout, so the layout
        // keeps its defaults. In askPermission it falls to the else branch, which sets accepted to
        // false.
        val type: String = intent.getStringExtra("type") ?: ""

        // This cast only works when the application class is MvpApp.
        dataManager = (application as MvpApp).dataManager

        configLayout(type)

        binding.btnAccept.setOnClickListener {
            askPermission(type)
        }

        // Declining returns accepted=false and finishes without changing any of the stored
        // requested flags.
        binding.btnDecline.setOnClickListener {
            val intent = Intent()
            intent.putExtra("accepted", false)
            setResult(Constants.REQUEST_PERMISSION, intent)
            finish()
        }

        // Pushes the bottom controls above the navigation bar and the top block below the status
        // bar. For example, a 48px bottom inset plus margin_big becomes the bottom margin.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            val layoutParams = binding.fullscreenContentControls.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin = systemBars.bottom + resources.getDimensionPixelSize(R.dimen.margin_big)
            binding.fullscreenContentControls.layoutParams = layoutParams

            val mainTopLayoutParams = binding.ltMainTop.layoutParams as ViewGroup.MarginLayoutParams
            mainTopLayoutParams.topMargin = systemBars.top + resources.getDimensionPixelSize(R.dimen.margin_big_1)
            binding.ltMainTop.layoutParams = mainTopLayoutParams

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val intent = Intent()
        // An empty grantResults array, as happens when the request is cancelled, counts as denied.
        // Only the first entry is read because each request asks for a single permission.
        val isGranted = (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        // request codes match those passed to Utils.isPermissionGranted in askPermission
        when(requestCode) {
            Constants.REQUEST_LOCATION_FOREGROUND -> {
                dataManager.setRequestedLocation(isGranted)
                intent.putExtra("accepted", isGranted)
            }

            Constants.REQUEST_NOTIFICATION -> {
                dataManager.setRequestedNotification(isGranted)
                intent.putExtra("accepted", isGranted)
            }

            Constants.REQUEST_LOCATION_BACKGROUND -> {
                dataManager.setRequestedLocationBackground(isGranted)
                intent.putExtra("accepted", isGranted)
            }
        }

        // Runs for any request code. If the code matches no branch, the result intent has no
        // "accepted" extra.
        setResult(Constants.REQUEST_PERMISSION, intent)
        finish()
    }

    private fun configLayout(type: String) {
        when(type) {
            "location" -> {
                binding.imgPermission.setImageResource(R.drawable.permission_location)
                binding.permissionTitle.setText(R.string.location)
                binding.permissionText.setText(R.string.location_text)
            }

            "locationbg" -> {
                binding.imgPermission.setImageResource(R.drawable.permission_bg_location)
                binding.permissionTitle.setText(R.string.background_location)
                binding.permissionText.setText(R.string.location_text)
            }

            "notification" -> {
                binding.imgPermission.setImageResource(R.drawable.round_chat_24dp)
                binding.permissionTitle.setText(R.string.notification)
                binding.permissionText.setText(R.string.notification_text)

                // Only the notification branch sets this circle background and white tint; the
                // other types keep the image's layout defaults.
                binding.imgPermission.setBackgroundResource(R.drawable.circle_primary)
                binding.imgPermission.imageTintList = ColorStateList.valueOf(Color.WHITE)
            }

            "phone" -> {
                binding.imgPermission.setImageResource(R.drawable.permission_phone)
                binding.permissionTitle.setText(R.string.phone)
                binding.permissionText.setText(R.string.phone_text)
            }
        }
    }

    private fun askPermission(type: String) {
        val intent = Intent()
        // Starts as true so the "phone" branch, which asks for nothing, finishes with
        // accepted=true.
        var accepted = true
        when(type) {
            "location" -> {
                if(Utils.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION, Constants.REQUEST_LOCATION_FOREGROUND)){
                    dataManager.setRequestedLocation(true)
                } else {
                    accepted = false
                    // This records false before the user has answered. onRequestPermissionsResult
                    // later overwrites the flag with the real answer. The same pattern applies to
                    // the other two types.
                    dataManager.setRequestedLocation(false)
                }
            }

            "locationbg" -> {
                if(Utils.isPermissionGranted(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Constants.REQUEST_LOCATION_BACKGROUND)){
                    dataManager.setRequestedLocationBackground(true)
                } else {
                    accepted = false
                    dataManager.setRequestedLocationBackground(false)
                }
            }

            "notification" -> {
                if(Utils.isPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS, Constants.REQUEST_NOTIFICATION)){
                    dataManager.setRequestedNotification(true)
                }
                else {
                    accepted = false
                    dataManager.setRequestedNotification(false)
                }
            }

            "phone" -> {
                // Phone is recorded as requested without calling Utils.isPermissionGranted.
                dataManager.setRequestedPhone(true)
            }

            else -> accepted = false
        }

        intent.putExtra("accepted", accepted)
        // When accepted is false the activity stays open. For the three permission types, the
        // outcome then comes back through onRequestPermissionsResult, which sets its own result.
        if(accepted) {
            setResult(Constants.REQUEST_PERMISSION, intent)
            finish()
        }
    }
}
