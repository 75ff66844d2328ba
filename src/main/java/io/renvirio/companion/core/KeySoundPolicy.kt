/*
 * Decides whether a key-press sound plays, and with what volume, rate and sample variant. The
 * decision uses the app config, the password-field state, the ringer mode and a caller-supplied
 * random number in 0..1. evaluateTypingPlay runs its checks in a fixed order, and the first one
 * that fails sets the skip reason. evaluatePreviewPlay checks only the ringer.
 */
package io.renvirio.companion.core

import android.media.AudioManager

object KeySoundPolicy {
    const val DEFAULT_VOLUME_PERCENT = 70
    const val MIN_TYPING_INTERVAL_MS = 14L
    const val PITCH_MIN = 0.96f
    const val PITCH_MAX = 1.04f

    enum class SkipReason {
        NONE,
        DISABLED,
        PASSWORD_PROTECTED,
        RINGER_NOT_NORMAL,
        THROTTLED
    }

    data class PlaybackDecision(
        val shouldPlay: Boolean,
        val volume: Float = 0f,
        val rate: Float = 1f,
        val variantIndex: Int = 1,
        val skipReason: SkipReason = SkipReason.NONE
    )

    fun normalizeVolume(volumePercent: Int): Float {
        /**
         * The percent is clamped to 20..100 before scaling, so 10 gives 0.2 and 70 gives 0.7.
         */
        return volumePercent.coerceIn(20, 100) / 100f
    }

    fun computeJitteredRate(unitRandom: Float): Float {
        val span = PITCH_MAX - PITCH_MIN
        // For example, unitRandom 0.5 gives 0.96 + 0.08 * 0.5 = 1.0.
        return PITCH_MIN + span * unitRandom.coerceIn(0f, 1f)
    }

    fun isRingerAudible(ringerMode: Int): Boolean {
        return ringerMode == AudioManager.RINGER_MODE_NORMAL
    }

    fun pickVariantIndex(unitRandom: Float): Int {
        return when {
            unitRandom < 0.33f -> 0
            unitRandom < 0.67f -> 1
            else -> 2
        }
    }

    fun evaluateTypingPlay(
        config: CatCompanionConfig,
        isPasswordMode: Boolean,
        ringerMode: Int,
        nowMs: Long,
        lastPlayedMs: Long,
        unitRandom: Float
    ): PlaybackDecision {
        if (!config.enabled || !config.keySoundEnabled) {
            return PlaybackDecision(false, skipReason = SkipReason.DISABLED)
        }
        if (isPasswordMode) {
            return PlaybackDecision(false, skipReason = SkipReason.PASSWORD_PROTECTED)
        }
        if (!isRingerAudible(ringerMode)) {
            return PlaybackDecision(false, skipReason = SkipReason.RINGER_NOT_NORMAL)
        }
        // A lastPlayedMs of 0 means nothing has played yet. A gap of 0..13 ms is throttled: 1000
        // then 1010 is skipped, while 1014 plays. A negative gap also plays.
        if (lastPlayedMs > 0L && nowMs - lastPlayedMs in 0 until MIN_TYPING_INTERVAL_MS) {
            return PlaybackDecision(false, skipReason = SkipReason.THROTTLED)
        }

        return PlaybackDecision(
            shouldPlay = true,
            volume = normalizeVolume(config.keySoundVolumePercent),
            rate = computeJitteredRate(unitRandom),
            variantIndex = pickVariantIndex(unitRandom)
        )
    }

    fun evaluatePreviewPlay(volumePercent: Int, ringerMode: Int): PlaybackDecision {
        if (!isRingerAudible(ringerMode)) {
            return PlaybackDecision(false, skipReason = SkipReason.RINGER_NOT_NORMAL)
        }
        // Preview skips the enabled, password and throttle checks and always uses rate 1 and
        // variant 1.
        return PlaybackDecision(
            shouldPlay = true,
            volume = normalizeVolume(volumePercent),
            rate = 1f,
            variantIndex = 1
        )
    }
}
