package net.midemex

import android.app.Activity
import android.os.Looper
import net.midemex.model.ReturnModel
import net.midemex.service.UserService
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import replacement.server.ReplacementServer

/** Base of the app's tests: the real MvpApp against the replacement server, with the host's start-up done. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() = Host.startServers()
    }

    val app: MvpApp get() = RuntimeEnvironment.getApplication() as MvpApp

    @Before
    fun libraries() = Host.startLibraries(app)

    @After
    fun resetServer() {
        ReplacementServer.reset()
        Host.crash?.let { Host.crash = null; throw it }
    }

    /** Runs the main looper (where Retrofit answers arrive) until [condition] holds. */
    fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $seconds s")
            Thread.sleep(20)
        }
    }

    /** Waits for the branch's parameters that MvpApp starts loading. */
    fun configLoaded() = waitUntil { app.configService.isReady }

    /** A signed-in device: the profile of the server's account [id] stored by the app's own UserService. */
    fun signIn(id: String = "1001") {
        configLoaded()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: ReturnModel? = null
        UserService(app.dataManager, app.configService).setLoginData(activity, id, "comum") { result = it }
        waitUntil { result != null }
        check(result!!.success) { result!!.message }
        app.dataManager.setLoggedIn()
    }
}
