/*
 * Decides whether an input method commit may pass: at most one commit is allowed per composition,
 * either while composing or from 0 to 500 ms after it ended. Only starting a new composition or
 * calling reset re-enables it.
 */
package io.renvirio.companion.core

/** Lets a single commit through while composing or within 500 ms after composition ended. */
class SogouCompositionGuard {
    private var composing = false
    private var consumed = false
    private var compositionEndedAt = -10_000L

    fun observe(composingNow: Boolean, nowMs: Long) {
        if (composing == composingNow) return
        composing = composingNow
        if (composingNow) consumed = false else compositionEndedAt = nowMs
    }

    fun consumeCommit(nowMs: Long): Boolean {
        if (consumed) return false
        // A negative elapsed time also fails, and the initial timestamp keeps early timestamps
        // outside the window.
        if (!isCompositionCommitWindow(nowMs)) return false
        consumed = true
        return true
    }

    /** Whether a commit now belongs to a composition: one is going on, or ended 0 to 500 ms ago. */
    fun isCompositionCommitWindow(nowMs: Long): Boolean = composing || nowMs - compositionEndedAt in 0..500

    fun reset() {
        composing = false
        consumed = false
        compositionEndedAt = -10_000L
    }
}
