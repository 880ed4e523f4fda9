package net.midemex.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import net.midemex.MvpApp
import net.midemex.util.Constants

/**
 * Keeps the push channel: MyXMPP logged in as the user, with every message body broadcast to the
 * main screen ("net.midemex.update.location", extra "body"). Started by UserService.connectXmpp
 * with "username", "password" and "jabberId"; each start also broadcasts the JID
 * ("net.midemex.update.jabberid", extra "jabberId") so the main screen registers it at the server.
 * The XMPP server is the branch's: configs "servidor_xmpp", "dominio_xmpp" and "porta_xmpp".
 */
class ConnectXmpp : Service() {

    private val binder = LocalBinder(this)
    private var username: String? = null
    private var password: String? = null

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) return START_REDELIVER_INTENT
        // Without a username nothing connects, but the service stays started.
        val newUsername = intent.getStringExtra("username") ?: return START_REDELIVER_INTENT
        val newPassword = intent.getStringExtra("password") ?: ""

        // A second start for the session already open only announces its JID again
        if (newUsername != username || newPassword != password) {
            val configService = (application as MvpApp).configService
            val host = configService.getConfigWithName("servidor_xmpp")
            val domain = configService.getConfigWithName("dominio_xmpp")
            // Without an XMPP server the branch has no push channel
            if (host.isNullOrEmpty() || domain.isNullOrEmpty()) return START_REDELIVER_INTENT
            // A missing or non-numeric port falls back to 5222, XMPP's standard client port.
            val port = configService.getConfigWithName("porta_xmpp")?.toIntOrNull() ?: 5222

            username = newUsername
            password = newPassword
            val xmpp = MyXMPP.getInstance()
            // The listener is set before connect, so the new session never runs without it.
            xmpp.setOnMessageListener { _, body -> broadcast(Constants.LOCATION_RECEIVER, "body", body) }
            xmpp.init(newUsername, newPassword, domain, host, port)
            xmpp.connect()
        }

        // Uses the username when the start carries no jabberId.
        broadcast(Constants.JABBER_ID_RECEIVER, "jabberId", intent.getStringExtra("jabberId") ?: newUsername)
        // Restarted by the system with the same credentials
        return START_REDELIVER_INTENT
    }

    private fun broadcast(action: String, extra: String, value: String?) {
        // Nothing is broadcast for a null value.
        if (value == null) return
        val intent = Intent(action)
        intent.putExtra(extra, value)
        // The main screen's receiver is not exported, so the broadcast stays in this app
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    override fun onDestroy() {
        // The listener is cleared before disconnect, so nothing broadcasts from a destroyed
        // service.
        MyXMPP.getInstance().setOnMessageListener(null)
        MyXMPP.getInstance().disconnect()
        super.onDestroy()
    }
}
