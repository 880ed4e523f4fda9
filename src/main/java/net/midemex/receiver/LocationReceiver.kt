package net.midemex.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.IntentCompat
import net.midemex.model.ChatModel
import net.midemex.ui.main.MainActivity
import net.midemex.util.Constants

/**
 * Brings the push channel's broadcasts to the main screen: message bodies ("net.midemex.update.location",
 * extra "body"), chat messages ("net.midemex.update.newchatmessage", extra "message") and the JID
 * to register ("net.midemex.update.jabberid", extra "jabberId").
 */
class LocationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The main screen must exist when any of these broadcasts arrives, because it is fetched
        // before the action is read.
        val activity = MainActivity.getInstance()
        when (intent.action) {
            Constants.LOCATION_RECEIVER -> {
                // A broadcast without its extra is dropped; unknown actions do nothing.
                val body = intent.getStringExtra("body") ?: return
                // Ride events are XML; vehicle positions are a JSON array
                if (body.trimStart().startsWith("<")) activity.activitiesXML(body) else activity.updateMarker(body)
            }
            Constants.NEW_CHAT_MESSAGE_RECEIVER -> {
                // IntentCompat gives the typed lookup on every API level.
                val message = IntentCompat.getSerializableExtra(intent, "message", ChatModel::class.java) ?: return
                activity.newChatMessage(message)
            }
            Constants.JABBER_ID_RECEIVER -> {
                val jabberId = intent.getStringExtra("jabberId") ?: return
                activity.registerJabberId(jabberId)
            }
        }
    }
}
