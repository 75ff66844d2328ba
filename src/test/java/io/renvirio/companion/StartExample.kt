/*
 * The dump goes to target/start/screen.txt and to standard output, and the test passes when it
 * contains nav_tab_home.
 */
package io.renvirio.companion

import io.renvirio.companion.overlay.CatCompanionAccessibilityService
import io.renvirio.companion.ui.MainActivity
import io.renvirio.companion.ui.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The host's part: starts the settings app and the cat's service, and saves what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        Robolectric.setupService(CatCompanionAccessibilityService::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen.text(activity)
        // The folder is made first because writeText does not create missing parent folders.
        File("target/start").mkdirs()
        File("target/start/screen.txt").writeText(screen)
        println(screen)
        assertTrue(screen.contains("nav_tab_home"))
    }
}
