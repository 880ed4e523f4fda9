package net.midemex.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.midemex.ui.main.MainActivity

/**
 * Shows the waiting time that TimerService counts, as "mm:ss", on the main screen's timer.
 */
class UpdateTimeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Fractions are dropped and minutes are not capped: 125.7 shows "02:05" and 3700 shows
        // "61:40".
        val seconds = intent.getDoubleExtra("timerExtra", 0.0).toLong()
        val text = String.format("%02d:%02d", seconds / 60, seconds % 60)
        MainActivity.getInstance().activityMainBinding.appBarMain.contentMain.textTimer.text = text
    }
}
