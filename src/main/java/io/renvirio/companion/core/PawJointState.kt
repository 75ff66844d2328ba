/*
 * Mutable current and target coordinates plus a millisecond deadline, all starting at zero.
 */
package io.renvirio.companion.core

data class PawJointState(
    var x: Float = 0f,
    var y: Float = 0f,
    var targetX: Float = 0f,
    var targetY: Float = 0f,
    var downUntilMs: Long = 0L,
    var initialized: Boolean = false,
)
