package net.midemex.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Counts the seconds the passenger has been waiting for the vehicle, starting from the "timerExtra"
 * it is started with, and broadcasts "timerUpdated" with the new total in "timerExtra" every
 * second until stopped.
 */
class TimerService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A Double because "timerExtra" is both read and sent as a double, so receivers must read it
     * as one.
     */
    private var time = 0.0

    private val tick = object : Runnable {
        override fun run() {
            time++
            val intent = Intent("timerUpdated")
            intent.putExtra("timerExtra", time)
            // The receiver is registered as not exported, so the broadcast stays in this app
            intent.setPackage(packageName)
            sendBroadcast(intent)
            // Reposts itself, so one tick runs each second until removeCallbacks stops it.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A new start replaces the running count rather than adding a second one
        handler.removeCallbacks(tick)
        time = intent?.getDoubleExtra("timerExtra", 0.0) ?: 0.0
        handler.postDelayed(tick, 1000)
        // Not recreated if the process is killed; a sticky restart would come with a null intent
        // and count again from 0.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The handler is on the main looper and would keep ticking after the service is gone.
        handler.removeCallbacks(tick)
        super.onDestroy()
    }
}
