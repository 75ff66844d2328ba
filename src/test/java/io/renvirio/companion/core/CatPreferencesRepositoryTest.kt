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
        CatPreferencesRepository.update {
            it.copy(keySoundEnabled = true, keySoundVolumePercent = 35, keySoundProfile = KeySoundProfile.values().last())
        }
        resetRepository()
        CatPreferencesRepository.init(context)
        val loaded = CatPreferencesRepository.configFlow.value
        assertTrue(loaded.keySoundEnabled)
        assertEquals(35, loaded.keySoundVolumePercent)
        assertEquals(KeySoundProfile.values().last(), loaded.keySoundProfile)
    }
}

/** The repository is a process-wide object; a new start is a repository that hasn't read its store yet. */
fun resetRepository() {
    val field = CatPreferencesRepository::class.java.getDeclaredField("prefs")
    field.isAccessible = true
    field.set(CatPreferencesRepository, null)
}
