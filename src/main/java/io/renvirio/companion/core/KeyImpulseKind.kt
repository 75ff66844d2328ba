/*
 * Enumerates six kinds of key impulse, from normal keys to voice bursts.
 */
package io.renvirio.companion.core

enum class KeyImpulseKind {
    NORMAL_KEY,
    SPACE_COMMIT,
    BACKSPACE_DELETE,
    ENTER_SEND,
    CURSOR_SLIDE,
    VOICE_BURST
}
