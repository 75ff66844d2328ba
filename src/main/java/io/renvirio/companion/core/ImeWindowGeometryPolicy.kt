/*
 * Works out which window rectangles stand for the on-screen keyboard and what panel rectangle to
 * report, then decides whether to refresh geometry, wait out a brief loss, or hide.
 * selectPrimaryImeWindow filters raw window bounds into full-width primary candidates and short
 * action rows, picks one primary and grows it upwards with the rows stacked on it.
 * selectEmbeddedImePanelFromFullScreenWindow runs the same selection over the sub nodes of an
 * oversized window, then falls back to their bounding box. evaluateHostSessionImeFallback builds a
 * synthetic rectangle from the focused input field, and evaluateVisibleImeTransition turns any
 * SelectedImeWindow plus the system inset state into a VisibleImeDecision. The functions keep no
 * state and share the height limits from minVisibleImeHeightPx and maxPlausibleImeHeightPx.
 */
package io.renvirio.companion.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pure IME window selection and panel geometry helpers.
 */
object ImeWindowGeometryPolicy {

    const val TRANSIENT_WINDOW_LOSS_GRACE_MS = 85L

    const val RECENT_TYPING_GUARD_MS = 950L

    /**
     * Screen-pixel rectangle as reported, possibly extending past the screen; clipping is done by
     * the functions that read it.
     */
    data class RawWindowBounds(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int
    ) {
        /**
         * Inverted rectangles read as size 0, e.g. left 100 and right 40 give width 0, so the
         * width <= 0 and height <= 0 checks in the selectors drop them.
         */
        val width: Int get() = (right - left).coerceAtLeast(0)
        val height: Int get() = (bottom - top).coerceAtLeast(0)
    }

    /**
     * Result of a selection; the defaults describe "nothing found". left, right and the vis fields
     * are clipped to the screen, while rawBottom keeps the unclipped bottom used to detect
     * off-screen translation.
     */
    data class SelectedImeWindow(
        val found: Boolean = false,
        val hasRawImeWindow: Boolean = false,
        val hasTranslatingWindow: Boolean = false,
        val hasOversizedFullWidthImeWindow: Boolean = false,
        // True when produced by the host-session input-rect fallback instead of a
        // real IME accessibility window.
        val isHostSessionFallback: Boolean = false,
        val primaryIndex: Int = -1,
        val left: Int = 0,
        val right: Int = 0,
        val visTop: Int = 0,
        val visBottom: Int = 0,
        val visHeight: Int = 0,
        val rawBottom: Int = 0,
        val isTranslatingOffBottom: Boolean = false
    ) {
        /**
         * Portrait example with density 2, screenH 2000 and no nav inset: both clearances are 136,
         * the cap is 224, so the window counts as lifted when visBottom < 1864. With a nav inset
         * of 120 the clearance becomes 120 + 56 = 176 and the limit is 1824.
         */
        fun isLiftedOffBottom(
            screenH: Int,
            density: Float,
            navBarBottomInsetPx: Int = 0,
            screenW: Int = 0,
            settledRawBottomPx: Int = -1,
            allowRaisedBottomForIme: Boolean = false
        ): Boolean {
            if (allowRaisedBottomForIme) {
                // A bottom in the lower 38% of the screen whose raw bottom is within 18dp of the
                // settled raw bottom is treated as resting, e.g. density 2, screenH 2000 and
                // settled 2040 accept raw bottoms 2004..2076 when visBottom >= 1240.
                val hasInstantRaisedRaw = settledRawBottomPx > 0 &&
                    (visBottom >= (screenH * 0.62f).toInt()) &&
                    abs(rawBottom - settledRawBottomPx) <= (18f * density).roundToInt()
                if (hasInstantRaisedRaw) return false
                // For a full-width raised keyboard the clearance grows to the larger of 200dp and
                // 24% of the screen, e.g. max(400, 480) = 480, so only visBottom < 1520 counts as
                // lifted; narrower windows fall through to the normal rule below.
                val navClearance = max((200f * density).roundToInt(), (screenH * 0.24f).toInt())
                val isFullWidth = screenW > 0 && (right - left) >= (screenW * 0.86f).toInt()
                if (isFullWidth) {
                    return visBottom < (screenH - navClearance)
                }
            }
            val defaultNavClearance = (68f * density).roundToInt()
            val imeSpecificClearance = if (navBarBottomInsetPx > 0) {
                navBarBottomInsetPx + (28f * density).roundToInt()
            } else {
                defaultNavClearance
            }
            // The nav-bar based clearance never drops below 68dp and never exceeds 112dp.
            val requiredClearance = max(defaultNavClearance, imeSpecificClearance)
                .coerceAtMost((112f * density).roundToInt())
            return visBottom < (screenH - requiredClearance)
        }
    }

