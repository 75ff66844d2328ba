/*
 * Robolectric tests that drive CatCompanionAccessibilityService by setting the shadow window list
 * and sending accessibility events, then read its private OverlayController and the flows of
 * CatPreferencesRepository. Each test starts from an unread settings store and connects the
 * service by reflection. A new window list only counts after a TYPE_WINDOWS_CHANGED event, and
 * work posted to the main looper runs only when the test idles it, so timed checks follow idle or
 * idleFor.
 */
package io.renvirio.companion.overlay

import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import io.renvirio.companion.core.ActivePaw
import io.renvirio.companion.core.CatCompanionConfig
import io.renvirio.companion.core.CatPreferencesRepository
import io.renvirio.companion.core.FieldDiagRecorder
import io.renvirio.companion.core.GrumpyMood
import io.renvirio.companion.core.KeyboardKeyLocator
import io.renvirio.companion.core.resetRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * xxhdpi is three pixels per dp, so 360 by 733 dp becomes 1080 by 2199 pixels, the units of every
 * window bound below.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h733dp-xxhdpi")
class CatCompanionAccessibilityServiceTest {
    /**
     * connect adds each service here so that stopServices can destroy it once the test ends.
     */
    private val services = mutableListOf<CatCompanionAccessibilityService>()

    /** The settings store is process-wide: a service left running would still follow it in the next test. */
    @After
    fun stopServices() = services.forEach { it.onDestroy() }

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

