/*
 * Draws an animated cat companion in a View above the soft keyboard area, driving a
 * GrumpyCatEngine from Choreographer frame callbacks and painting it with GrumpyCatCanvasRenderer.
 * Each frame and each input first derive anchor metrics from the view size, density, orientation,
 * keyboard geometry and config, then pass them to the engine. The public input methods (key
 * strikes, head pats, moods) feed the engine and then start the loop. Attach, visibility and
 * renderSceneVisible changes start or stop the loop, and the running flag keeps at most one
 * callback posted.
 */
package io.renvirio.companion.render

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.os.SystemClock
import android.view.Choreographer
import android.view.View

import io.renvirio.companion.core.CatCompanionConfig
import io.renvirio.companion.core.CustomCatProfile
import io.renvirio.companion.core.FieldDiagRecorder
import io.renvirio.companion.core.GrumpyCatEngine
import io.renvirio.companion.core.GrumpyMood
import io.renvirio.companion.core.KeyImpulseKind

/**
 * CAT 渲染：View + Choreographer + Canvas
 */
class GrumpyCatStageView(
    context: Context,
    val engine: GrumpyCatEngine = GrumpyCatEngine(SystemClock.uptimeMillis()),
) : View(context), Choreographer.FrameCallback {

    private val renderer = GrumpyCatCanvasRenderer()
    /**
     * True while a frame callback is posted or about to run; startLoop and stopLoop check it to
     * avoid double posting, and doFrame clears it when it exits early.
     */
    private var running = false

    /**
     * Replacing the config only requests a redraw and does not restart the loop; the engine sees
     * the new value on its next step or draw.
     */
    var config: CatCompanionConfig = CatCompanionConfig()
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Keyboard height and top edge in view coordinates; a height of 40 px or less, or a top of 0
     * or less, counts as unknown and falls back to defaults.
     */
    var imeHeightPx: Float = 0f
    var imeTopInViewPx: Float = 0f

    /** 为 false 时停止渲染循环且不再绘制 */
    var renderSceneVisible: Boolean = true
        set(value) {
            // Returning on an equal value avoids posting or removing callbacks on repeated sets.
            if (field == value) return
            field = value
            if (!value) {
                stopLoop()
            } else {
                startLoop()
            }
            invalidate()
        }

    /**
     * Raises the width to at least 320 dp, and replaces a keyboard height of 40 px or less (or
     * NaN, which the negated test also catches) with 260 dp. With density 3, height 2000 and no
     * keyboard data, imeH is 780 and imeTop is 2000 - 780 = 1220. The top never goes above 64 dp
     * from the view's top, which is 192 px here.
     */
    fun currentMetrics(): GrumpyCatCanvasRenderer.AnchorMetrics {
        val d = resources.displayMetrics.density
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val vw = width.toFloat().coerceAtLeast(320f * d)
        var imeH = imeHeightPx
        if (!(imeH > 40f)) imeH = 260f * d
        val imeTop = if (imeTopInViewPx > 0f) {
            imeTopInViewPx
        } else {
            (height.toFloat() - imeH).coerceAtLeast(64f * d)
        }
        return renderer.computeAnchorMetrics(vw, imeTop, imeH, d, landscape, config)
    }

    /**
     * One key strike at ([stageX], [stageY]), or at the engine's default spot when either is null;
     * [pawOnly] keeps the paws at rest, as short-paw mode does.
     */
    fun strikeKey(kind: KeyImpulseKind, imeTop: Float, imeH: Float, stageX: Float?, stageY: Float?, badge: String = "", pawOnly: Boolean = false) {
        val m = currentMetrics()
        // With pawOnly set, only the copy passed to this call changes; the stored config keeps its
        // own shortPawMode.
        engine.onKeyImpulse(
            kind = kind,
            stageWidth = width.toFloat(),
            imeTopInStage = imeTop,
            imeHeight = imeH,
            catAnchorX = m.anchorX,
            catAnchorY = m.anchorY,
            exactStageX = stageX,
            exactStageY = stageY,
            keyBadge = badge,
            unitPx = m.unitPx,
            config = if (pawOnly) config.copy(shortPawMode = true) else config,
            nowMs = SystemClock.uptimeMillis(),
            restLeftX = m.restLeftX,
            restLeftY = m.restLeftY,
            restRightX = m.restRightX,
            restRightY = m.restRightY,
        )
        // Starts the loop if it is not already running; startLoop ignores the call when it is
        // running, detached or hidden.
        startLoop()
        invalidate()
    }

    /** Shows [profile] as the custom cat on this stage. */
    fun applyProfile(profile: CustomCatProfile) {
        config = config.copy(customCatProfile = profile, useCustomCat = true)
    }

    /** A tap on the cat's head. */
    fun petHead() {
        val m = currentMetrics()
        // The keyboard values come from the helpers below, which use the same fallbacks as
        // currentMetrics.
        engine.onPokeCat(m.anchorX, m.anchorY, width.toFloat(), stageImeTop(), stageImeHeight(), config, SystemClock.uptimeMillis())
        startLoop()
        invalidate()
    }

    /** Shows [mood] on this stage as a manual expression. */
    fun setMood(mood: GrumpyMood) {
        val m = currentMetrics()
        engine.triggerManualExpression(mood, m.anchorX, m.anchorY, width.toFloat(), stageImeTop(), stageImeHeight(), config, SystemClock.uptimeMillis())
        startLoop()
        invalidate()
    }

    /**
     * A height of 40 px or less, or NaN, fails takeIf and becomes 260 dp.
     */
    private fun stageImeHeight(): Float =
        imeHeightPx.takeIf { it > 40f } ?: (260f * resources.displayMetrics.density)

    /**
     * Uses the given top when it is positive; otherwise it places the top one keyboard height
     * above the bottom, but at least 64 dp down.
     */
    private fun stageImeTop(): Float =
        imeTopInViewPx.takeIf { it > 0f } ?: (height.toFloat() - stageImeHeight()).coerceAtLeast(64f * resources.displayMetrics.density)

    /** 将爪子直接落到当前锚点对应的静止位置 */
    fun snapCatToCurrentAnchor() {
        FieldDiagRecorder.recordSnapReset()
        val m = currentMetrics()
        // Moves the paws straight to the rest points for the current anchor; this method itself
        // neither invalidates nor starts the loop.
        engine.snapPawsToRest(m.anchorX, m.anchorY, m.restLeftX, m.restLeftY, m.restRightX, m.restRightY)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startLoop()
    }

    override fun onDetachedFromWindow() {
        stopLoop()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // Starting needs all three conditions, and losing any one of them stops the loop.
        if (isVisible && isAttachedToWindow && renderSceneVisible) {
            startLoop()
        } else {
            stopLoop()
        }
    }

    fun startLoop() {
        // Blocks a second post, and blocks posting while detached, not shown, or with the scene
        // hidden.
        if (running || !isAttachedToWindow || !isShown || !renderSceneVisible) return
        running = true
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun stopLoop() {
        if (!running) return
        running = false
        Choreographer.getInstance().removeFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        // Handles a frame that fires after the scene was hidden; clearing running lets a later
        // startLoop post again.
        if (!running || !renderSceneVisible) {
            running = false
            return
        }
        val timeMs = SystemClock.uptimeMillis()
        val m = currentMetrics()
        // The engine advances on uptime milliseconds rather than frameTimeNanos, the same clock
        // the input methods pass.
        engine.step(
            timeMs,
            m.anchorX, m.anchorY,
            m.restLeftX, m.restLeftY, m.restRightX, m.restRightY,
            config, unitPx = m.unitPx,
        )
        FieldDiagRecorder.recordRenderFrame(
            timeMs, engine.hasFastMotion(timeMs), visibility == VISIBLE, renderSceneVisible, isShown, alpha, m.anchorX, m.anchorY,
        )
        invalidate()
        // Fast motion reposts for every vsync; otherwise the loop steps once per 45 ms, about 22
        // times a second, and keeps going until stopLoop or a hidden scene ends it.
        if (engine.hasFastMotion(timeMs)) {
            Choreographer.getInstance().postFrameCallback(this)
        } else {
            Choreographer.getInstance().postFrameCallbackDelayed(this, 45L)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A disabled config only skips drawing; doFrame does not check enabled, so the engine
        // keeps stepping.
        if (!config.enabled || !renderSceneVisible) return
        val timeMs = SystemClock.uptimeMillis()
        val d = resources.displayMetrics.density
        val m = currentMetrics()
        // The engine receives the anchor and rest points for the current size before render reads
        // its state.
        engine.syncAnchorDelta(m.anchorX, m.anchorY, m.restLeftX, m.restLeftY, m.restRightX, m.restRightY)
        var imeH = imeHeightPx
        if (!(imeH > 40f)) imeH = 260f * d
        val imeTop = if (imeTopInViewPx > 0f) {
            imeTopInViewPx
        } else {
            (height.toFloat() - imeH).coerceAtLeast(64f * d)
        }
        renderer.render(canvas, engine, config, m, imeTop, imeH, d, timeMs)
    }
}