    /**
     * active means window holds a usable synthetic keyboard rect; shouldMarkDismissed asks the
     * caller to remember the dismissal; otherwise window is empty and only its
     * hasTranslatingWindow flag carries meaning.
     */
    data class HostSessionFallbackResult(
        val active: Boolean,
        val shouldMarkDismissed: Boolean,
        val window: SelectedImeWindow
    )

    /**
     * True when [bounds] has the size of a key popup bubble and its center lies
     * inside the IME rect, or slightly above its top edge.
     */
    fun isKeyPopupBubbleWindow(
        bounds: RawWindowBounds,
        imeLeft: Int,
        imeTop: Int,
        imeRight: Int,
        imeBottom: Int,
        density: Float
    ): Boolean {
        /**
         * The floor of 1 only guards the proportional limits; for an inverted IME rect the
         * density-based limits below take over.
         */
        val imeWidth = (imeRight - imeLeft).coerceAtLeast(1)
        val imeHeight = (imeBottom - imeTop).coerceAtLeast(1)
        val minBubbleSize = (24f * density).roundToInt()
        /**
         * Each limit is the larger of a fixed dp size and a share of the IME, e.g. density 3 and
         * IME width 1080 give max(450, 367) = 450.
         */
        val maxBubbleWidth = max((150f * density).roundToInt(), (imeWidth * 0.34f).roundToInt())
        val maxBubbleHeight = max((190f * density).roundToInt(), (imeHeight * 0.48f).roundToInt())
        val centerX = (bounds.left + bounds.right) / 2
        val centerY = (bounds.top + bounds.bottom) / 2
        /**
         * Lets a bubble centered up to 110dp above the IME top still match, since key previews
         * float above the pressed key.
         */
        val aboveImeAllowance = (density * 110f).roundToInt()
        return bounds.width in minBubbleSize..maxBubbleWidth &&
            bounds.height in minBubbleSize..maxBubbleHeight &&
            centerX in imeLeft..imeRight &&
            centerY in (imeTop - aboveImeAllowance)..imeBottom
    }

    /**
     * Landscape uses a fixed 110dp; portrait takes the larger of 136dp and 14.5% of the height,
     * e.g. screenH 2400 at density 2.75 gives max(374, 348) = 374.
     */
    fun minVisibleImeHeightPx(screenH: Int, density: Float, isLandscape: Boolean): Int {
        if (isLandscape) return (110f * density).toInt()

        val minKeyboardHeightDp = 136f
        val relativeFloor = (screenH * 0.145f).toInt()
        return maxOf((minKeyboardHeightDp * density).toInt(), relativeFloor)
    }

    /**
     * Unlike the selectors, this check does not clamp screenW or screenH to minimum sizes, and it
     * needs only 68% of the width and a clipped height of 1..maxPlausibleImeHeightPx.
     */
    fun isFullWidthImeWindow(
        bounds: RawWindowBounds,
        screenW: Int,
        screenH: Int,
        isLandscape: Boolean
    ): Boolean {
        val maxPlausible = maxPlausibleImeHeightPx(screenH, isLandscape)
        val visTop = bounds.top.coerceIn(0, screenH)
        val visBottom = bounds.bottom.coerceIn(0, screenH)
        val visibleHeight = visBottom - visTop
        return bounds.width >= (screenW * 0.68f).toInt() &&
            visibleHeight in 1..maxPlausible
    }