        // One q added at index 0 is a single keystroke; q sits at the left of the top row, so its
        // x lands under 20 percent.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED).apply {
            text.add("q"); fromIndex = 0; addedCount = 1
        })
        shadowOf(Looper.getMainLooper()).idle()
        val diagnostic = CatPreferencesRepository.keyDiagnosticFlow.value
        assertEquals(1, diagnostic.strikeCount)
        assertTrue(diagnostic.normXPercent < 20)

        // Right after typing, a lost keyboard window is waited out before the cat leaves.
        shadowOf(service).setWindows(emptyList())
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller(service).isShowing)
        // The lost keyboard is given up only after a second on the main looper, and the
        // IME-visible flag drops with it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse(controller(service).isShowing)
        assertFalse(CatPreferencesRepository.imeVisibleFlow.value)
    }

    @Test
    fun theOverlayIsAddedOnceRemovedWhenItGoesAndBackWhenTurnedOn() {
        val service = serviceOverKeyboard()
        shadowOf(service).setWindows(listOf(keyboard(1300)))
        windowsChanged(service)
        assertTrue(controller(service).isShowing)
        assertTrue(CatPreferencesRepository.imeVisibleFlow.value)
        // The stage is kept so that the check below looks at the view that was shown, not at
        // whatever the controller holds later.
        val stage = controller(service).stage!!
        shadowOf(service).setWindows(emptyList())
        windowsChanged(service)
        shadowOf(Looper.getMainLooper()).idle()
        // With no typing just before it, the keyboard's loss detaches that stage as soon as the
        // looper is idled.
        assertFalse(stage.isAttachedToWindow)

        shadowOf(service).setWindows(listOf(keyboard(1400)))
        windowsChanged(service)
        // Turning the cat off hides the overlay even while a keyboard is present, and turning it
        // on shows it again.
        CatPreferencesRepository.update { it.copy(enabled = false) }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(controller(service).isShowing)
        CatPreferencesRepository.update { it.copy(enabled = true) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller(service).isShowing)

        // A scene hidden and shown again keeps animating.
        FieldDiagRecorder.startRecording()
        controller(service).stage!!.renderSceneVisible = false
        controller(service).stage!!.renderSceneVisible = true
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse(FieldDiagRecorder.stopAndBuildReport("", true, true, CatCompanionConfig()).contains("frames=0("))
    }

    @Test
    fun aMaskedFieldShowsTheEyeCoverWithoutStrikes() {
        val service = serviceOverKeyboard()
        // The focused text is all mask dots, and the cat answers with PASSWORD_DISDAIN.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED).apply { text.add("••••••") })
        assertTrue(controller(service).isShowing)
        assertEquals(GrumpyMood.PASSWORD_DISDAIN, controller(service).stage!!.engine.mood)
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED).apply {
            text.add("•••••••"); fromIndex = 6; addedCount = 1
        })
        // A keystroke into the masked field adds no strike.
        assertEquals(0, CatPreferencesRepository.keyDiagnosticFlow.value.strikeCount)

        // Focusing an ordinary editable field with no masked text brings the mood back to
        // DEADPAN_IDLE.
        val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true }
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED).also { shadowOf(it).setSourceNode(field) })
        assertEquals(GrumpyMood.DEADPAN_IDLE, controller(service).stage!!.engine.mood)
    }

    @Test
    fun aSettingsScreenAtConnectDefersTheOverlayUntilTheKeyboardShows() {
        resetRepository()
        // The active window's root is set before connect, since the test concerns what is on
        // screen when the service connects.
        val service = Robolectric.setupService(CatCompanionAccessibilityService::class.java)
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { packageName = "com.android.settings" })
        connect(service)
        windowsChanged(service)
        assertFalse(controller(service).isShowing)
        shadowOf(service).setWindows(listOf(keyboard(1400)))
        windowsChanged(service)
        assertTrue(controller(service).isShowing)
    }

    @Test
    fun theFreeReachTriesCountDownThenStrikesArePawOnly() {
        val service = serviceOverKeyboard()
        // With the cat off no strike is made, so no try is spent.
        CatPreferencesRepository.update { it.copy(enabled = false) }
        shadowOf(Looper.getMainLooper()).idle()
        repeat(3) { typeQ(service) }
        assertEquals(CatCompanionConfig.FREE_REACH_TRIAL, CatPreferencesRepository.configFlow.value.freeReachRemaining)
        CatPreferencesRepository.update { it.copy(enabled = true) }
        shadowOf(Looper.getMainLooper()).idle()
        val engine = controller(service).stage!!.engine
        // Exactly FREE_REACH_TRIAL keys spend every try, and the last of those strikes still used
        // a paw.
        repeat(CatCompanionConfig.FREE_REACH_TRIAL) { typeQ(service) }
        assertEquals(0, CatPreferencesRepository.configFlow.value.freeReachRemaining)
        assertNotEquals(ActivePaw.NONE, engine.activePaw)
        // Resetting calibration and replacing the whole config with defaults does not bring the
        // tries back.
        CatPreferencesRepository.resetCalibrationDefaults()
        CatPreferencesRepository.update { CatCompanionConfig() }
        assertEquals(0, CatPreferencesRepository.configFlow.value.freeReachRemaining)
        typeQ(service)
        // Once the tries have run out, activePaw stays NONE when a key is typed.
        assertEquals(ActivePaw.NONE, engine.activePaw)
        // FREE_REACH_TRIAL + 4 is the number of typeQ calls in this test: three, then
        // FREE_REACH_TRIAL, then one.
        assertEquals(CatCompanionConfig.FREE_REACH_TRIAL + 4, CatPreferencesRepository.keyDiagnosticFlow.value.strikeCount)
        assertFalse(CatPreferencesRepository.configFlow.value.isProUnlocked)
    }

    @Test
    fun aTapPokesTheCatAndADragMovesItForGood() {
        val service = serviceOverKeyboard()
        shadowOf(Looper.getMainLooper()).idle()
        // touchHandle is the view that takes touches for the cat; the stage does not, as the flag
        // check below shows.
        val handle = controller(service).touchHandle!!
        val engine = controller(service).stage!!.engine
        touch(handle, MotionEvent.ACTION_DOWN, 50f)
        touch(handle, MotionEvent.ACTION_UP, 50f)
        assertEquals(GrumpyMood.POKE_ANNOYED, engine.mood)

        val before = CatPreferencesRepository.configFlow.value.horizontalBias
        touch(handle, MotionEvent.ACTION_DOWN, 50f)
        // A 200-pixel move turns the touch into a drag while the finger is still down.
        touch(handle, MotionEvent.ACTION_MOVE, 250f)
        assertEquals(GrumpyMood.SCRUFF_DRAG, engine.mood)
        touch(handle, MotionEvent.ACTION_UP, 250f)
        val moved = CatPreferencesRepository.configFlow.value.horizontalBias
        // Releasing after the drag stores a larger horizontalBias, and re-reading the store below
        // returns exactly that value.
        assertTrue(moved > before)
        resetRepository()
        CatPreferencesRepository.init(service)
        assertEquals(moved, CatPreferencesRepository.configFlow.value.horizontalBias, 0f)

        val stage = controller(service).stage!!.layoutParams as WindowManager.LayoutParams
        // The stage window lets touches pass through, so only the handle can catch them.
        assertTrue(stage.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        val cat = handle.layoutParams as WindowManager.LayoutParams
        // The handle's window must not cover (5, 2190), a point at the bottom-left edge of the
        // keyboard, 9 pixels above SCREEN_BOTTOM.
        assertFalse(Rect(cat.x, cat.y, cat.x + cat.width, cat.y + cat.height).contains(5, 2190))
        CatPreferencesRepository.update { it.copy(touchLockPassThrough = true) }
        shadowOf(Looper.getMainLooper()).idle()
        // With touchLockPassThrough on, the controller drops the handle entirely.
        assertEquals(null, controller(service).touchHandle)
    }

    @Test
    fun theStageWaitsForTheDockToSettleAndKeysLandOnTheKeyRows() {
        val service = serviceOverKeyboard()
        val stageTop = { (controller(service).stage!!.layoutParams as WindowManager.LayoutParams).y }
        val settled = stageTop()
        shadowOf(service).setWindows(listOf(keyboard(1360)))
        windowsChanged(service)
        // A keyboard that moves up by 40 pixels does not move the stage right away.
        assertEquals(settled, stageTop())
        // The settled place is taken without another window event.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        // After 300 ms of idling, the stage top sits 40 pixels higher, matching the keyboard's
        // shift from 1400 to 1360.
        assertEquals(settled - 40, stageTop())

        typeQ(service)
        // 0.125 × 76 is 9.5, which truncates to 9, so the expected normYPercent is 24.
        assertEquals(15 + (0.125f * 76).toInt(), CatPreferencesRepository.keyDiagnosticFlow.value.normYPercent)
    }

    @Test
    fun theKeyboardIsTakenWithItsCandidateRowAndWithoutAKeyPopup() {
        val service = serviceOverKeyboard()
        // Both extra windows are input-method windows: a full-width row just above the keyboard
        // and a narrow popup that reaches higher, up to 1150.
        val row = window(Rect(0, 1300, 1080, 1400))
        val popup = window(Rect(100, 1150, 250, 1320))
        shadowOf(service).setWindows(listOf(popup, keyboard(1400), row))
        windowsChanged(service)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        windowsChanged(service)
        val stage = controller(service).stage!!
        // The height runs from the row's top at 1300 to 2199, giving 899 pixels: the row counts as
        // keyboard, and the popup above it does not.
        assertEquals((SCREEN_BOTTOM - 1300).toFloat(), stage.imeHeightPx)
    }

    @Test
    fun aBaiduNineKeyCompositionSetsTheLayoutAndMovesThePawsColumn() {
        val service = serviceOverKeyboard()
        shadowOf(service).setWindows(listOf(keyboard(1400, "com.baidu.input")))
        windowsChanged(service)
        // Three edits: m is typed, i is added, then the two letters are replaced by three others,
        // which the service takes as nine-key evidence for this keyboard package.
        typed(service, "", "m", 0, 0, 1)
        typed(service, "m", "mi", 1, 0, 1)
        typed(service, "mi", "nih", 0, 2, 3)
        assertEquals(KeyboardKeyLocator.EffectiveLayout.T9_9.label, CatPreferencesRepository.detectedLayoutFlow.value)
        assertEquals(28, CatPreferencesRepository.keyDiagnosticFlow.value.normXPercent)

        // The evidence belongs to Baidu's keyboard: on another one, keys land on the 26-key rows.
        shadowOf(service).setWindows(listOf(keyboard(1400, "com.google.android.inputmethod.latin")))
        windowsChanged(service)
        // Switching to another keyboard package brings back QWERTY_26, and p, at the right end of
        // the top row, lands at 95 percent.
        assertEquals(KeyboardKeyLocator.EffectiveLayout.QWERTY_26.label, CatPreferencesRepository.detectedLayoutFlow.value)
        typed(service, "", "p", 0, 0, 1)
        assertEquals(95, CatPreferencesRepository.keyDiagnosticFlow.value.normXPercent)
    }

    @Test
    fun aSogouCompositionCountsOnceAndDirectLettersStrike() {
        val service = serviceOverKeyboard()
        shadowOf(service).setWindows(listOf(keyboard(1400, "com.sohu.inputmethod.sogou")))
        windowsChanged(service)
        val keystrokes = { CatPreferencesRepository.configFlow.value.totalKeystrokes }
        val start = keystrokes()
        // English mode: letters reach the host with no composition before them.
        typed(service, "", "a", 0, 0, 1)
        typed(service, "a", "ab", 1, 0, 1)
        assertEquals(2, CatPreferencesRepository.keyDiagnosticFlow.value.strikeCount)
        // These three events carry the keyboard's own package: a composition built up letter by
        // letter and then cleared.
        typed(service, "", "n", 0, 0, 1, "com.sohu.inputmethod.sogou")
        typed(service, "n", "ni", 1, 0, 1, "com.sohu.inputmethod.sogou")
        typed(service, "ni", "", 0, 2, 0, "com.sohu.inputmethod.sogou")
        // The committed text then reaches the host twice, in two identical events.
        typed(service, "", "你", 0, 0, 1)
        typed(service, "", "你", 0, 0, 1)
        // Seven events in all add five to totalKeystrokes.
        assertEquals(start + 5, keystrokes())
    }

    /**
     * Builds a text-change event from the before text, the new text and the from, removed and
     * added counts; the event comes from the host package unless pkg is given.
     */
    private fun typed(service: CatCompanionAccessibilityService, before: String, after: String, from: Int, removed: Int, added: Int, pkg: String = "com.example.host") =
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED).apply {
            packageName = pkg; beforeText = before; text.add(after); fromIndex = from; removedCount = removed; addedCount = added
        })

    private fun touch(view: View, action: Int, x: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, 50f, 0))

    private fun typeQ(service: CatCompanionAccessibilityService) =
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED).apply {
            text.add("q"); fromIndex = 0; addedCount = 1
        })

    /** A connected service over a keyboard, on a fresh settings store. */
    private fun serviceOverKeyboard(): CatCompanionAccessibilityService {
        // resetRepository runs before connecting, so the service starts on an unread store.
        resetRepository()
        return connectedService().also {
            shadowOf(it).setWindows(listOf(keyboard(1400)))
            windowsChanged(it)
        }
    }

    /**
     * A full-width input-method window running from top down to SCREEN_BOTTOM. A pkg puts a root
     * node with that package into it, which is how a test names the keyboard's app.
     */
    private fun keyboard(top: Int, pkg: String? = null) = window(Rect(0, top, 1080, SCREEN_BOTTOM)).also { window ->
        pkg?.let { shadowOf(window).setRoot(AccessibilityNodeInfo.obtain().apply { packageName = it }) }
    }

    private fun window(bounds: Rect) = AccessibilityWindowInfo.obtain().also {
        // Every window made here is typed as an input method, the popup and the candidate row
        // included.
        shadowOf(it).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD)
        shadowOf(it).setBoundsInScreen(bounds)
    }

    private fun windowsChanged(service: CatCompanionAccessibilityService) =
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED))

    private fun connectedService(): CatCompanionAccessibilityService {
        val service = Robolectric.setupService(CatCompanionAccessibilityService::class.java)
        connect(service)
        return service
    }

    private fun connect(service: CatCompanionAccessibilityService) {
        services += service
        // onServiceConnected is protected in AccessibilityService, so the test reaches it by
        // reflection.
        CatCompanionAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
    }

    private fun controller(service: CatCompanionAccessibilityService) =
        CatCompanionAccessibilityService::class.java.getDeclaredField("controller")
            .apply { isAccessible = true }.get(service) as OverlayController

    private companion object {
        /** The bottom of the 1080 x 2199 screen that the class's qualifiers give. */
        const val SCREEN_BOTTOM = 2199
    }
}
