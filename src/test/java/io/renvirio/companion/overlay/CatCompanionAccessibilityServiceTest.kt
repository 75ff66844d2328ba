package io.renvirio.companion.overlay

import android.graphics.Rect
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import io.renvirio.companion.core.CatPreferencesRepository
import io.renvirio.companion.core.resetRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatCompanionAccessibilityServiceTest {
    @Test
    fun theCatSitsOnTheKeyboardStrikesKeysAndLeavesWithIt() {
        resetRepository()
        val service = connectedService()
        val keyboard = AccessibilityWindowInfo.obtain().also {
            shadowOf(it).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD)
            shadowOf(it).setBoundsInScreen(Rect(0, 1400, 1080, 2200))
        }
        shadowOf(service).setWindows(listOf(keyboard))
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller(service).isShowing)

        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED).apply {
            text.add("q"); fromIndex = 0; addedCount = 1
        })
        shadowOf(Looper.getMainLooper()).idle()
        val diagnostic = CatPreferencesRepository.keyDiagnosticFlow.value
        assertEquals(1, diagnostic.strikeCount)
        assertTrue(diagnostic.normXPercent < 20)

        shadowOf(service).setWindows(emptyList())
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(controller(service).isShowing)
        assertFalse(CatPreferencesRepository.imeVisibleFlow.value)
    }

    private fun connectedService(): CatCompanionAccessibilityService {
        val service = Robolectric.setupService(CatCompanionAccessibilityService::class.java)
        CatCompanionAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        return service
    }

    private fun controller(service: CatCompanionAccessibilityService) =
        CatCompanionAccessibilityService::class.java.getDeclaredField("controller")
            .apply { isAccessible = true }.get(service) as OverlayController
}
