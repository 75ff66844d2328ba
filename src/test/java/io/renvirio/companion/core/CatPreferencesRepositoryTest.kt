/*
 * Checks that settings written through CatPreferencesRepository survive a simulated restart. The
 * file also defines resetRepository, which other tests use to start from an unread store.
 */
package io.renvirio.companion.core

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatPreferencesRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun savedSettingsComeBackOnTheNextStart() {
        resetRepository()
        CatPreferencesRepository.init(context)
        // A fresh store starts at the default volume.
        assertEquals(KeySoundPolicy.DEFAULT_VOLUME_PERCENT, CatPreferencesRepository.configFlow.value.keySoundVolumePercent)
        // All five fields are set, so the equality check below covers each of them.
        val studio = CustomCatProfile(furVariant = "銀三", eyeVariant = "茶", obiColor = 0xFF8FB8D9.toInt(), scarf = "桃", hat = "帽子")
        CatPreferencesRepository.update {
            it.copy(keySoundEnabled = true, keySoundVolumePercent = 35, keySoundProfile = KeySoundProfile.values().last(), customCatProfile = studio)
        }
        // Dropping prefs and calling init again makes the values below come back from storage
        // rather than from the in-memory flow.
        resetRepository()
        CatPreferencesRepository.init(context)
        val loaded = CatPreferencesRepository.configFlow.value
        assertTrue(loaded.keySoundEnabled)
        assertEquals(35, loaded.keySoundVolumePercent)
        assertEquals(KeySoundProfile.values().last(), loaded.keySoundProfile)
        assertEquals(studio, loaded.customCatProfile)
    }
}

/** The repository is a process-wide object; a new start is a repository that hasn't read its store yet. */
fun resetRepository() {
    // Reflection is needed because prefs is private; only that field is cleared, and the object
    // itself stays.
    val field = CatPreferencesRepository::class.java.getDeclaredField("prefs")
    field.isAccessible = true
    field.set(CatPreferencesRepository, null)
}
