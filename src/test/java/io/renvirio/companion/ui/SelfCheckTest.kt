package io.renvirio.companion.ui

import android.graphics.Rect
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import io.renvirio.companion.core.FeedbackDraft
import io.renvirio.companion.core.FieldDiagRecorder
import io.renvirio.companion.overlay.CatCompanionAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SelfCheckTest {
    @Test
    @Config(qualifiers = "w360dp-h733dp-xxhdpi")
    fun aSelfCheckKeepsWhatTheServiceSawAndSendsItsDraft() {
        val service = Robolectric.setupService(CatCompanionAccessibilityService::class.java)
        CatCompanionAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        Screen.click(activity, "nav_tab_calibrate")
        Screen.click(activity, "diy_chip_拍错位置或次数")
        Screen.click(activity, "btn_start_self_check")
        assertTrue(Screen.text(activity).contains("self_check_countdown"))

        val keyboard = AccessibilityWindowInfo.obtain().also {
            shadowOf(it).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD)
            shadowOf(it).setBoundsInScreen(Rect(0, 1400, 1080, 2199))
            shadowOf(it).setRoot(AccessibilityNodeInfo.obtain().apply { packageName = "com.example.ime" })
        }
        shadowOf(service).setWindows(listOf(keyboard))
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        repeat(3) {
            service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED).apply {
                text.add("q"); fromIndex = 0; addedCount = 1
            })
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))

        val draft = Screen.text(activity)
        assertTrue(draft, draft.contains("拍错位置或次数 · 30 秒"))
        assertTrue(draft.contains("IME: com.example.ime"))
        assertTrue(draft.contains("Screen: 1080x2199@3x(port)"))
        assertTrue(draft.contains("Window: sawIme=1"))
        assertFalse(draft.contains("frames=0("))
        assertTrue(draft.contains("Render: att=1/1"))
        assertTrue(draft.contains("Hits(3): host_text:3"))
        Screen.click(activity, "btn_send_feedback")
        assertEquals(FeedbackDraft.link(FieldDiagRecorder.state.value), shadowOf(activity.application).nextStartedActivity.dataString)
        // The screen goes first: its frames settle before the service takes the overlay down.
        screen.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        service.onDestroy()
    }
}
