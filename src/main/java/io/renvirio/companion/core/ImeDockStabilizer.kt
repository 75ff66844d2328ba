/*
 * Debounces dock geometry reports. The first report is adopted at once. A report that differs
 * becomes a proposal, and it replaces the stable value only when it is seen again, still matching,
 * at least quietMs after it was proposed. Observing the stable shape drops any pending proposal,
 * and reset returns to the initial state so the next report is adopted directly.
 */
package io.renvirio.companion.core

import kotlin.math.abs

/** 壳位置要求 top/height 都在容差内才算相同；键盘底排要求四条边都在容差内。 */
class ImeDockStabilizer(private val quietMs: Long = 230L) {
    data class Geometry(val top: Int, val height: Int) {
        fun withBodyTop(bodyTop: Int?): Geometry = when {
            bodyTop == null -> this
            // A body top outside [top, top+height) is ignored and keeps the bottom edge; for
            // example top 100, height 50 and bodyTop 120 give Geometry(120, 30).
            bodyTop !in top until (top + height) -> this
            else -> Geometry(bodyTop, top + height - bodyTop)
        }
    }

    data class KeyBed(val left: Int, val top: Int, val right: Int, val bottom: Int)

    private var stable: Geometry? = null
    private var stableKeyBed: KeyBed? = null
    private var proposed: Geometry? = null
    /**
     * Non-null exactly while a proposal is pending; the requireNotNull in observe relies on this.
     */
    var readyAtMs: Long? = null
        private set

    fun observe(
        actual: Geometry,
        nowMs: Long,
        tolerancePx: Int,
        keyBed: KeyBed? = null,
    ): Geometry {
        val current = stable
        if (current == null) {
            stable = actual; stableKeyBed = keyBed
            return actual
        }
        if (actual.matches(current, tolerancePx)) {
            // A null keyBed keeps the previous bed.
            if (keyBed != null) stableKeyBed = keyBed
            discardProposal(); return current
        }
        val stableBed = stableKeyBed
        if (actual.top < current.top &&
            abs(actual.top + actual.height - current.top - current.height) <= tolerancePx &&
            keyBed != null && stableBed != null && stableBed.matches(keyBed, tolerancePx)
        ) {
            // 键盘底排与底边都未变、仅上沿上移时，保持当前稳定值，不当作新的抖动候选。
            discardProposal(); return current
        }
        val candidate = proposed
        if (candidate != null && actual.matches(candidate, tolerancePx)) {
            // With quietMs 230, a proposal made at 1000 is adopted by a matching report at 1230 or
            // later; earlier matching reports still return the stable value.
            if (nowMs >= requireNotNull(readyAtMs)) {
                stable = actual; stableKeyBed = keyBed; discardProposal()
                return actual
            }
            return current
        }
        // A new shape replaces the old proposal and restarts the wait, so geometry that keeps
        // jittering is never adopted.
        proposed = actual; readyAtMs = nowMs + quietMs
        return current
    }

    fun reset() { stable = null; stableKeyBed = null; discardProposal() }

    private fun discardProposal() { proposed = null; readyAtMs = null }

    private fun Geometry.matches(other: Geometry, tolerancePx: Int): Boolean =
        abs(top - other.top) <= tolerancePx &&
            abs(height - other.height) <= tolerancePx

    private fun KeyBed.matches(other: KeyBed, tolerancePx: Int): Boolean =
        abs(left - other.left) <= tolerancePx &&
            abs(top - other.top) <= tolerancePx &&
            abs(right - other.right) <= tolerancePx &&
            abs(bottom - other.bottom) <= tolerancePx
}
