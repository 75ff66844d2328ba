package io.renvirio.companion.core

import android.content.Context

/**
 * Facade used by the IME controller and settings preview.
 *
 * It holds no audio state of its own and forwards every call to the
 * process-wide [KeySoundRuntime] with the application context.
 */
class KeySoundEngine(context: Context) {
    private val appContext = context.applicationContext

    fun ensurePreloaded() = KeySoundRuntime.ensureInitialized(appContext)

    fun prewarmIncomingIme(config: CatCompanionConfig) =
        KeySoundRuntime.prewarmIncomingIme(appContext, config)

    fun notifyKeyboardState(
        config: CatCompanionConfig,
        imeVisible: Boolean,
        isPasswordMode: Boolean,
    ) = KeySoundRuntime.notifyKeyboardState(appContext, config, imeVisible, isPasswordMode)

    fun notifySettingsPreviewActive(active: Boolean, keySoundEnabled: Boolean) =
        KeySoundRuntime.notifySettingsPreviewActive(appContext, active, keySoundEnabled)

    fun playTyping(
        config: CatCompanionConfig,
        isPasswordMode: Boolean,
    ): KeySoundPolicy.SkipReason = KeySoundRuntime.playTyping(appContext, config, isPasswordMode)

    fun playPreview(
        profile: KeySoundProfile,
        volumePercent: Int,
    ): KeySoundPolicy.SkipReason = KeySoundRuntime.playPreview(appContext, profile, volumePercent)

    fun release() {
        // Only deactivates the settings preview; the shared runtime is not torn down.
        KeySoundRuntime.notifySettingsPreviewActive(appContext, false, false)
    }
}
