/*
 * Works out where the cat companion can be touched and turns drags into clamped placement values.
 * The hit box starts from the anchor point and reaches out by a number of units in each direction,
 * chosen by stage mode and appearance. It is then padded, held between a minimum size and the
 * screen size, and shifted to lie on screen. The drag helpers add the total delta to the value
 * captured when the drag began, so callers must keep that starting value.
 */
package io.renvirio.companion.core

import kotlin.math.roundToInt

object CatTouchBoundsPolicy {
    const val MIN_HORIZONTAL_BIAS = 0.04f
    const val MAX_HORIZONTAL_BIAS = 0.96f
    const val MIN_VERTICAL_OFFSET_DP = -480f
    const val MAX_VERTICAL_OFFSET_DP = 360f

    private const val RIM_SNAP_MIN_DP = -5f
    private const val RIM_SNAP_MAX_DP = -1f
    private const val RIM_SNAP_TARGET_DP = -3f

    data class TouchRect(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    ) {
        val width: Int get() = (right - left).coerceAtLeast(0)
        val height: Int get() = (bottom - top).coerceAtLeast(0)

        /**
         * Left and top edges count as inside, right and bottom do not.
         */
        fun contains(x: Int, y: Int): Boolean =
            x in left until right && y in top until bottom
    }

    /**
     * Touch turns on only when the stage is shown, the companion is enabled, pass-through is off
     * and the mode is not watermark.
     */
    fun shouldEnableTouchHandle(shouldShowStage: Boolean, config: CatCompanionConfig): Boolean =
        shouldShowStage && config.enabled && !config.touchLockPassThrough && config.stageMode != CatStageMode.WATERMARK_BACKDROP

    fun computeCatTouchRect(
        anchorScreenX: Float,
        anchorScreenY: Float,
        unitPx: Float,
        density: Float,
        screenW: Int,
        screenH: Int,
        config: CatCompanionConfig,
    ): TouchRect {
        // Screens smaller than 360x640 are treated as that size, so the box can reach past a very
        // small real screen.
        val safeScreenW = screenW.coerceAtLeast(360)
        val safeScreenH = screenH.coerceAtLeast(640)
        val unit = unitPx.coerceAtLeast(density * 0.55f)
        val pad = 4f * density
        val appearance = config.activeAppearance()
        val hasCup = appearance.accessory == CatAccessory.ICED_COFFEE
        val hasHeadTop = appearance.accessory == CatAccessory.CROWN ||
            appearance.accessory == CatAccessory.BEANIE
        val hasMaineTufts = appearance.earStyle == CatEarStyle.MAINE_TUFTS

        // Extents around the anchor, in units: up, down, left and right.
        val earUp = if (hasHeadTop) 54f else 48f
        val earDown = when (config.stageMode) {
            CatStageMode.BONGO_DESK -> 30f
            else -> 16f
        }
        val halfSpanLeft = when (config.stageMode) {
            CatStageMode.BONGO_DESK -> 62f
            else -> if (hasCup) 50f else 34f
        }
        val halfSpanRight = when (config.stageMode) {
            CatStageMode.BONGO_DESK -> 62f
            else -> if (hasMaineTufts) 51f else 48f
        }

        // With anchor (500, 800), unit 2, density 2, no cup and not bongo: left = 500 - 68 - 8 =
        // 424 and right = 500 + 96 + 8 = 604.
        val left = (anchorScreenX - halfSpanLeft * unit - pad).roundToInt()
        val top = (anchorScreenY - earUp * unit - pad).roundToInt()
        val right = (anchorScreenX + halfSpanRight * unit + pad).roundToInt()
        val bottom = (anchorScreenY + earDown * unit + pad).roundToInt()

        val minSize = (48f * density).roundToInt().coerceAtLeast(48)
        // Size is fixed first, then the position is clamped so that left plus width stays within
        // safeScreenW; a left of -20 becomes 0 and the width stays the same.
        val boxW = (right - left).coerceIn(minSize, safeScreenW)
        val boxH = (bottom - top).coerceIn(minSize, safeScreenH)
        val clampedLeft = left.coerceIn(0, (safeScreenW - boxW).coerceAtLeast(0))
        val clampedTop = top.coerceIn(0, (safeScreenH - boxH).coerceAtLeast(0))

        return TouchRect(
            left = clampedLeft,
            top = clampedTop,
            right = clampedLeft + boxW,
            bottom = clampedTop + boxH,
        )
    }

    /**
     * Pixels become a fraction of the width: start 0.5, dx 108 and width 1080 give 0.6.
     */
    fun computeNextBias(startBias: Float, totalDxPx: Float, screenW: Float): Float =
        (startBias + totalDxPx / screenW.coerceAtLeast(360f)).coerceIn(MIN_HORIZONTAL_BIAS, MAX_HORIZONTAL_BIAS)

    fun computeNextVerticalOffsetDp(startOffsetDp: Float, totalDyPx: Float, density: Float): Float =
        (startOffsetDp + totalDyPx / density.coerceAtLeast(1f)).coerceIn(MIN_VERTICAL_OFFSET_DP, MAX_VERTICAL_OFFSET_DP)

    // Offsets just above the rim snap to a fixed resting offset.
    fun applyGentleRimSnap(offsetDp: Float): Float =
        if (offsetDp in RIM_SNAP_MIN_DP..RIM_SNAP_MAX_DP) RIM_SNAP_TARGET_DP else offsetDp
}