    /**
     * Choose the primary full-width overlay that should be treated as IME.
     *
     * `settledRawBottomPx` is the raw bottom where the keyboard last settled.
     * A window whose raw bottom lies more than 8dp below it counts as
     * translating. Values outside `(screenH, screenH + 36dp]`, including the
     * default `-1`, fall back to `screenH`.
     */
    fun selectPrimaryImeWindow(
        rawWindows: List<RawWindowBounds>,
        screenW: Int,
        screenH: Int,
        density: Float,
        isLandscape: Boolean,
        settledRawBottomPx: Int = -1
    ): SelectedImeWindow {
        // Clamping keeps a zero or tiny reported size from collapsing every threshold derived from
        // it.
        val safeScreenW = screenW.coerceAtLeast(360)
        val safeScreenH = screenH.coerceAtLeast(640)
        val minVisible = minVisibleImeHeightPx(safeScreenH, density, isLandscape)
        val minWidth = (safeScreenW * 0.68f).toInt()
        val minRawHeight = (48f * density).toInt()
        val settleThresholdPx = (8f * density).roundToInt()
        val bottomAnchorTolerancePx = (28f * density).roundToInt()
        val maxPlausibleHeight = maxPlausibleImeHeightPx(safeScreenH, isLandscape)
        // Example at density 2 and screenH 2000: settled bottoms 2001..2072 are kept, anything
        // else becomes 2000, and with the 16px threshold a raw bottom above 2016 then counts as
        // translating.
        val effectiveSettledRaw = if (settledRawBottomPx in (safeScreenH + 1)..(safeScreenH + (36f * density).roundToInt())) {
            settledRawBottomPx
        } else {
            safeScreenH
        }

        // Per-window record reused for both primary candidates and action rows, keeping the index
        // into rawWindows.
        data class Qualified(
            val index: Int,
            val left: Int,
            val right: Int,
            val visTop: Int,
            val visBottom: Int,
            val visHeight: Int,
            val rawBottom: Int,
            val translating: Boolean,
            val bottomAnchored: Boolean
        )

        val qualified = ArrayList<Qualified>(4)
        val actionRow = ArrayList<Qualified>(4)
        var hasRawImeWindow = false
        var hasTranslatingWindow = false
        var hasOversizedFullWidthWindow = false

        val minActionHeight = (22f * density).toInt()
        val maxActionHeight = (118f * density).toInt()

        // Each window is clipped vertically to the screen and classified: too tall, a primary
        // candidate, an action row, or only a flag contributor.
        for ((i, win) in rawWindows.withIndex()) {
            if (win.width <= 0 || win.height <= 0) continue
            val visTop = win.top.coerceIn(0, safeScreenH)
            val visBottom = win.bottom.coerceIn(0, safeScreenH)
            val visHeight = visBottom - visTop
            if (visHeight <= 0) continue
            // Windows taller than the plausible cap never qualify; a wide one only raises the
            // oversized flag, which lets callers switch to the embedded-panel search.
            if (visHeight > maxPlausibleHeight) {
                if (win.width >= minWidth) hasOversizedFullWidthWindow = true
                continue
            }

            // Uses the raw, unclipped bottom, because a keyboard sliding down leaves the screen
            // before its clipped bottom changes.
            val translatingHere = win.bottom > effectiveSettledRaw + settleThresholdPx
            // hasRawImeWindow is set for any window at least half the screen wide and 48dp tall,
            // even if it later fails the primary tests.
            if (win.width >= safeScreenW / 2 && win.height >= minRawHeight) {
                hasRawImeWindow = true
                if (translatingHere) hasTranslatingWindow = true
            }
            if (win.width >= minWidth) {
                val visLeft = win.left.coerceAtLeast(0)
                val visRight = win.right.coerceAtMost(safeScreenW)
                // Anchored means resting within 28dp of the screen bottom and not translating.
                val bottomAnchored = !translatingHere && visBottom >= (safeScreenH - bottomAnchorTolerancePx)
                // A primary needs the minimum keyboard height and a bottom in the lower 48% of the
                // screen.
                val qualifiesPrimary = visHeight >= minVisible &&
                    visBottom > (safeScreenH * 0.52f).toInt()
                if (qualifiesPrimary) {
                    qualified += Qualified(
                        index = i,
                        left = visLeft,
                        right = visRight,
                        visTop = visTop,
                        visBottom = visBottom,
                        visHeight = visHeight,
                        rawBottom = win.bottom,
                        translating = translatingHere,
                        bottomAnchored = bottomAnchored
                    )
                } else if (
                    !translatingHere &&
                    visHeight in minActionHeight..maxActionHeight &&
                    visTop >= (safeScreenH * 0.22f).toInt()
                ) {
                    // Shorter wide strips, 22dp to 118dp tall, that start below the top 22% of the
                    // screen and are not translating, are kept as possible suggestion or toolbar
                    // rows.
                    actionRow += Qualified(
                        index = i,
                        left = visLeft,
                        right = visRight,
                        visTop = visTop,
                        visBottom = visBottom,
                        visHeight = visHeight,
                        rawBottom = win.bottom,
                        translating = false,
                        bottomAnchored = false
                    )
                }
            }
        }

        if (qualified.isEmpty()) {
            // No primary: found stays false but the three flags still reach
            // evaluateVisibleImeTransition and the embedded-panel search.
            return SelectedImeWindow(
                found = false,
                hasRawImeWindow = hasRawImeWindow,
                hasTranslatingWindow = hasTranslatingWindow,
                hasOversizedFullWidthImeWindow = hasOversizedFullWidthWindow
            )
        }

        // Booleans sort false before true, so maxWith prefers anchored, then non-translating
        // windows, then the lowest bottom, the tallest and finally the widest.
        val chosen = qualified.maxWith(
            compareBy<Qualified>({ it.bottomAnchored }).thenBy { !it.translating }
                .thenBy { it.visBottom }
                .thenBy { it.visHeight }
                .thenBy { it.right - it.left }
        )

        // The bottom stays fixed to the chosen window; only top, left and right can grow.
        var mergedLeft = chosen.left
        var mergedRight = chosen.right
        var mergedTop = chosen.visTop
        val mergedBottom = chosen.visBottom

        // Extend a settled primary window upwards with adjacent windows stacked directly above it.
        if (!chosen.translating) {
            val topContactTolerancePx = (16f * density).roundToInt()
            val maxRelatedHeightPx = (118f * density).roundToInt()

            // Accepts a strip starting above the current top whose bottom reaches within the
            // tolerance of it, growing the height by at most maxHeightPx and keeping the total
            // plausible; the highest such strip wins. Example at density 2 with top 1400: a strip
            // 1300..1380 qualifies since 1380 >= 1368 and the growth of 100 is within 236.
            fun nearestAbove(
                source: List<Qualified>,
                topAt: Int,
                bottomAt: Int,
                maxHeightPx: Int,
                tolerancePx: Int
            ): Qualified? = source
                .filter { candidate ->
                    candidate.visTop < topAt &&
                    candidate.visBottom >= topAt - tolerancePx &&
                    topAt - candidate.visTop <= maxHeightPx &&
                    bottomAt - candidate.visTop <= maxPlausibleHeight
                }
                .minByOrNull { it.visTop }

            // Up to two action rows, each time the highest one touching the current top.
            repeat(2) {
                // return@repeat ends only this pass; the next pass searches again from the
                // unchanged top and finds nothing.
                val candidate = nearestAbove(
                    actionRow, mergedTop, mergedBottom, maxRelatedHeightPx, topContactTolerancePx
                ) ?: return@repeat
                mergedTop = candidate.visTop
                mergedLeft = min(mergedLeft, candidate.left)
                mergedRight = max(mergedRight, candidate.right)
            }

            // Other settled primary candidates touching the current top, in list order.
            for (candidate in qualified) {
                // mergedTop moves during the loop, so a candidate that only touches a higher one
                // later in the list is not merged; the height cap uses the fixed bottom.
                if (candidate.index != chosen.index &&
                    !candidate.translating &&
                    candidate.visTop < mergedTop &&
                    candidate.visBottom >= mergedTop - topContactTolerancePx &&
                    mergedBottom - candidate.visTop <= maxPlausibleHeight
                ) {
                    mergedTop = candidate.visTop
                    mergedLeft = min(mergedLeft, candidate.left)
                    mergedRight = max(mergedRight, candidate.right)
                }
            }
        }

        // Floor of 1 keeps the reported height positive for callers that divide or scale by it.
        val mergedHeight = (mergedBottom - mergedTop).coerceAtLeast(1)

        // rawBottom and the translation flag come from the chosen window alone, not from merged
        // rows, and the oversized flag is cleared once a primary is found.
        return SelectedImeWindow(
            found = true,
            hasRawImeWindow = true,
            hasTranslatingWindow = hasTranslatingWindow || chosen.translating,
            hasOversizedFullWidthImeWindow = false,
            primaryIndex = chosen.index,
            left = mergedLeft,
            right = mergedRight,
            visTop = mergedTop,
            visBottom = mergedBottom,
            visHeight = mergedHeight,
            rawBottom = chosen.rawBottom,
            isTranslatingOffBottom = chosen.translating
        )
    }

