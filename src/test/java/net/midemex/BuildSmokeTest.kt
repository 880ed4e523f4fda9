package net.midemex

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The build's resources reach Robolectric: the app's and a library's R ids name their compiled entries
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuildSmokeTest {
  @Test
  fun resourcesLoad() {
    val resources = RuntimeEnvironment.getApplication().resources
    assertEquals("app_name", resources.getResourceEntryName(R.string.app_name))
    assertEquals("Navigate home", resources.getString(androidx.appcompat.R.string.abc_action_bar_home_description))
  }
}
