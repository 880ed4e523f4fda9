package net.midemex.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.google.android.gms.location.LocationServices
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.enums.LocationAccuracy

/**
 * Answers the server's request for the passenger's position during a ride (push status 1000):
 * started in the foreground with action "REQUEST_LOCATION" and the ride in "rideId", it sends the
 * device's position once and stops.
 */
class LocationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    // Only started after the ride screen checked every location permission
    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before any early stop, so even a rejected start shows its notification in time.
        startInForeground()

        val rideId = intent?.getStringExtra("rideId")
        if (intent?.action != "REQUEST_LOCATION" || rideId == null) {
            // stopSelf(startId) stops the service only if this is the latest start, so a newer
            // request keeps running.
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // lastLocation is null when the device has no recent fix, and then nothing is sent.
        LocationServices.getFusedLocationProviderClient(this).lastLocation
            .addOnSuccessListener { location: Location? ->
                if (location == null) {
                    stopSelf(startId)
                    return@addOnSuccessListener
                }
                // A fix within 100 m counts as precise
                val accuracy = if (location.hasAccuracy() && location.accuracy <= 100f) LocationAccuracy.PRECISE else LocationAccuracy.APPROXIMATE
                (application as MvpApp).solicitationService.replyPositionRequest(this, rideId, location.latitude, location.longitude, accuracy) {
                    // Stopping waits for the reply, so the service stays in the foreground until
                    // the request ends.
                    stopSelf(startId)
                }
            }
            .addOnFailureListener { stopSelf(startId) }

        // Not restarted after being killed, because a restart would bring no "REQUEST_LOCATION"
        // intent.
        return START_NOT_STICKY
    }

    // A service started with startForegroundService must show its notification at once
    private fun startInForeground() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does nothing, so doing it on every start is
        // harmless.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.app_name))
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }

    companion object {
        private const val CHANNEL_ID = "location"
        /**
         * A fixed ID, so every start updates the same notification.
         */
        private const val NOTIFICATION_ID = 1000
    }
}