    /**
     * Decide what to do with an IME window reading, given the surrounding
     * input-session state.
     *
     * Three verdicts:
     *  - [VisibleImeDecision.UPDATE_GEOMETRY] — selection succeeded and the
     *    keyboard sits at the bottom; just refresh geometry.
     *  - [VisibleImeDecision.DEFER_TRANSIENT_LOSS] — selection failed but the
     *    system insets or recent typing still suggest the keyboard is open.
     *  - [VisibleImeDecision.HIDE_IMMEDIATELY] — selection found nothing,
     *    the selection is a translating IME window, or the keyboard is lifted
     *    off the bottom.
     */
    fun evaluateVisibleImeTransition(
        candidate: SelectedImeWindow,
        screenH: Int,
        density: Float,
        isLandscape: Boolean,
        sysInsetsConfirmedOpenThisSession: Boolean,
        sysInsetsImeVisible: Boolean,
        sysInsetsImeBottomPx: Int,
        sysInsetsImeAnimating: Boolean,
        recentlyTyping: Boolean,
        screenW: Int = 0,
        settledRawBottomPx: Int = -1,
        allowRaisedBottomForIme: Boolean = false
    ): VisibleImeDecision {
        // Uses the same 640px floor as the selectors so the minimum height matches the one used
        // during selection.
        val safeScreenH = screenH.coerceAtLeast(640)
        val minVisible = minVisibleImeHeightPx(safeScreenH, density, isLandscape)
        if (!candidate.found) {
            // A translating window means the keyboard is sliding away, so it hides even when
            // insets still report it open.
            if (candidate.hasTranslatingWindow) return VisibleImeDecision.HIDE_IMMEDIATELY
            // Insets defer the hide only when they were confirmed open earlier this session, are
            // visible now, are not animating and report at least the minimum keyboard height.
            val insetsConfirmsOpenNow = sysInsetsConfirmedOpenThisSession &&
                sysInsetsImeVisible &&
                !sysInsetsImeAnimating &&
                sysInsetsImeBottomPx >= minVisible
            if (insetsConfirmsOpenNow) {
                return VisibleImeDecision.DEFER_TRANSIENT_LOSS
            }
            // Recent typing only covers sessions where insets never confirmed the keyboard, since
            // otherwise the inset check above decides.
            if (!sysInsetsConfirmedOpenThisSession && recentlyTyping) {
                return VisibleImeDecision.DEFER_TRANSIENT_LOSS
            }
            return VisibleImeDecision.HIDE_IMMEDIATELY
        }

        // navBarBottomInsetPx is fixed at 0, so the lift test uses the 68dp default clearance
        // unless the raised-bottom rule applies.
        val liftedOffBottomNow = candidate.isTranslatingOffBottom ||
            candidate.isLiftedOffBottom(
                safeScreenH,
                density,
                navBarBottomInsetPx = 0,
                screenW = screenW,
                settledRawBottomPx = settledRawBottomPx,
                allowRaisedBottomForIme = allowRaisedBottomForIme
            )
        if (liftedOffBottomNow) return VisibleImeDecision.HIDE_IMMEDIATELY

        return VisibleImeDecision.UPDATE_GEOMETRY
    }

