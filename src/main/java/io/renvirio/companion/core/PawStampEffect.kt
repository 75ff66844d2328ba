/*
 * Immutable point with creation time in milliseconds; light and badge-free by default.
 */
package io.renvirio.companion.core

data class PawStampEffect(
    val x: Float,
    val y: Float,
    val bornMs: Long,
    val isHeavy: Boolean = false,
    val keyBadge: String = "",
)
