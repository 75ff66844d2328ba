package io.renvirio.companion.ui

import io.renvirio.companion.core.CatCompanionConfig
import io.renvirio.companion.core.CatPreferencesRepository
import io.renvirio.companion.core.CatPropStyle
import io.renvirio.companion.core.FieldDiagRecorder
import io.renvirio.companion.core.KeySoundProfile
import io.renvirio.companion.core.resetRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsControlsTest {
    @Test
    fun eachControlChangesItsSettingWithinRangeAndItComesBack() {
        resetRepository()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val switches = mapOf<String, (CatCompanionConfig) -> Boolean>(
            "switch_enabled" to { it.enabled }, "switch_privacy_eye_cover" to { it.privacyEyeCover },
            "switch_touch_lock" to { it.touchLockPassThrough }, "switch_landscape_compact" to { it.landscapeCompact },
            "switch_short_paw" to { it.shortPawMode }, "switch_speech_bubble" to { it.showSpeechBubble },
            "switch_paw_stamps" to { it.showPawStamps },
            "switch_key_sound" to { it.keySoundEnabled },
        )
        val sliders = mapOf<String, Pair<(CatCompanionConfig) -> Int, Int>>(
            "slider_scale" to ({ c: CatCompanionConfig -> c.scalePercent } to 140),
            "slider_arm_reach" to ({ c: CatCompanionConfig -> c.armReachPercent } to 130),
            "slider_top_toolbar" to ({ c: CatCompanionConfig -> c.topToolbarRatioPercent } to 28),
            "slider_bottom_inset" to ({ c: CatCompanionConfig -> c.bottomInsetRatioPercent } to 20),
            "slider_backdrop_alpha" to ({ c: CatCompanionConfig -> c.backdropAlphaPercent } to 55),
            "slider_timed_expression" to ({ c: CatCompanionConfig -> c.timedExpressionSec } to 60),
            "slider_key_sound_volume" to ({ c: CatCompanionConfig -> c.keySoundVolumePercent } to 100),
        )
        val before = CatPreferencesRepository.configFlow.value
        for (tab in listOf("nav_tab_home", "nav_tab_workshop", "nav_tab_calibrate")) {
            Screen.click(activity, tab)
            val shown = Screen.text(activity)
            switches.filterKeys { shown.contains(it) }.forEach { (tag, _) -> Screen.click(activity, tag) }
            // Past the end of its range, each slider is held to it.
            sliders.filterKeys { shown.contains(it) }.forEach { (tag, _) -> Screen.slide(activity, tag, 500f) }
        }
        Screen.click(activity, "nav_tab_workshop")
        Screen.click(activity, "diy_chip_续命冰美式")
        assertTrue(Screen.text(activity).contains("🔒"))
        // A tap on a profile previews it: the recorder counts the sound sent to the mixer.
        FieldDiagRecorder.startRecording()
        Screen.click(activity, "diy_chip_${activity.getString(KeySoundProfile.CRISP_SWITCH.title)}")
        val report = FieldDiagRecorder.stopAndBuildReport("1.2.0", false, false, CatPreferencesRepository.configFlow.value)
        assertTrue(report, report.contains("sound:1"))

        resetRepository()
        CatPreferencesRepository.init(activity)
        val after = CatPreferencesRepository.configFlow.value
        switches.forEach { (tag, read) -> assertEquals(tag, !read(before), read(after)) }
        sliders.forEach { (tag, spec) -> assertEquals(tag, spec.second, spec.first(after)) }
        assertEquals(CatPropStyle.AUTO, after.propStyle)
        assertEquals(KeySoundProfile.CRISP_SWITCH, after.keySoundProfile)
    }
}