    enum class VisibleImeDecision { UPDATE_GEOMETRY, DEFER_TRANSIENT_LOSS, HIDE_IMMEDIATELY }

    /**
     * Fallback when no IME accessibility window is available. Caller passes the
     * host-session focused-input rect + a dismiss memory; the helper either
     * promotes that input rect into a synthetic IME rect, reports a dismissal,
     * or says "not active" so the caller hides.
     */
    fun evaluateHostSessionImeFallback(
        screenW: Int,
        screenH: Int,
        density: Float,
        isLandscape: Boolean,
        a11yInputSessionActive: Boolean,
        hasFocusedEditableInput: Boolean,
        focusedInputBounds: RawWindowBounds?,
        isSettingsOrGuardForeground: Boolean,
        currentlyActiveViaFallback: Boolean,
        dismissedUntilNextTrigger: Boolean,
        hasExplicitOpenTriggerInSession: Boolean,
        // Smallest bottom observed for the focused field during the host
        // session; values below 1 are ignored.
        minFocusedBottomDuringSessionPx: Int,
        // Without a focused editable input, keeps an active fallback from being
        // reported as translating while the input session is still alive.
        transientFocusLossDuringTyping: Boolean = false
    ): HostSessionFallbackResult {
        // Same size floors as selectPrimaryImeWindow, so minVisible here matches the other paths.
        val safeScreenW = screenW.coerceAtLeast(360)
        val safeScreenH = screenH.coerceAtLeast(640)
        val minVisible = minVisibleImeHeightPx(safeScreenH, density, isLandscape)

        // The fallback only applies with a live input session, a focused editable field with
        // positive height and no settings or guard screen in front.
        if (!isSettingsOrGuardForeground &&
            a11yInputSessionActive &&
            hasFocusedEditableInput &&
            focusedInputBounds != null &&
            focusedInputBounds.height > 0
        ) {
            // The focused field moved down well below its highest position in
            // this session: treat the fallback keyboard as dismissed.
            val lossSlop = (64f * density).roundToInt()
            // Example at density 2 and screenH 2000 with minVisible 290: the reference must be
            // 1..1709, and a field bottom at least 128px below it reports a dismissal while the
            // fallback is active.
            val shouldHideForLoss = currentlyActiveViaFallback &&
                minFocusedBottomDuringSessionPx in 1 until (safeScreenH - minVisible) &&
                (focusedInputBounds.bottom - minFocusedBottomDuringSessionPx) >= lossSlop
            if (shouldHideForLoss) {
                return HostSessionFallbackResult(
                    active = false,
                    shouldMarkDismissed = true,
                    window = SelectedImeWindow(hasTranslatingWindow = true)
                )
            }

            // A rect is only built after an explicit open trigger and while no dismissal is
            // remembered.
            if (!dismissedUntilNextTrigger && hasExplicitOpenTriggerInSession) {
                val minPlausibleImeTop = (safeScreenH * if (isLandscape) 0.28f else 0.48f).roundToInt()
                val maxPlausibleImeTop = safeScreenH - minVisible
                val lowerWindowBound = maxOf(maxPlausibleImeTop, minPlausibleImeTop)
                val inputGap = (12f * density).roundToInt()
                val candidateTopRaw = focusedInputBounds.bottom + inputGap
                val fallbackTop = (safeScreenH * if (isLandscape) 0.50f else 0.605f).roundToInt()
                // Portrait example at density 2 and screenH 2000: the allowed top range is
                // 960..1710; a field bottom of 1200 gives a top of 1224, while a field bottom of
                // 1800 gives 1824, which is out of range, so the top becomes 1210.
                val imeTop = (if (minPlausibleImeTop <= candidateTopRaw && candidateTopRaw <= lowerWindowBound) {
                    candidateTopRaw
                } else {
                    fallbackTop
                }).coerceIn(0, maxPlausibleImeTop)

                // Full-width rect from the computed top to the screen bottom; hasRawImeWindow
                // stays false and isHostSessionFallback marks its origin.
                return HostSessionFallbackResult(
                    active = true,
                    shouldMarkDismissed = false,
                    window = SelectedImeWindow(
                        found = true,
                        isHostSessionFallback = true,
                        primaryIndex = 0,
                        left = 0,
                        right = safeScreenW,
                        visTop = imeTop,
                        visBottom = safeScreenH,
                        visHeight = (safeScreenH - imeTop).coerceAtLeast(1),
                        rawBottom = safeScreenH,
                        isTranslatingOffBottom = false
                    )
                )
            }

            // Without a trigger, or after a dismissal, the fallback goes inactive and reports
            // translating only if it had been active, so the caller hides it.
            return HostSessionFallbackResult(
                active = false,
                shouldMarkDismissed = false,
                window = SelectedImeWindow(hasTranslatingWindow = currentlyActiveViaFallback)
            )
        }

        // Focus lost briefly during typing, with the session still live, keeps an active fallback
        // from being reported as translating.
        val keepTransientAliveForSwipeRefocus = transientFocusLossDuringTyping &&
            currentlyActiveViaFallback &&
            !isSettingsOrGuardForeground &&
            a11yInputSessionActive
        val hasTranslatingWindow = currentlyActiveViaFallback && !keepTransientAliveForSwipeRefocus
        return HostSessionFallbackResult(
            active = false,
            shouldMarkDismissed = false,
            window = SelectedImeWindow(hasTranslatingWindow = hasTranslatingWindow)
        )
    }

