/*
 * Plain JUnit checks, with no Robolectric runner, of three sets of rules: where KeyboardKeyLocator
 * places keys, when KeySoundPolicy lets a key sound play, and how a custom cat profile is stored
 * and chosen.
 */
package io.renvirio.companion.core

import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    @Test
    fun keysAreFoundOnTheLayoutTheCatAimsAt() {
        // Lower and upper case both resolve, and q sits left of and above M on the 26-key layout.
        val q = KeyboardKeyLocator.locate('q', KeyboardKeyLocator.EffectiveLayout.QWERTY_26)!!
        val m = KeyboardKeyLocator.locate('M', KeyboardKeyLocator.EffectiveLayout.QWERTY_26)!!
        assertTrue(q.normX < m.normX && q.normY < m.normY)
        // On T9_9 a space maps to a key whose badge is the string shown, and z's normX is 0.735.
        assertEquals("空格", KeyboardKeyLocator.locate(' ', KeyboardKeyLocator.EffectiveLayout.T9_9)!!.badge)
        assertEquals(0.735f, KeyboardKeyLocator.locate('z', KeyboardKeyLocator.EffectiveLayout.T9_9)!!.normX)
        assertNull(KeyboardKeyLocator.locate('1', KeyboardKeyLocator.EffectiveLayout.QWERTY_26))
        // AUTO defers to the detected layout; an explicit mode wins over it.
        assertEquals(
            KeyboardKeyLocator.EffectiveLayout.T9_9,
            KeyboardKeyLocator.effectiveLayout(KeyboardLayoutMode.AUTO, KeyboardKeyLocator.EffectiveLayout.T9_9),
        )
        assertEquals(
            KeyboardKeyLocator.EffectiveLayout.QWERTY_26,
            KeyboardKeyLocator.effectiveLayout(KeyboardLayoutMode.QWERTY_26, KeyboardKeyLocator.EffectiveLayout.T9_9),
        )
    }

    @Test
    fun keySoundsPlayOnlyWhenEnabledOutsidePasswordsAndNotTooFast() {
        val on = CatCompanionConfig(keySoundEnabled = true, keySoundVolumePercent = 50)
        val normal = AudioManager.RINGER_MODE_NORMAL
        // Case by case, only the first plays. The others fail on the default config, a password
        // field, a gap of 5 between the two times instead of 1000, and the silent ringer.
        assertTrue(KeySoundPolicy.evaluateTypingPlay(on, false, normal, 2000L, 1000L, 0.5f).shouldPlay)
        assertFalse(KeySoundPolicy.evaluateTypingPlay(CatCompanionConfig(), false, normal, 2000L, 0L, 0.5f).shouldPlay)
        assertFalse(KeySoundPolicy.evaluateTypingPlay(on, true, normal, 2000L, 0L, 0.5f).shouldPlay)
        assertFalse(KeySoundPolicy.evaluateTypingPlay(on, false, normal, 1005L, 1000L, 0.5f).shouldPlay)
        assertFalse(KeySoundPolicy.evaluateTypingPlay(on, false, AudioManager.RINGER_MODE_SILENT, 2000L, 0L, 0.5f).shouldPlay)
    }

    @Test
    fun theCustomCatIsWornOnlyWhenChosenAndSurvivesJson() {
        val custom = CustomCatProfile(customName = "  ", pattern = CatPattern.values().last())
        // A blank name and the last pattern survive toJson and fromJson unchanged.
        assertEquals(custom, CustomCatProfile.fromJson(custom.toJson()))
        val chosen = CatCompanionConfig(useCustomCat = true, customCatProfile = custom).activeAppearance()
        // The blank name gives way to the fixed default display name.
        assertEquals("我的小猫", chosen.displayName)
        assertEquals(custom.pattern, chosen.pattern)
        // Without useCustomCat, the appearance stays BLACK_WORKER's even though a custom profile
        // is set.
        assertEquals(GrumpyBreed.BLACK_WORKER.toAppearance().displayName, CatCompanionConfig(customCatProfile = custom).activeAppearance().displayName)
        // Bad JSON and null fall back to the same profile.
        assertEquals(CustomCatProfile.fromJson("not json"), CustomCatProfile.fromJson(null))
    }
}
