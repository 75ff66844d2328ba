/*
 * Holds one moving text glyph's position, velocity, birth time and lifespan.
 */
package io.renvirio.companion.core

data class FloatingGlyph(
    val text: String,
    var x: Float,
    var y: Float,
    val vx: Float,
    val vy: Float,
    val bornMs: Long,
    val lifeMs: Long = 1100,
    val colorArgb: Int = -10193781,
)
