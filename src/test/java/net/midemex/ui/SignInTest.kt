package net.midemex.ui

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import net.midemex.AppTest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric

/** Base of the start-up and sign-in tests: each screen is opened with the intent the one before started. */
abstract class SignInTest : AppTest() {

    // Every device has one; the anonymous logins are made for it
    @Before
    fun androidId() {
        // A fixed ANDROID_ID keeps the device the same in every test, so the anonymous logins made
        // for it match from one test to the next.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5d1f0c2b9a8e7f60")
    }

    /** Creates the screen of [intent] as Android would, after checking that it is a [T]. */
    inline fun <reified T : Activity> open(intent: Intent): T {
        // Fails before anything is built if the intent starts another screen or carries no
        // component.
        assertEquals(T::class.java.name, intent.component?.className)
        // setup() runs create, start, resume and visible, so the screen is live as Android leaves
        // it.
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }
}
