/*
 * Immutable position and creation time of one slap mark.
 */
package io.renvirio.companion.core

data class GiantSlapMark(val x: Float, val y: Float, val bornMs: Long)
