/*
 * Checks where start-up leads: each test builds a splash, terms or welcome activity with
 * Robolectric.buildActivity and reads the activity it starts next with nextStarted. The flags in
 * app.dataManager, the sign-in and the loaded config choose the route. The permission test plays
 * each AskPermission round trip by hand, giving the screen's result back to the splash before
 * reading its next start. exitStatusOf turns a System.exit from the terms screen into a returned
 * status, so the test run goes on.
 */
package net.midemex.ui.splash

import android.Manifest
import java.security.Permission
import net.midemex.R
import net.midemex.network.BaseInterfaceApi
import net.midemex.network.RetrofitGenerator
import net.midemex.ui.SignInTest
import net.midemex.ui.askPermission.AskPermission
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.loginWithPhone.LoginWithPhoneActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.register.RegisterActivity
import net.midemex.ui.registerV2.RegisterV2Activity
import net.midemex.ui.termsOfUse.TermsOfUseActivity
import net.midemex.ui.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Start-up: the splash screen's routes, the permission screens, the terms of use and the welcome screen
class StartUpTest : SignInTest() {

    @Test
    fun firstStartAsksEachPermissionThenShowsTheTerms() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The pairs follow the order the splash asks in; the phone step grants no runtime
        // permission here, so its null skips grantPermissions.
        val steps = listOf(
            "location" to Manifest.permission.ACCESS_FINE_LOCATION,
            "phone" to null,
            "locationbg" to Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            "notification" to Manifest.permission.POST_NOTIFICATIONS
        )
        for ((type, permission) in steps) {
            val ask = nextStarted(splash)
            assertEquals(type, ask.getStringExtra("type"))
            // The user allows it in the system's dialog
            permission?.let { shadowOf(app).grantPermissions(it) }
            val screen = open<AskPermission>(ask)
            screen.binding.btnAccept.performClick()
            assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("accepted", false))
            // The result goes back to the splash by hand, as the system would when the screen
            // finishes, so the next intent it starts can be read.
            shadowOf(splash).receiveResult(ask, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }
        assertEquals(TermsOfUseActivity::class.java.name, nextStarted(splash).component?.className)
    }

    @Test
    fun laterStartOpensWelcomeOrForTheSignedInMain() {
        // With every requested flag true and seeTermsOfUse false, the splash skips the permission
        // steps and the terms, so only the sign-in decides between welcome and main.
        with(app.dataManager) {
            requestedLocation = true
            requestedPhone = true
            requestedLocationBackground = true
            requestedNotification = true
            seeTermsOfUse = false
        }
        val signedOut = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        assertEquals(WelcomeActivity::class.java.name, nextStarted(signedOut).component?.className)

        signIn()
        val signedIn = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextStarted(signedIn).component?.className)
    }

    @Test
    fun configLoadFailureOffersRetryThatLoads() {
        configLoaded()
        // The server can't be reached while the parameters load again
        RetrofitGenerator.baseInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi::class.java, "http://127.0.0.1:1/")
        // Loading the parameters again through the unreachable service leaves them failed, so the
        // splash built next shows the failure dialog.
        app.configService.reInit()
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        assertEquals(splash.getString(R.string.failed_loading_settings), dialog().message)

        RetrofitGenerator.baseInterfaceApi = null
        // The dialog's button loads again; with that load succeeding, the splash goes on to its
        // first permission screen.
        dialog().press()
        assertEquals(AskPermission::class.java.name, nextStarted(splash).component?.className)
    }

    @Test
    fun acceptedTermsOpenMain() {
        val terms = Robolectric.buildActivity(TermsOfUseActivity::class.java).setup().get()
        terms.binding.btnAccept.performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(terms).component?.className)
        assertFalse(app.dataManager.seeTermsOfUse)
    }

    @Test
    fun rejectedTermsCloseTheApp() {
        val terms = Robolectric.buildActivity(TermsOfUseActivity::class.java).setup().get()
        // The reject button ends the process with status 0, which exitStatusOf catches instead of
        // letting the JVM stop.
        assertEquals(0, exitStatusOf { terms.binding.btnReject.performClick() })
        assertTrue(terms.isFinishing)
        assertTrue(app.dataManager.seeTermsOfUse)
    }

    @Test
    fun welcomeOpensTheScreensOfTheConfiguredModel() {
        configLoaded()
        val email = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        email.binding.btnAccessAcc.performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(email).component?.className)
        email.binding.btnCreateAcc.performClick()
        assertEquals(RegisterActivity::class.java.name, nextStarted(email).component?.className)

        // With modelo_auth_usuario at "v2", the same two buttons lead to the phone login and the
        // v2 registration.
        config("modelo_auth_usuario" to "v2")
        val phone = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        phone.binding.btnAccessAcc.performClick()
        assertEquals(LoginWithPhoneActivity::class.java.name, nextStarted(phone).component?.className)
        phone.binding.btnCreateAcc.performClick()
        assertEquals(RegisterV2Activity::class.java.name, nextStarted(phone).component?.className)
    }

    /**
     * Carries the exit status out of checkExit; as a SecurityException it is the kind checkExit
     * may throw.
     */
    private class Exit(val status: Int) : SecurityException()

    // The status the app ends the process with, stopped before it ends the test run
    private fun exitStatusOf(action: () -> Unit): Int? {
        val previous = System.getSecurityManager()
        /**
         * From Java 18, setSecurityManager throws UnsupportedOperationException unless the JVM
         * runs with java.security.manager=allow.
         */
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw Exit(status)
            // Allowing every other permission keeps the default checks from throwing, including
            // the one for setSecurityManager in finally.
            override fun checkPermission(perm: Permission) {}
        })
        return try {
            action()
            // null means the action returned without calling exit.
            null
        } catch (exit: Exit) {
            exit.status
        } finally {
            // The previous manager comes back even when the action throws something else, so later
            // tests run without the override.
            @Suppress("DEPRECATION")
            System.setSecurityManager(previous)
        }
    }
}
