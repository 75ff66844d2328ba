package io.renvirio.companion.core

/**
 * packagePrefix is matched case-insensitively anywhere in the id, not only at its start.
 */
data class KnownImeProfile(
    val packagePrefix: String,
    val displayName: String,
    val defaultTopTrimDp: Float = 0f,
    val calibratedTopToolbarRatio: Float? = null,
    /** String resource for the localized name, where one exists. */
    val displayNameRes: Int? = null
)
