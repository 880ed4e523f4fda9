package net.midemex

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.sessions.SessionLifecycleService
import com.squareup.picasso.PicassoProvider
import net.midemex.network.RetrofitGenerator
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import replacement.server.ReplacementServer
import replacement.server.XmppServer

/**
 * The host's part of a run, shared by the tests and the start command: what the company's servers
 * and a device's start-up would give the app, and Robolectric doesn't.
 */
object Host {

    /**
     * JUnit calls startServers once for each test class; this keeps the servers and settings from
     * being made again.
     */
    private var started = false
    private var jvmName: String? = null

    /** The first crash of any thread since the last look; on a device it would end the app. */
    var crash: Throwable? = null

    /** Starts the replacement server once and points the app's settings at it; runs before the app is created. */
    fun startServers() {
        if (started) return
        // Android's own last handler ends the app; here the crash is kept for the run to report.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> if (crash == null) crash = e }
        // Retrofit hands its answers to the main looper only on Android, which it tells by the VM's
        // name when the app first calls it; startLibraries gives the name back.
        jvmName = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        ReplacementServer.start()
        // The push channel (XMPP); the device trusts its certificate as one its owner installed
        XmppServer.start()
        // Set before the app's first TLS connection, since the default SSL context reads the trust
        // store when it is first made.
        System.setProperty("javax.net.ssl.trustStore", XmppServer.trustStore())
        // The URLs are set before the app builds any Retrofit client.
        RetrofitGenerator.BASE_URL = ReplacementServer.baseUrl()
        RetrofitGenerator.REPO_URL = ReplacementServer.repoUrl()
        RetrofitGenerator.WS_APP_PASSAGEIRO_URL = ReplacementServer.wsAppPassageiroUrl()
        started = true
    }

    /** What the libraries' ContentProviders do when a device starts the app. */
    fun startLibraries(app: Application) {
        // The real name is given back once the app is created; nothing is done if startServers
        // never ran.
        jvmName?.let { System.setProperty("java.vm.name", it) }
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Crashlytics' session tracking binds its own service, which Robolectric doesn't run by itself.
        val sessions = ComponentName(app, SessionLifecycleService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(sessions,
            Robolectric.buildService(SessionLifecycleService::class.java).create().get().onBind(Intent().setComponent(sessions)))
        // The default FirebaseApp lives for the whole process, and initializing it twice throws,
        // so this is done only on the first test.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("host").setProjectId("host").build())
            // It binds that service from a background thread: the binding is kept inside this run.
            val end = System.currentTimeMillis() + 5000
            // Waits at most 5 s; if the binding never shows, start-up goes on without it.
            while (shadowOf(app).boundServiceConnections.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        }
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(app)
    }
}