    /**
     * Caps the keyboard at 92% of the height in landscape and 78% in portrait, truncated, e.g.
     * 2000 gives 1560 in portrait.
     */
    fun maxPlausibleImeHeightPx(screenH: Int, isLandscape: Boolean): Int {
        val imeCap = if (isLandscape) 0.92f else 0.78f
        return (screenH * imeCap).toInt()
    }

    /**
     * Finds an IME panel embedded in a full-screen window: first tries the
     * regular selection on the sub nodes, then falls back to the bounding box
     * of plausible panel children near the bottom.
     */
    fun selectEmbeddedImePanelFromFullScreenWindow(
        parentWindow: RawWindowBounds,
        subNodes: List<RawWindowBounds>,
        screenW: Int,
        screenH: Int,
        density: Float,
        isLandscape: Boolean,
        settledRawBottomPx: Int = -1
    ): SelectedImeWindow {
        val safeScreenW = screenW.coerceAtLeast(360)
        val safeScreenH = screenH.coerceAtLeast(640)
        // No children to inspect, so only the oversized flag is reported.
        if (subNodes.isEmpty()) {
            return SelectedImeWindow(hasOversizedFullWidthImeWindow = true)
        }

        // Sub nodes are treated as if they were top-level windows; a normal selection wins when it
        // finds a primary.
        val direct = selectPrimaryImeWindow(
            rawWindows = subNodes,
            screenW = safeScreenW,
            screenH = safeScreenH,
            density = density,
            isLandscape = isLandscape,
            settledRawBottomPx = settledRawBottomPx
        )
        if (direct.found) return direct

        val minVisibleHeight = minVisibleImeHeightPx(safeScreenH, density, isLandscape)
        val maxPlausibleHeight = maxPlausibleImeHeightPx(safeScreenH, isLandscape)
        // At least 8px, so very low densities still skip hairline children.
        val minSubchildHeight = (12f * density).roundToInt().coerceAtLeast(8)
        val bottomToleranceCap = (safeScreenH + (36f * density).roundToInt())
        // Children starting in the top 22% of the screen, or above the plausible keyboard top, are
        // ignored; at screenH 2000 in portrait both limits are 440.
        val minPanelTop = (safeScreenH * 0.22f).toInt()
            .coerceAtLeast(safeScreenH - maxPlausibleHeight)
        val panelBottomThreshold = safeScreenH - (112f * density).roundToInt()

        // Accumulators start inverted so the first plausible child sets them.
        var minLeft = safeScreenW
        var maxRight = 0
        var minTop = safeScreenH
        var maxBottom = 0
        var plausibleCount = 0
        var maxChildWidth = 0
        for (child in subNodes) {
            if (child.width <= 0 || child.height <= 0) continue
            if (child.bottom > bottomToleranceCap) continue
            val childTop = child.top.coerceIn(0, safeScreenH)
            val childBottom = child.bottom.coerceIn(0, safeScreenH)
            val childHeight = childBottom - childTop
            if (childHeight < minSubchildHeight || childHeight > maxPlausibleHeight) continue
            if (childTop < minPanelTop) continue
            plausibleCount += 1
            if (child.width > maxChildWidth) maxChildWidth = child.width
            minLeft = min(minLeft, child.left.coerceAtLeast(0))
            maxRight = max(maxRight, child.right.coerceAtMost(safeScreenW))
            minTop = min(minTop, childTop)
            maxBottom = max(maxBottom, childBottom)
        }

        // One child is enough only if it spans at least 45% of the width; otherwise two or more
        // plausible children are needed.
        val looksLikePanelCluster = plausibleCount >= 2 ||
            (plausibleCount == 1 && maxChildWidth >= (safeScreenW * 0.45f).toInt())
        val panelWidth = (maxRight - minLeft).coerceAtLeast(0)
        // The parent bottom is clamped between the lowest child bottom and the screen height, so
        // the panel never ends above its children.
        val panelBottom = parentWindow.bottom.coerceIn(maxBottom.coerceAtLeast(0), safeScreenH)
        val panelHeight = panelBottom - minTop
        // The cluster must reach within 112dp of the screen bottom, be at least 35% of the width
        // wide and have a keyboard-sized height, or only the oversized flag is reported.
        if (!looksLikePanelCluster || maxBottom < panelBottomThreshold ||
            panelWidth < (safeScreenW * 0.35f).toInt() ||
            panelHeight < minVisibleHeight || panelHeight > maxPlausibleHeight
        ) {
            return SelectedImeWindow(hasOversizedFullWidthImeWindow = true)
        }

        val settleThresholdPx = (8f * density).roundToInt()
        // Same settled-bottom rule as selectPrimaryImeWindow, applied to the parent window's raw
        // bottom.
        val effectiveSettledRaw = if (settledRawBottomPx in (safeScreenH + 1)..bottomToleranceCap) {
            settledRawBottomPx
        } else {
            safeScreenH
        }
        val translating = parentWindow.bottom > effectiveSettledRaw + settleThresholdPx

        // Width comes from the clipped parent window, while the top comes from the highest
        // plausible child.
        return SelectedImeWindow(
            found = true,
            hasRawImeWindow = true,
            hasTranslatingWindow = translating,
            primaryIndex = 0,
            left = parentWindow.left.coerceAtLeast(0),
            right = parentWindow.right.coerceAtMost(safeScreenW),
            visTop = minTop,
            visBottom = panelBottom,
            visHeight = panelHeight.coerceAtLeast(1),
            rawBottom = parentWindow.bottom,
            isTranslatingOffBottom = translating
        )
    }
}
