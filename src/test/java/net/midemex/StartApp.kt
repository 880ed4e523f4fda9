package net.midemex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): the app from its launcher, as a person starts it, against the replacement
 * servers; it follows the screens the app opens by itself, then draws the one on top into
 * target/start/screen.png and prints its activity and visible texts. Not part of the test run (its name
 * doesn't end in Test): mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        // The launcher's intent, as a person's tap would start the app.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        lateinit var screen: Activity
        while (intent != null) {
            screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // Cleared, so the loop ends unless this screen opens another.
            intent = null
            configLoaded()
            // The 2 s of quiet are counted from when the parameters have loaded.
            val since = System.currentTimeMillis()
            // The screen has done what it does by itself once it has opened another or stayed quiet for 2 s.
            waitUntil(30) { shadowOf(screen).nextStartedActivity?.also { intent = it } != null || System.currentTimeMillis() - since > 2000 }
        }
        val root = screen.window.decorView
        // NATIVE graphics mode makes this drawing produce real pixels, at the decor view's
        // laid-out size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality of 100 is ignored.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${screen.javaClass.name} (${png.path})")
        texts(root).forEach { println("  $it") }
    }

    /**
     * The texts come depth-first in view order; hidden subtrees and blank texts are left out.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
