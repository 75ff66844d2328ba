/*
 * Lists the selectable key-sound styles, each pairing a title string resource, a description
 * string resource and the raw audio resource that gets decoded.
 */
package io.renvirio.companion.core

import io.renvirio.companion.R

enum class KeySoundProfile(val title: Int, val desc: Int, val rawResId: Int) {
    MAHJONG_THOCK(R.string.sound_profile_mahjong, R.string.sound_profile_mahjong_desc, R.raw.sfx_key_mahjong),
    CRISP_SWITCH(R.string.sound_profile_crisp, R.string.sound_profile_crisp_desc, R.raw.sfx_key_crisp),
    SOFT_PAWPAD(R.string.sound_profile_pawpad, R.string.sound_profile_pawpad_desc, R.raw.sfx_key_pawpad)
}
