package net.midemex.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.midemex.AppTest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import replacement.server.ReplacementServer

/** Base of the start-up and sign-in tests: each screen is opened with the intent the one before started. */
abstract class SignInTest : AppTest() {

    // Every device has one; the anonymous logins are made for it
    @Before
    fun androidId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5d1f0c2b9a8e7f60")
    }

    /** The intent of the next screen [activity] starts, once it has started one. */
    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        waitUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    /** Creates the screen of [intent] as Android would, after checking that it is a [T]. */
    inline fun <reified T : Activity> open(intent: Intent): T {
        assertEquals(T::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** The message of the alert on screen, once one shows (a progress dialog may come first). */
    fun dialogMessage(): String {
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    fun pressOk() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** Sets a parameter of the branch and has the app load the parameters again, as at its next start. */
    fun config(name: String, value: String) {
        configLoaded()
        ReplacementServer.parameter(name, value)
        app.configService.reInit()
        configLoaded()
    }
}
