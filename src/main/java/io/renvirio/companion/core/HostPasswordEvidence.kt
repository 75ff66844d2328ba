/*
 * Pure boolean rules for deciding whether host text input counts as a password field, and when
 * protection may be released.
 */
package io.renvirio.companion.core

object HostPasswordEvidence {
    fun isPassword(explicit: Boolean, focused: Boolean, text: String?): Boolean =
        explicit || (focused && looksMasked(text))

    /**
     * Null, empty text, or any character other than •, ● or * gives false; for example '••a' is
     * false.
     */
    fun looksMasked(text: String?): Boolean =
        !text.isNullOrEmpty() && text.all { it == '•' || it == '●' || it == '*' }

    fun canReleaseProtection(editable: Boolean, focused: Boolean): Boolean =
        editable && focused

    fun shouldIgnoreUnfocusedPasswordTextChange(
        sourcePresent: Boolean,
        sourceFocused: Boolean,
        activeFocusedEditableNonPassword: Boolean,
    ): Boolean = sourcePresent && !sourceFocused && activeFocusedEditableNonPassword
}
