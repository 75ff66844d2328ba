/*
 * Draws an animated cat companion onto a Canvas around an on-screen keyboard area, one frame at a
 * time, taking all motion and timing state from a GrumpyCatEngine and all styling from a
 * CatCompanionConfig. A caller first gets AnchorMetrics from computeAnchorMetrics, which place the
 * character and set how many pixels one character unit covers, then passes them to render with the
 * current time for each frame. render applies a camera shake, draws the layers that live in canvas
 * pixels, moves and scales the canvas so the body and head are drawn in character units, then
 * restores it and draws arms, props, glyphs, bubble and slap back in pixels. Every helper shares
 * the same few Paint, Path and RectF objects, so each step sets its own color and width and resets
 * the path first, and draw calls must not overlap.
 */
package io.renvirio.companion.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

import io.renvirio.companion.core.CatAppearance
import io.renvirio.companion.core.CatCompanionConfig
import io.renvirio.companion.core.CatPattern
import io.renvirio.companion.core.CatPropStyle
import io.renvirio.companion.core.CatStageMode
import io.renvirio.companion.core.GrumpyBreed
import io.renvirio.companion.core.GrumpyCatEngine
import io.renvirio.companion.core.GrumpyMood

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Grumpy Cat companion renderer.
 *
 * Draws the cat, its props, arms, stamps, glyphs and speech bubble with
 * plain Canvas primitives.
 *
 * All Paints and Paths are allocated once and reused every frame.
 */
class GrumpyCatCanvasRenderer {

    /**
     * Placement result in canvas pixels: anchorX and anchorY are the origin the character is drawn
     * around, unitPx is how many pixels one character unit covers, and the rest points sit a fixed
     * number of units left and right of the anchor, scaled by unitPx.
     */
    data class AnchorMetrics(
        val anchorX: Float,
        val anchorY: Float,
        val unitPx: Float,
        val restLeftX: Float,
        val restLeftY: Float,
        val restRightX: Float,
        val restRightY: Float
    )

    // ---- Pre-allocated, reused across frames ----

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Round caps and joins give thick short strokes such as the tail, the rope arms and the
     * whiskers rounded ends. Color and strokeWidth are reassigned before each draw, so no step can
     * rely on what an earlier step left behind.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Shared by the floating glyphs and the speech bubble; each sets textSize before measureText,
     * because the measured width depends on the current size.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    /**
     * Scratch path rebuilt many times per frame. Each builder calls reset first, and
     * drawPawPadIcon rebuilds it too, so a caller must finish drawing its own path before calling
     * that helper.
     */
    private val tmpPath = Path()
    /**
     * Scratch rectangle with the same sharing rule as tmpPath: it is overwritten by the next
     * shape, including inside drawPawPadIcon.
     */
    private val tmpRect = RectF()
    /**
     * Filled in place by getFontMetrics in drawSpeechBubble, so no FontMetrics object is created
     * per frame.
     */
    private val reusableFontMetrics = Paint.FontMetrics()

    /**
     * Picks the anchor and character scale for the current stage mode. The watermark branch sizes
     * the character from the keyboard height, while the desk and perch branches use a fixed dp per
     * unit, so their size does not change with keyboard height. Each branch clamps with coerceIn,
     * which throws when its lower bound exceeds its upper bound; the watermark branch, for
     * example, needs canvasWidth of at least 120 * density and imeHeight of at least 64 * density.
     */
    fun computeAnchorMetrics(
        canvasWidth: Float,
        imeTopInCanvas: Float,
        imeHeight: Float,
        density: Float,
        isLandscape: Boolean,
        config: CatCompanionConfig
    ): AnchorMetrics {
        // Only compact landscape shrinks the character; portrait, or landscape with
        // landscapeCompact off, keeps a factor of 1.
        val orientationScale = if (isLandscape && config.landscapeCompact) 0.78f else 1f
        val baseScale = config.scalePercent / 100f
        // Example: scalePercent 120 in compact landscape gives 1.2 * 0.78 = 0.936.
        val scale = baseScale * orientationScale
        // The dp offset becomes pixels and is added before the clamps below, so a large offset is
        // cut back to the clamp range.
        val verticalPx = config.verticalOffsetDp * density

        return when (config.stageMode) {
            CatStageMode.WATERMARK_BACKDROP -> {
                // The shorter of canvas width and keyboard height, with the height floored at 240
                // px, is split into 155 units. With width 1080 and imeHeight 800 this gives 800 /
                // 155 ≈ 5.16 px per unit; a 150 px keyboard counts as 240 and gives about 1.55.
                val unitPx = (minOf(canvasWidth, max(imeHeight, 240f)) / 155f) * scale
                // horizontalBias is a fraction of the width, kept 60 dp from each edge; bias 0.5
                // on a 1080 px canvas gives 540.
                val anchorX = (canvasWidth * config.horizontalBias)
                    .coerceIn(60f * density, canvasWidth - 60f * density)
                // Sits 54% of the way down the keyboard plus the offset, kept between 40 dp below
                // the keyboard top and 24 dp above its bottom, so the backdrop stays inside the
                // keyboard area.
                val anchorY = (imeTopInCanvas + imeHeight * 0.54f + verticalPx)
                    .coerceIn(imeTopInCanvas + 40f * density, imeTopInCanvas + imeHeight - 24f * density)
                // Rest points sit 18 units either side of the anchor and 8 units below it.
                AnchorMetrics(
                    anchorX = anchorX,
                    anchorY = anchorY,
                    unitPx = unitPx,
                    restLeftX = anchorX - 18f * unitPx,
                    restLeftY = anchorY + 8f * unitPx,
                    restRightX = anchorX + 18f * unitPx,
                    restRightY = anchorY + 8f * unitPx
                )
            }
            CatStageMode.BONGO_DESK -> {
                // A fixed 0.94 dp per unit: density 3 and scale 1 give 2.82 px per unit, whatever
                // the keyboard height.
                val unitPx = 0.94f * density * scale
                val anchorX = (canvasWidth * config.horizontalBias)
                    .coerceIn(66f * density, canvasWidth - 66f * density)
                // The anchor sits 6 dp above the keyboard top. The lower clamp is 48 dp from the
                // canvas top, not from the keyboard, so a short canvas can push it down onto the
                // keys.
                val anchorY = (imeTopInCanvas - 6f * density + verticalPx)
                    .coerceIn(48f * density, imeTopInCanvas + imeHeight - 36f * density)
                // Desk rest points sit 19 units out and 12 units below the anchor, wider and lower
                // than the other two modes.
                AnchorMetrics(
                    anchorX = anchorX,
                    anchorY = anchorY,
                    unitPx = unitPx,
                    restLeftX = anchorX - 19f * unitPx,
                    restLeftY = anchorY + 12f * unitPx,
                    restRightX = anchorX + 19f * unitPx,
                    restRightY = anchorY + 12f * unitPx
                )
            }
            CatStageMode.ROOF_PERCH -> {
                // Slightly smaller per unit than the desk mode: density 3 and scale 1 give 2.76 px
                // per unit.
                val unitPx = 0.92f * density * scale
                val anchorX = (canvasWidth * config.horizontalBias)
                    .coerceIn(54f * density, canvasWidth - 54f * density)
                // Only 2 dp above the keyboard top, with the rest points 16 units out and 6 below,
                // so the paws stay close to the body.
                val anchorY = (imeTopInCanvas - 2f * density + verticalPx)
                    .coerceIn(46f * density, imeTopInCanvas + imeHeight - 30f * density)
                AnchorMetrics(
                    anchorX = anchorX,
                    anchorY = anchorY,
                    unitPx = unitPx,
                    restLeftX = anchorX - 16f * unitPx,
                    restLeftY = anchorY + 6f * unitPx,
                    restRightX = anchorX + 16f * unitPx,
                    restRightY = anchorY + 6f * unitPx
                )
            }
        }
    }

    /**
     * Draws one frame. Order sets layering: paw stamps and the desk mat come first so the body
     * covers them, then the body in unit space, then cup, arms, soul, glyphs, bubble and slap on
     * top. Everything sits inside one outer save and shake translate, so all layers shake
     * together; that save must stay paired with the final restore.
     */
    fun render(
        canvas: Canvas,
        engine: GrumpyCatEngine,
        config: CatCompanionConfig,
        metrics: AnchorMetrics,
        imeTopInCanvas: Float,
        imeHeight: Float,
        density: Float,
        nowMs: Long
    ) {
        // One appearance object supplies every fur, pad, outline and eye color used this frame.
        val look = config.activeAppearance()
        // Only the watermark mode fades the whole scene. backdropAlphaPercent 30 gives 0.30; 5 is
        // raised to 0.12 and 90 is cut to 0.60. Other modes draw at full strength.
        val screenAlphaScale = if (config.stageMode == CatStageMode.WATERMARK_BACKDROP) {
            (config.backdropAlphaPercent / 100f).coerceIn(0.12f, 0.60f)
        } else {
            1f
        }

        // Camera shake offset
        val shakeOffsetX = if (engine.shakePx > 0.25f) {
            // Shake amounts of 0.25 px or less are ignored. The x and y waves use different rates,
            // and y has 60% of the amplitude, so the offset traces a wandering loop rather than a
            // straight back-and-forth.
            sin(nowMs * 0.095).toFloat() * engine.shakePx
        } else 0f
        val shakeOffsetY = if (engine.shakePx > 0.25f) {
            cos(nowMs * 0.115).toFloat() * engine.shakePx * 0.6f
        } else 0f

        // Paired with the final restore at the end of render; every later draw, including
        // world-space ones, inherits the shake.
        canvas.save()
        canvas.translate(shakeOffsetX, shakeOffsetY)

        // Paw print stamps
        if (config.showPawStamps || config.shortPawMode) {
            // Stamp positions are canvas pixels and their sizes use density rather than unitPx, so
            // stamps keep a fixed dp size when the character scale changes.
            for (stamp in engine.pawStamps) {
                // A bornMs later than nowMs is treated as age 0, so such a stamp draws as brand
                // new instead of getting a negative progress.
                val age = (nowMs - stamp.bornMs).coerceAtLeast(0L)
                val lifeMs = 540f
                // Progress across the 540 ms life: age 270 gives t 0.5. Stamps at t 1 are skipped
                // here but stay in the engine's list.
                val t = (age.toFloat() / lifeMs).coerceIn(0f, 1f)
                if (t >= 1f) continue
                // Pop-in scale on fresh stamps
                val popScale = if (age < 70L) {
                    (age.toFloat() / 70f) * 0.24f + 0.76f
                } else 1f
                // The ring grows from 11 to 24 dp while fading. At t 0.5 the radius is 17.5 dp and
                // the alpha is 0.5 * 0.48 * 255 = 61.
                val ringR = (11f + t * 13f) * density
                val ringAlpha = ((1f - t) * 0.48f * 255f).toInt().coerceIn(0, 255)
                strokePaint.strokeWidth = 1.8f * density
                strokePaint.color = withAlpha(look.pawPadColor, ringAlpha)
                canvas.drawCircle(stamp.x, stamp.y, ringR, strokePaint)
                // Pad alpha starts at 158 and falls only to 12% of that by the end of life. At t
                // 0.5 it is (1 - 0.44) * 0.62 * 255 ≈ 88.
                val padAlpha = ((1f - t * 0.88f) * 0.62f * 255f).toInt().coerceIn(0, 255)
                // Heavy stamps use a 13 dp pad radius instead of 10.6, then the pop scale shrinks
                // either one: at age 35 ms the scale is 0.5 * 0.24 + 0.76 = 0.88.
                val padR = (if (stamp.isHeavy) 13f else 10.6f) * density * popScale
                // -1 has every bit set, so its own alpha is 255 and withAlpha gives the backing
                // full color channels at 42% of the pad alpha.
                drawPawPadIcon(
                    canvas, stamp.x, stamp.y, padR,
                    padColor = withAlpha(look.pawPadColor, padAlpha),
                    furColor = withAlpha(-1, (padAlpha * 0.42f).toInt()),
                    outlineColor = withAlpha(look.pawPadColor, (padAlpha * 0.65f).toInt()),
                    showClaws = false
                )
            }
        }

        // DESK MAT (rendered before holder origin so mat sits in desk space)
        if (config.stageMode == CatStageMode.BONGO_DESK) {
            // Drawn before the body's transform, so the cat covers the mat; the helper does its
            // own translate and scaling.
            drawBongoDeskMat(canvas, metrics, engine, nowMs, density, screenAlphaScale)
        }

        // ---- CAT BODY (translated to anchor in character-unit space) ----
        canvas.save()
        // From here until the matching restore, the origin is the anchor and, after the scale
        // below, coordinates are character units.
        canvas.translate(metrics.anchorX, metrics.anchorY)

        // Drag rotation on the whole body
        if (engine.mood == GrumpyMood.SCRUFF_DRAG || abs(engine.dragSwingDeg) > 0.3f) {
            // The rotation comes before the scale, so the pivot is in pixels: 34 units above the
            // anchor times unitPx. Moving the scale first would require the pivot in units
            // instead.
            canvas.rotate(engine.dragSwingDeg, 0f, -34f * metrics.unitPx)
        }
        // Uniform scale so drawGrumpyCatCharacter can use fixed unit coordinates such as a
        // 26.5-unit head radius.
        canvas.scale(metrics.unitPx, metrics.unitPx)

        // CORE DRAWING -- one canvas callback, zero Bitmap ops
        drawGrumpyCatCharacter(canvas, engine, config, look, nowMs, screenAlphaScale, metrics)

        // Leaves unit space. The cup, arms and effects below use canvas pixels and do not follow
        // the drag rotation.
        canvas.restore() // exit holder space

        // PROPS drawn in world space after holder restored
        val resolvedProp = resolveProp(config)
        // The cup is drawn in pixel space only for the resolved ICED_COFFEE prop, and is hidden
        // while the cat is dragged by the scruff.
        if (resolvedProp == CatPropStyle.ICED_COFFEE && engine.mood != GrumpyMood.SCRUFF_DRAG) {
            // While sipping the cup moves from 42 units left of the anchor to 11, and from 2 units
            // above it to 9, bringing it close to the mouth.
            val cupCx = if (engine.mood == GrumpyMood.SIP_AMERICANO) {
                // held close to the mouth while sipping
                metrics.anchorX - metrics.unitPx * 11f
            } else {
                // resting position
                metrics.anchorX - metrics.unitPx * 42f
            }
            val cupCy = if (engine.mood == GrumpyMood.SIP_AMERICANO) {
                metrics.anchorY - metrics.unitPx * 9f
            } else {
                metrics.anchorY - metrics.unitPx * 2f
            }
            // unitPx is passed as the size unit because the canvas is no longer scaled here.
            drawIcedAmericanoCup(canvas, cupCx, cupCy, metrics.unitPx, screenAlphaScale)
        }

        // ARMS from the shoulders to the paw positions
        val effectAlpha = if (config.stageMode == CatStageMode.WATERMARK_BACKDROP) (1.45f * screenAlphaScale).coerceAtMost(0.75f) else 1f
        // Shoulders sit 14.5 units either side of the anchor and 2 below it, in canvas pixels, so
        // arms ignore the body's drag rotation. The effectAlpha just above lets the watermark arms
        // show more strongly than the body: a backdrop scale of 0.3 gives 0.435, and any scale
        // above about 0.517 reaches the 0.75 cap.
        val leftShoulderX = metrics.anchorX - 14.5f * metrics.unitPx
        val leftShoulderY = metrics.anchorY + 2f * metrics.unitPx
        val rightShoulderX = metrics.anchorX + 14.5f * metrics.unitPx
        val rightShoulderY = metrics.anchorY + 2f * metrics.unitPx

        // Masked appearances use the accent fur for arms, matching the tail and ears drawn in unit
        // space.
        val effectArmColor = if (look.hasDarkMask) look.accentFurColor else look.furColor
        // Only the delete-rage mood forces claws, which also forces the stretched arm shape in
        // drawElasticBezierArm.
        val toonArmActive = engine.mood == GrumpyMood.DELETE_RAGE_SWAT
        // Opposite bendSign values mirror the arm curves, so both elbows bow outward from the
        // body.
        drawElasticBezierArm(canvas, leftShoulderX, leftShoulderY, engine.leftPaw.x, engine.leftPaw.y, metrics.unitPx, withAlpha(effectArmColor, (255 * effectAlpha).toInt()), withAlpha(look.pawPadColor, (255 * effectAlpha).toInt()), withAlpha(look.outlineColor, (255 * effectAlpha).toInt()), bendSign = -1f, showClaws = toonArmActive)
        drawElasticBezierArm(canvas, rightShoulderX, rightShoulderY, engine.rightPaw.x, engine.rightPaw.y, metrics.unitPx, withAlpha(effectArmColor, (255 * effectAlpha).toInt()), withAlpha(look.pawPadColor, (255 * effectAlpha).toInt()), withAlpha(look.outlineColor, (255 * effectAlpha).toInt()), bendSign = 1f, showClaws = toonArmActive)

        // VISUAL EFFECTS (floating glyphs, soul, slap)

        // Floating spirit for the nap mood
        if (engine.mood == GrumpyMood.SOUL_OUT_NAP) {
            // The soul floats 16 units right of and 46 units above the anchor before its own bob
            // and sway.
            drawFloatingCatSoul(canvas, metrics.anchorX + 16f * metrics.unitPx, metrics.anchorY - 46f * metrics.unitPx, metrics.unitPx, nowMs, screenAlphaScale)
        }

        // Floating typographic glyphs
        for (glyph in engine.glyphs) {
            // Glyph fade is linear: alpha 235 at birth, about 118 halfway through lifeMs, 0 at the
            // end. Glyphs past their life still loop through here at alpha 0.
            val gAge = (nowMs - glyph.bornMs).coerceAtLeast(0L)
            // Uses each glyph's own lifeMs, so different glyphs can fade at different speeds.
            val gProg = (gAge.toFloat() / glyph.lifeMs).coerceIn(0f, 1f)
            val alpha = ((1f - gProg) * 235f).toInt().coerceIn(0, 255)
            // Set on each pass because drawSpeechBubble and other users change the shared
            // textPaint size.
            textPaint.textSize = 13.5f * density
            textPaint.color = withAlpha(glyph.colorArgb, alpha)
            // glyph.x is the horizontal center; glyph.y is used as the text baseline.
            val textW = textPaint.measureText(glyph.text)
            canvas.drawText(glyph.text, glyph.x - textW * 0.5f, glyph.y, textPaint)
        }

        // Speech bubble
        if (config.showSpeechBubble && nowMs < engine.bubbleUntilMs && engine.bubbleText.isNotEmpty()) {
            // The bubble is aimed at a point 46 units above the anchor, the same height the soul
            // uses, and is clamped to the canvas inside drawSpeechBubble.
            drawSpeechBubble(
                canvas, engine.bubbleText,
                metrics.anchorX,
                metrics.anchorY - 46f * metrics.unitPx,
                canvas.width.toFloat(), density
            )
        }

        // Giant paw slap vector drawing
        engine.giantSlap?.let { slap ->
            val slapAge = (nowMs - slap.bornMs).coerceAtLeast(0L)
            // A slap is drawn for 1350 ms after bornMs; later frames skip it while giantSlap is
            // still set.
            if (slapAge < 1350L) {
                // After 340 ms the paw slides down 0.035 dp per ms: at 1000 ms it has dropped 660
                // * 0.035 = 23.1 dp.
                val dropProg = if (slapAge > 340L) {
                    ((slapAge - 340L) * 0.035f * density)
                } else 0f
                // The paw pops from 52% to full size over 130 ms; at 65 ms the factor is 0.76.
                val popProg = if (slapAge < 130L) {
                    0.52f + (slapAge.toFloat() / 130f) * 0.48f
                } else 1f
                // Alpha holds at 0.9 and then falls linearly. At 1115 ms, fadeProg is 0.5, giving 0.45
                // * 255 = 114.
                val fadeT = if (slapAge < 880L) 0.9f else {
                    val fadeProg = (slapAge - 880L).toFloat() / 470f
                    0.9f * (1f - fadeProg)
                }
                // The clamp keeps the fade factor in 0..1 before it becomes a 0..255 alpha.
                val slapAlpha = (fadeT.coerceIn(0f, 1f) * 255f).toInt()
                canvas.save()
                // Rotating about the paw's own shifted center tilts it by -12 degrees without
                // moving it.
                canvas.rotate(-12f, slap.x, slap.y + dropProg)
                // The radius is 40 dp times the pop factor, and -1 gives the outline full color
                // channels at the slap alpha.
                drawPawPadIcon(
                    canvas, slap.x, slap.y + dropProg, 40f * density * popProg,
                    padColor = withAlpha(look.pawPadColor, slapAlpha),
                    furColor = withAlpha(look.furColor, slapAlpha),
                    outlineColor = withAlpha(-1, slapAlpha),
                    showClaws = true
                )
                // Removes the tilt so the shake restore below returns the canvas to its state
                // before render.
                canvas.restore()
            }
        }

        // Closes the save made before the shake translate; the matching count keeps the caller's
        // canvas state intact.
        canvas.restore() // restore from shake translate
    }

    // ============================================================
    // DESK MAT
    // ============================================================

    private fun drawBongoDeskMat(
        canvas: Canvas,
        metrics: AnchorMetrics,
        engine: GrumpyCatEngine,
        nowMs: Long,
        density: Float,
        alphaScale: Float
    ) {
        // The canvas is translated but not scaled here, so every coordinate is multiplied by unit
        // by hand.
        val unit = metrics.unitPx
        // Tops out at 245 rather than 255. render passes a scale of 1 in the desk mode, so the mat
        // normally draws at alpha 245.
        val alphaInt = (alphaScale * 245).toInt().coerceIn(0, 255)

        // Save and restore keep the mat's translate from affecting the body drawn next.
        canvas.save()
        canvas.translate(metrics.anchorX, metrics.anchorY)

        // Desk base trapezoid
        tmpPath.reset()
        // Trapezoid 108 units wide at y 5 widening to 128 units at y 28, below the anchor where
        // the paws rest.
        tmpPath.moveTo(-54f * unit, 5f * unit)
        tmpPath.lineTo(54f * unit, 5f * unit)
        tmpPath.lineTo(64f * unit, 28f * unit)
        tmpPath.lineTo(-64f * unit, 28f * unit)
        tmpPath.close()
        // The same path is filled and then stroked, so the border sits on top of the fill.
        fillPaint.color = withAlpha(0xFF27272A.toInt(), alphaInt)
        canvas.drawPath(tmpPath, fillPaint)
        strokePaint.strokeWidth = 2.2f * unit
        strokePaint.color = withAlpha(0xFF52525B.toInt(), alphaInt)
        canvas.drawPath(tmpPath, strokePaint)

        // Desk keys (7 keys, the currently struck one lights up amber)
        val keyW = 5.2f * unit
        val keyH = 11f * unit
        // -1 matches no key index, so once bongoKeyUntilMs passes no key is highlighted.
        val activeKey = if (nowMs < engine.bongoKeyUntilMs) engine.bongoActiveKeyIndex else -1
        for (k in 0 until 7) {
            // Key centers step 13 units from -39 to 39 for the seven keys. keyW is a half-width,
            // so each key is 10.4 units wide with 2.6-unit gaps.
            val kx = (-39f + k * 13f) * unit
            val ky = 11.5f * unit
            tmpRect.set(kx - keyW, ky, kx + keyW, ky + keyH)
            fillPaint.color = if (k == activeKey) {
                withAlpha(0xFFF59E0B.toInt(), alphaInt)
            } else {
                withAlpha(0xFFE4E4E7.toInt(), alphaInt)
            }
            // Corner radius 2.4 units, scaled like the rest of the mat.
            canvas.drawRoundRect(tmpRect, 2.4f * unit, 2.4f * unit, fillPaint)
        }
        canvas.restore()
    }

    // ============================================================
    // CORE GRUMPY CAT CHARACTER (single canvas callback)
    // ============================================================

    private fun drawGrumpyCatCharacter(
        canvas: Canvas,
        engine: GrumpyCatEngine,
        config: CatCompanionConfig,
        look: CatAppearance,
        nowMs: Long,
        alphaMul: Float,
        metrics: AnchorMetrics
    ) {
        // Computed once per frame. Every withAlpha call below scales each appearance color's own alpha
        // by this value.
        val alphaInt = (alphaMul * 255).toInt().coerceIn(0, 255)
        // Everything in this method uses character units with the origin at the anchor, y growing
        // downward.
        val mood = engine.mood

        // TAIL -- twitching speed and amplitude depend on mood
        val tailAmp = when (mood) {
            GrumpyMood.DELETE_RAGE_SWAT -> 15f
            GrumpyMood.OVERTIME_FRENZY -> 8.5f
            else -> 8.5f
        }
        // Fast moods wave at 0.018 rad/ms, one cycle in about 349 ms; calm moods use 0.0045, about
        // 1396 ms per cycle.
        val tailFreq = when (mood) {
            GrumpyMood.DELETE_RAGE_SWAT, GrumpyMood.OVERTIME_FRENZY -> 0.018
            else -> 0.0045
        }
        // The same offset moves both control points, the tip by 65% of it, so the tail bends
        // rather than sliding.
        val dynamicTailY = sin(nowMs * tailFreq).toFloat() * tailAmp
        tmpPath.reset()
        // The tail starts at the body's right side at (22, 5) and curls upward toward (35, -31).
        tmpPath.moveTo(22f, 5f)
        tmpPath.cubicTo(
            43f, 3f,
            48f + dynamicTailY, -18f,
            35f + dynamicTailY * 0.65f, -31f
        )
        // Dark ring outline
        strokePaint.strokeWidth = 10.2f
        // Drawn first at 10.2 units; the 7-unit fur stroke on top leaves 1.6 units of outline on
        // each side.
        strokePaint.color = withAlpha(look.outlineColor, alphaInt)
        canvas.drawPath(tmpPath, strokePaint)
        // Inner fur color
        strokePaint.strokeWidth = 7f
        // Masked looks use the accent fur for the tail, matching the ears and arms.
        strokePaint.color = withAlpha(
            if (look.hasDarkMask) look.accentFurColor else look.furColor, alphaInt
        )
        canvas.drawPath(tmpPath, strokePaint)

        // BODY
        if (mood == GrumpyMood.SCRUFF_DRAG) {
            // Elongated hanging body
            tmpRect.set(-20f, -6f, 20f, 36f)
            // Hanging body: a 40 by 42 unit rounded rectangle, filled then outlined.
            fillPaint.color = withAlpha(look.furColor, alphaInt)
            canvas.drawRoundRect(tmpRect, 18f, 18f, fillPaint)
            strokePaint.strokeWidth = 2.6f
            strokePaint.color = withAlpha(look.outlineColor, alphaInt)
            canvas.drawRoundRect(tmpRect, 18f, 18f, strokePaint)
            // Light belly
            tmpRect.set(-11f, 4f, 11f, 29f)
            // The belly uses the muzzle color at 65% of the frame alpha.
            fillPaint.color = withAlpha(look.muzzleColor, (alphaInt * 0.65f).toInt())
            canvas.drawOval(tmpRect, fillPaint)
            // Helpless dynamic legs
            val legSway = sin(nowMs * 0.0200).toFloat() * 3.5f
            for (side in DIRS) {
                val lx = side * 10f
                // Legs hang from y 31, moving up or down by half the sway, at most 1.75 units.
                val ly = 31f + (side * legSway * 0.5f)
                tmpRect.set(lx - 4.5f, ly, lx + 4.5f, ly + 14f)
                fillPaint.color = withAlpha(look.furColor, alphaInt)
                canvas.drawRoundRect(tmpRect, 4.5f, 4.5f, fillPaint)
                strokePaint.strokeWidth = 2.2f
                strokePaint.color = withAlpha(look.outlineColor, alphaInt)
                canvas.drawRoundRect(tmpRect, 4.5f, 4.5f, strokePaint)
            }
        } else {
            // Squatting body
            tmpPath.reset()
            // Closed dome from (-28, 11) to (28, 11); both control points at y -13 put the top of
            // the curve at 0.25 * 11 + 0.75 * -13 = -7.
            tmpPath.moveTo(-28f, 11f)
            tmpPath.cubicTo(-28f, -13f, 28f, -13f, 28f, 11f)
            tmpPath.close()
            fillPaint.color = withAlpha(look.furColor, alphaInt)
            canvas.drawPath(tmpPath, fillPaint)
            // Belly shading/shadow
            tmpPath.reset()
            // Open curve just above the dome's base, stroked in the shadow color.
            tmpPath.moveTo(-25f, 10f)
            tmpPath.cubicTo(-15f, 3f, 15f, 3f, 25f, 10f)
            strokePaint.strokeWidth = 3.5f
            strokePaint.color = withAlpha(look.furShadowColor, alphaInt)
            canvas.drawPath(tmpPath, strokePaint)
            // Body structural border
            tmpPath.reset()
            // The dome path is rebuilt because tmpPath was reused for the belly line in between.
            tmpPath.moveTo(-28f, 11f)
            tmpPath.cubicTo(-28f, -13f, 28f, -13f, 28f, 11f)
            tmpPath.close()
            strokePaint.strokeWidth = 2.6f
            strokePaint.color = withAlpha(look.outlineColor, alphaInt)
            canvas.drawPath(tmpPath, strokePaint)
        }

        // ACCESSORIES -- tie, work badge
        val activeProp = resolveProp(config)
        // Only the tie and badge are drawn in unit space; the cup case is handled in render.
        when (activeProp) {
            CatPropStyle.RED_TIE -> {
                // Tie swings wildly during overtime frenzy, otherwise hangs at a fixed tilt
                val tieSwingDeg = if (mood == GrumpyMood.OVERTIME_FRENZY) {
                    // In frenzy the tie swings ±24 degrees at 0.035 rad/ms, a cycle of about 180
                    // ms; otherwise it hangs at a fixed 9 degrees.
                    sin(nowMs * 0.035).toFloat() * 24f
                } else 9f
                canvas.save()
                // Translating before rotating makes the tie pivot at its knot, (1.5, 1), rather
                // than the body origin.
                canvas.translate(1.5f, 1f)
                canvas.rotate(tieSwingDeg)
                tmpPath.reset()
                // Five-point tie: a 6.4-unit top edge widening to 9.2 units at y 11 and ending in
                // a point at y 16.
                tmpPath.moveTo(-3.2f, 0f)
                tmpPath.lineTo(3.2f, 0f)
                tmpPath.lineTo(4.6f, 11f)
                tmpPath.lineTo(0f, 16f)
                tmpPath.lineTo(-4.6f, 11f)
                tmpPath.close()
                fillPaint.color = withAlpha(0xFFDC2626.toInt(), alphaInt)
                canvas.drawPath(tmpPath, fillPaint)
                strokePaint.strokeWidth = 1.2f
                strokePaint.color = withAlpha(0xFF7F1D1D.toInt(), alphaInt)
                canvas.drawPath(tmpPath, strokePaint)
                canvas.restore()
            }
            CatPropStyle.WORK_BADGE -> {
                strokePaint.strokeWidth = 1.8f
                strokePaint.color = withAlpha(0xFF2563EB.toInt(), alphaInt)
                // Two lanyard lines slant from (±9, -1) to (±1, 8), meeting above the card.
                canvas.drawLine(-9f, -1f, -1f, 8f, strokePaint)
                canvas.drawLine(9f, -1f, 1f, 8f, strokePaint)
                // The card spans 13 by 9.5 units, filled and then outlined.
                tmpRect.set(-6.5f, 7f, 6.5f, 16.5f)
                fillPaint.color = withAlpha(0xFFF8FAFC.toInt(), alphaInt)
                canvas.drawRoundRect(tmpRect, 2f, 2f, fillPaint)
                strokePaint.strokeWidth = 1.2f
                strokePaint.color = withAlpha(0xFF1E40AF.toInt(), alphaInt)
                canvas.drawRoundRect(tmpRect, 2f, 2f, strokePaint)
            }
            else -> { /* MINIMAL draws nothing; ICED_COFFEE is drawn in render() */ }
        }

        // HEAD
        val headSag = when (mood) {
            // Nap lowers the head by a fixed 6.5 units; frenzy bobs ±2.2 units quickly; other
            // moods drift ±1.1 units slowly.
            GrumpyMood.SOUL_OUT_NAP -> 6.5f
            GrumpyMood.OVERTIME_FRENZY -> sin(nowMs * 0.03).toFloat() * 2.2f
            else -> sin(nowMs * 0.0042).toFloat() * 1.1f
        }
        val headCx = 0f
        // Example: in nap the head center sits at -17.5 + 6.5 = -11 units.
        val headCy = -17.5f + headSag
        // Tilt in degrees around the head center; listening wobbles ±1.4 degrees around 8.5.
        val headAngle = when (mood) {
            GrumpyMood.SOUL_OUT_NAP -> -11f // slumping side
            GrumpyMood.SIDE_EYE_JUDGE -> -5.5f // sassy tilt
            GrumpyMood.POKE_ANNOYED -> 7.5f // argumentative
            GrumpyMood.VOICE_LISTENING -> sin(nowMs * 0.014).toFloat() * 1.4f + 8.5f
            GrumpyMood.VOICE_ANNOYED -> -7f
            GrumpyMood.VOICE_STENO -> sin(nowMs * 0.015).toFloat() * 5f
            else -> 0f
        }

        // From here to the head restore, ears, face, eyes and mouth use head space, so the sag and
        // tilt move them together.
        canvas.save()
        canvas.translate(headCx, headCy)
        canvas.rotate(headAngle)

        // EARS
        val earAngle = when (mood) {
            // Ear tilt in degrees; larger values splay the ears further out from the head.
            GrumpyMood.DELETE_RAGE_SWAT -> 32f
            GrumpyMood.EYE_ROLL_SIGH -> 12f
            GrumpyMood.SIDE_EYE_JUDGE -> 12f
            GrumpyMood.POKE_ANNOYED, GrumpyMood.SCRUFF_DRAG -> 25f
            GrumpyMood.OVERTIME_FRENZY -> 19f
            GrumpyMood.VOICE_ANNOYED -> 24f
            else -> 7f
        }

        // Multiplying by side mirrors each ear across the head center.
        for (side in DIRS) {
            canvas.save()
            // Listening overrides the mirrored tilt: the side 1 ear twitches between -8.5 and 0.5
            // degrees while the other holds at 18.
            val eAngle = if (mood == GrumpyMood.VOICE_LISTENING) {
                if (side == 1) -4f + sin(nowMs * 0.028).toFloat() * 4.5f else 18f
            } else earAngle * side
            canvas.rotate(eAngle)
            // Outer edge
            tmpPath.reset()
            // Outer ear triangle from the head's edge up to a point near (±26, -30), relative to
            // the head center.
            tmpPath.moveTo(22f * side, -4f)
            tmpPath.quadTo(26f * side, -30f, 6f * side, -21f)
            tmpPath.close()
            fillPaint.color = withAlpha(if (look.hasDarkMask) look.accentFurColor else look.furColor, alphaInt)
            canvas.drawPath(tmpPath, fillPaint)
            strokePaint.strokeWidth = 2.6f
            strokePaint.color = withAlpha(look.outlineColor, alphaInt)
            canvas.drawPath(tmpPath, strokePaint)
            // Inner ear
            tmpPath.reset()
            // The inner ear sits inside the outer shape, so a band of the outer fill shows around
            // it.
            tmpPath.moveTo(18.5f * side, -6.5f)
            tmpPath.quadTo(21f * side, -23.5f, 9f * side, -17.5f)
            tmpPath.close()
            fillPaint.color = withAlpha(look.earInnerColor, alphaInt)
            canvas.drawPath(tmpPath, fillPaint)
            canvas.restore()
        }

        // VOICE SOUND PULSES expanding wave arcs
        if (mood == GrumpyMood.VOICE_LISTENING || mood == GrumpyMood.VOICE_ANNOYED) {
            // Phase repeats every 900 ms; the three rings are offset by 0.3 of a cycle.
            val pulsePhase = (nowMs % 900L) / 900f
            val ringSkinColor = if (mood == GrumpyMood.VOICE_ANNOYED) 0xFF0284C7.toInt() else 0xFFD97706.toInt()
            for (i in 0 until 3) {
                val phase = (pulsePhase + i * 0.3f) % 1f
                // Alpha peaks mid-phase: at phase 0.5 with alphaInt 255 it is 0.88 * 255 = 224,
                // falling to 0 at phases 0 and 1.
                val ringAlpha = ((1f - 2f * abs(phase - 0.5f)) * 0.88f * alphaInt).toInt().coerceIn(0, 255)
                // Rings are spaced 5.2 units apart and each grows by up to 2.2 units during its
                // phase.
                val ringR = 9.5f + phase * 2.2f + i * 5.2f
                // All rings are centered at (20, -22), beside the head's right ear.
                tmpRect.set(20f - ringR, -22f - ringR, 20f + ringR, -22f + ringR)
                strokePaint.strokeWidth = 1.85f
                strokePaint.color = withAlpha(ringSkinColor, ringAlpha)
                // A 68-degree arc starting at -42 degrees, so only a short open curve faces right.
                canvas.drawArc(tmpRect, -42f, 68f, false, strokePaint)
            }
        }

        // HEAD BASE + FACE
        tmpRect.set(-26.5f, -21f, 26.5f, 21f)
        // The head oval is drawn after the ears, so it covers the ear bases.
        fillPaint.color = withAlpha(look.furColor, alphaInt)
        canvas.drawOval(tmpRect, fillPaint)

        // Face mask / muzzle
        if (look.hasDarkMask) {
            // A dark mask replaces the smaller muzzle oval with a larger accent patch over eyes
            // and mouth.
            tmpRect.set(-16.5f, -10.5f, 16.5f, 14f)
            fillPaint.color = withAlpha(look.accentFurColor, alphaInt)
            canvas.drawOval(tmpRect, fillPaint)
        } else {
            tmpRect.set(-11f, 0.5f, 11f, 13.5f)
            fillPaint.color = withAlpha(look.muzzleColor, alphaInt)
            canvas.drawOval(tmpRect, fillPaint)
        }

        // Tabby stripe pattern
        if (look.pattern == CatPattern.TABBY) {
            // Three short forehead stripes, drawn before the outline and eyes so they sit under
            // them.
            strokePaint.strokeWidth = 2.2f
            strokePaint.color = withAlpha(look.furShadowColor, alphaInt)
            canvas.drawLine(0f, -19.5f, 0f, -12.5f, strokePaint)
            canvas.drawLine(-5.5f, -18.5f, -3.5f, -13f, strokePaint)
            canvas.drawLine(5.5f, -18.5f, 3.5f, -13f, strokePaint)
        }

        // CHEEK WRINKLES
        if (mood == GrumpyMood.EYE_ROLL_SIGH || mood == GrumpyMood.SOUL_OUT_NAP || mood == GrumpyMood.SCRUFF_DRAG || mood == GrumpyMood.VOICE_ANNOYED || mood == GrumpyMood.DEADPAN_IDLE) {
            // Wrinkles appear only in the moods listed; DEADPAN_IDLE uses 0.45 of the frame alpha
            // instead of 0.85.
            strokePaint.strokeWidth = 1.35f
            val baseWrinkleAlpha = if (mood == GrumpyMood.DEADPAN_IDLE) 0.45f else 0.85f
            strokePaint.color = withAlpha(
                if (look.isDarkFur) 0xFF94A3B8.toInt() else 0xFF334155.toInt(),
                (alphaInt * baseWrinkleAlpha).toInt()
            )
            // Parallel folded vector strokes
            canvas.drawLine(14f, -18f, 14f, -11.5f, strokePaint)
            // Three parallel strokes 3.2 units apart on the head's right side.
            canvas.drawLine(17.2f, -17f, 17.2f, -10.5f, strokePaint)
            canvas.drawLine(20.4f, -15.5f, 20.4f, -9.5f, strokePaint)
        }

        // OUTLINE ring
        tmpRect.set(-26.5f, -21f, 26.5f, 21f)
        // Stroked after the fills so the outline covers the edges of the mask, stripes and
        // wrinkles.
        strokePaint.strokeWidth = 2.6f
        strokePaint.color = withAlpha(look.outlineColor, alphaInt)
        canvas.drawOval(tmpRect, strokePaint)

        // WHISKERS
        strokePaint.strokeWidth = 1.25f
        // The first color applies only to the non-custom WHITE_PARTY_A breed; every other
        // appearance uses the second.
        strokePaint.color = withAlpha(
            if (!look.isCustom && config.breed == GrumpyBreed.WHITE_PARTY_A) 0xFF64748B.toInt() else 0xFFE2E8F0.toInt(),
            (0.82f * alphaInt).toInt()
        )
        // Whiskers reach x ±28.5, past the head oval's 26.5 edge, so their tips show outside the
        // outline.
        for (side in DIRS) {
            // Whisker row 1
            canvas.drawLine(16.5f * side, 2f, 28.5f * side, 2.8f, strokePaint)
            // Whisker row 2
            canvas.drawLine(16.5f * side, 5.2f, 27.5f * side, 7.6f, strokePaint)
        }

        // EYES -- grumpy style with lid folds and brows
        drawGrumpyEyes(canvas, engine, look, nowMs, alphaInt, metrics)

        // Monocle extra style
        if (look.hasMonocleOverlay) {
            // Ring centered near the right eye at x 10.5, with a short chain line hanging below
            // it.
            strokePaint.strokeWidth = 1.4f
            strokePaint.color = withAlpha(0xFFD97706.toInt(), alphaInt)
            canvas.drawCircle(10.8f, -1.5f, 8.2f, strokePaint)
            canvas.drawLine(18.5f, 1.0f, 21.0f, 12.0f, strokePaint)
        }

        // NOSE + MOUTH
        // Nose triangle
        tmpPath.reset()
        // The nose uses the paw pad color, so it always matches the paw beans.
        tmpPath.moveTo(-2.3f, 3.6f)
        tmpPath.lineTo(2.3f, 3.6f)
        tmpPath.lineTo(0f, 6.2f)
        tmpPath.close()
        fillPaint.color = withAlpha(look.pawPadColor, alphaInt)
        canvas.drawPath(tmpPath, fillPaint)

        // Dark fur and dark masks get the first color so the mouth contrasts with the face behind
        // it.
        val mouthColor = if (look.isDarkFur || look.hasDarkMask) {
            withAlpha(0xFFD4D4D8.toInt(), alphaInt)
        } else {
            withAlpha(0xFF27272A.toInt(), alphaInt)
        }
        strokePaint.strokeWidth = 1.65f
        strokePaint.color = mouthColor

        // Mouth shape by mood; all moods not listed share the frown curve.
        when (mood) {
            GrumpyMood.OVERTIME_FRENZY, GrumpyMood.SCRUFF_DRAG -> {
                // Wavy panic mouth
                tmpPath.reset()
                tmpPath.moveTo(-5.8f, 9.5f)
                tmpPath.quadTo(-2.9f, 7.2f, 0f, 9.5f)
                tmpPath.quadTo(2.9f, 11.8f, 5.8f, 9.2f)
                canvas.drawPath(tmpPath, strokePaint)
            }
            GrumpyMood.DELETE_RAGE_SWAT -> {
                // Clenched angry fangs
                tmpRect.set(-5.2f, 7.2f, 5.2f, 12.2f)
                fillPaint.color = withAlpha(0xFFBE123C.toInt(), alphaInt)
                canvas.drawRoundRect(tmpRect, 2f, 2f, fillPaint)
                // Both fang triangles are closed subpaths in one path, so a single fill draws
                // both.
                tmpPath.reset()
                tmpPath.moveTo(-3.8f, 7.2f)
                tmpPath.lineTo(-1.8f, 7.2f)
                tmpPath.lineTo(-2.8f, 9.8f)
                tmpPath.close()
                tmpPath.moveTo(1.8f, 7.2f)
                tmpPath.lineTo(3.8f, 7.2f)
                tmpPath.lineTo(2.8f, 9.8f)
                tmpPath.close()
                fillPaint.color = withAlpha(0xFFFFFFFF.toInt(), alphaInt)
                canvas.drawPath(tmpPath, fillPaint)
            }
            // Filled with mouthColor, which already includes the frame alpha.
            GrumpyMood.SIP_AMERICANO -> {
                // Small open mouth while sipping
                fillPaint.color = mouthColor
                canvas.drawCircle(0f, 8.8f, 2f, fillPaint)
            }
            else -> {
                // Classic deadpan frown curve
                tmpPath.reset()
                tmpPath.moveTo(-5.5f, 10.2f)
                tmpPath.quadTo(0f, 6.6f, 5.5f, 10.4f)
                canvas.drawPath(tmpPath, strokePaint)
            }
        }

        // Sleeping drool
        if (mood == GrumpyMood.SOUL_OUT_NAP) {
            // Drool length pulses between 3.5 and 6.7 units.
            val droolGrow = 3.5f + (sin(nowMs * 0.004).toFloat() + 1f) * 1.6f
            strokePaint.strokeWidth = 1.9f
            strokePaint.color = withAlpha(0xFF7DD3FC.toInt(), (alphaInt * 0.85f).toInt())
            canvas.drawLine(4.5f, 9.8f, 4.5f, 9.8f + droolGrow, strokePaint)
        }

        // Angry vein mark
        if (mood == GrumpyMood.DELETE_RAGE_SWAT) {
            // Placed at (-15, -13) in head space, above the left eye, so it tilts with the head.
            drawAngryVeinMark(canvas, -15f, -13f, alphaInt)
        }

        // Closes the head save; the body scale is undone later by render.
        canvas.restore() // Head
    }

    // ============================================================
    // GRUMPY EYES
    // ============================================================

    private fun drawGrumpyEyes(
        canvas: Canvas,
        engine: GrumpyCatEngine,
        look: CatAppearance,
        nowMs: Long,
        alphaInt: Int,
        metrics: AnchorMetrics
    ) {
        // Called inside the head transform, so eye coordinates are relative to the head center.
        val mood = engine.mood
        // Nap keeps the eyes shut whatever blinkUntilMs says.
        val isBlinking = nowMs < engine.blinkUntilMs ||
                mood == GrumpyMood.SOUL_OUT_NAP

        // Each eye spans y -8.6 to 4.2 (height 12.8) and 13.2 units across, centered at the EYE_XS
        // values.
        val eyeTopY = -8.6f
        val eyeW = 13.2f
        val eyeH = 12.8f
        val eyeBotY = eyeTopY + eyeH

        // Sipping also closes the eyes, though it is not treated as blinking.
        if (isBlinking || mood == GrumpyMood.SIP_AMERICANO) {
            // CLOSED EYES
            strokePaint.strokeWidth = 2.3f
            strokePaint.color = withAlpha(
                if (look.isDarkFur) look.irisLeftColor else 0xFF27272A.toInt(),
                alphaInt
            )
            // Both closed lids sit on one line at y -1.5, with a 0.5-unit droop at the right end.
            val lidY = -1.5f
            for (ex in EYE_XS) {
                // Thick bold flatline crease
                canvas.drawLine(ex - 6.0f, lidY, ex + 6.0f, lidY + 0.5f, strokePaint)
                // Dark under-shadow below the closed eye
                strokePaint.strokeWidth = 1.4f
                // The under-eye arc uses the bag color at 70% of the frame alpha.
                strokePaint.color = withAlpha(look.eyeBagColor, (alphaInt * 0.7f).toInt())
                tmpRect.set(ex - 5.5f, lidY + 1.7f, ex + 5.5f, lidY + 6f)
                canvas.drawArc(tmpRect, 15f, 150f, false, strokePaint)
                // The shared paint is set back to the crease width and color so the next eye's
                // crease matches the first.
                strokePaint.strokeWidth = 2.3f
                strokePaint.color = withAlpha(
                    if (look.isDarkFur) look.irisLeftColor else 0xFF27272A.toInt(),
                    alphaInt
                )
            }
        } else {
            // OPEN EYES with Pupil Tracker
            val rawXOffset = if (mood == GrumpyMood.SIDE_EYE_JUDGE || mood == GrumpyMood.POKE_ANNOYED) {
                // Fixed glances override tracking; only moods without a fixed value follow the
                // look target.
                3.8f // judgemental side glance
            } else if (mood == GrumpyMood.VOICE_LISTENING) {
                2.6f
            } else if (mood == GrumpyMood.VOICE_ANNOYED) {
                -2.4f
            } else if (mood == GrumpyMood.EYE_ROLL_SIGH) {
                0f
            } else {
                // Track the current look target
                ((engine.lookTargetX - metrics.anchorX) * 0.012f / metrics.unitPx).coerceIn(-2.8f, 2.8f)
            }
            // Vertical offsets follow the same rule. With tracking, a target 200 px right of the
            // anchor at unitPx 2.5 moves the pupil 200 * 0.012 / 2.5 = 0.96 units; x is clamped to
            // ±2.8 and y to -1.2..2.2.
            val rawYOffset = if (mood == GrumpyMood.SIDE_EYE_JUDGE || mood == GrumpyMood.POKE_ANNOYED) {
                -0.6f
            } else if (mood == GrumpyMood.VOICE_LISTENING) {
                -2.1f
            } else if (mood == GrumpyMood.VOICE_ANNOYED) {
                -3.6f
            } else if (mood == GrumpyMood.EYE_ROLL_SIGH) {
                -4.2f // Eyes rolled upward
            } else {
                ((engine.lookTargetY - metrics.anchorY) * 0.008f / metrics.unitPx).coerceIn(-1.2f, 2.2f)
            }
            // The lid edge sits at eyeTopY + 12.8 * fraction: 0.5 gives -2.2, 0.55 gives about
            // -1.56, 0.36 gives about -3.99. A smaller fraction raises the lid and shows more eye.
            val lidFraction = when (mood) {
                GrumpyMood.SIDE_EYE_JUDGE,
                GrumpyMood.VOICE_ANNOYED -> 0.55f
                GrumpyMood.VOICE_LISTENING,
                GrumpyMood.SCRUFF_DRAG -> 0.42f
                GrumpyMood.DELETE_RAGE_SWAT -> 0.36f
                else -> 0.5f
            }

            // Index 0 is the left eye at x -10.5, which picks the left iris color and the left
            // brow slant.
            for ((idx, ex) in EYE_XS.withIndex()) {
                // 1) Eye bag fold below the eye
                strokePaint.strokeWidth = 1.7f
                // Drawn before the clip so the bag fold can lie outside the eye oval.
                strokePaint.color = withAlpha(look.eyeBagColor, (alphaInt * 0.85f).toInt())
                tmpRect.set(
                    ex - eyeW * 0.5f + 0.5f,
                    eyeTopY + 2.2f,
                    ex + eyeW * 0.5f - 0.5f,
                    6.6f
                )
                // A 136-degree arc from 22 degrees traces only the lower part of the bag
                // rectangle.
                canvas.drawArc(tmpRect, 22f, 136f, false, strokePaint)

                // 2) Create eye clipping oval boundary
                tmpRect.set(
                    ex - eyeW * 0.5f,
                    eyeTopY,
                    ex + eyeW * 0.5f,
                    eyeBotY
                )
                // The save before clipPath lets the restore after the lid drop the clip, so the
                // outline drawn later is not clipped.
                canvas.save()
                tmpPath.reset()
                tmpPath.addOval(tmpRect, Path.Direction.CW)
                canvas.clipPath(tmpPath)

                // 3) Draw sclera whites
                fillPaint.color = withAlpha(look.scleraColor, alphaInt)
                // Inside the clip, so the sclera and everything after it up to the restore stay
                // within the eye oval.
                canvas.drawOval(tmpRect, fillPaint)

                // 4) Draw iris
                val irisBase = if (idx == 0) look.irisLeftColor else look.irisRightColor
                // The pupil center is shifted up 2.2 units: with no offset it sits at -2.2,
                // exactly on the lid edge for fraction 0.5, so the lid hides its upper half.
                val pupilCx = ex + rawXOffset
                val pupilCy = rawYOffset - 2.2f

                // Rage shrinks the iris from 4.5 to 3.8 units and narrows the pupil below.
                val irisSize = if (mood == GrumpyMood.DELETE_RAGE_SWAT) 3.8f else 4.5f
                fillPaint.color = withAlpha(irisBase, alphaInt)
                canvas.drawCircle(pupilCx, pupilCy, irisSize, fillPaint)

                // 5) Draw pupil slot
                val pW = if (mood == GrumpyMood.DELETE_RAGE_SWAT) 1.5f else 2.5f
                val pH = if (mood == GrumpyMood.DELETE_RAGE_SWAT) 3.4f else 3.1f
                // pW and pH are half-sizes: a normal pupil is 5 by 6.2 units, the rage pupil 3 by
                // 6.8.
                tmpRect.set(pupilCx - pW, pupilCy - pH, pupilCx + pW, pupilCy + pH)
                fillPaint.color = withAlpha(look.pupilColor, alphaInt)
                canvas.drawOval(tmpRect, fillPaint)

                // 6) Tiny window glimmer
                fillPaint.color = withAlpha(0xFFFFFFFF.toInt(), (alphaInt * 0.85f).toInt())
                // The highlight sits up and left of the pupil center, at 85% of the frame alpha.
                canvas.drawCircle(pupilCx - 1.2f, pupilCy - 1.3f, 0.95f, fillPaint)

                // 7) Heavy upper lid with slanted brow line, still inside the eye clip
                val baseBrowY = eyeTopY + eyeH * lidFraction
                // Half the height difference between the outer and inner brow ends
                val browSlant = when {
                    // The right end sits at baseBrowY + slant and the left at baseBrowY - slant.
                    // Rage on the left eye uses 2.2, putting its right (inner) end 4.4 units lower
                    // than its outer end; the right eye mirrors it.
                    mood == GrumpyMood.DELETE_RAGE_SWAT -> if (idx == 0) 2.2f else -2.2f
                    mood == GrumpyMood.SCRUFF_DRAG -> if (idx == 0) -2.0f else 2.0f
                    mood == GrumpyMood.SIDE_EYE_JUDGE && idx == 1 -> -1.6f
                    idx == 0 -> -0.7f
                    else -> 0.7f
                }

                // The lid path overshoots the eye by 2 units at the sides and 3 above, and the
                // clip trims it to the eye oval.
                tmpPath.reset()
                // Top boundary above the eye
                tmpPath.moveTo(ex - eyeW * 0.5f - 2.0f, eyeTopY - 3.0f)
                tmpPath.lineTo(ex + eyeW * 0.5f + 2.0f, eyeTopY - 3.0f)
                // Slanted lower edge of the lid
                tmpPath.lineTo(ex + eyeW * 0.5f + 2.0f, baseBrowY + browSlant)
                tmpPath.lineTo(ex - eyeW * 0.5f - 2.0f, baseBrowY - browSlant)
                tmpPath.close()

                // Fill the lid with the face color
                fillPaint.color = withAlpha(if (look.hasDarkMask) look.accentFurColor else look.furColor, alphaInt)
                // Filled with the face color so the lid hides the sclera and iris above the
                // slanted edge.
                canvas.drawPath(tmpPath, fillPaint)

                // Stroke the frown line along the lid edge
                strokePaint.strokeWidth = 2.1f
                // The brow line is stroked along the lid edge, running 1 unit past the eye on each
                // side before clipping.
                val browColor = if (look.isDarkFur) 0xFFE5E7EB.toInt() else 0xFF18181B.toInt()
                strokePaint.color = withAlpha(browColor, alphaInt)
                canvas.drawLine(
                    ex - eyeW * 0.5f - 1.0f,
                    baseBrowY - browSlant,
                    ex + eyeW * 0.5f + 1.0f,
                    baseBrowY + browSlant,
                    strokePaint
                )
                // Removes the eye clip; the outline below is drawn unclipped.
                canvas.restore()

                // Outlining the eye white sphere
                tmpRect.set(ex - eyeW * 0.5f, eyeTopY, ex + eyeW * 0.5f, eyeBotY)
                strokePaint.strokeWidth = 1.25f
                // The base colors are partly transparent, and withAlpha scales their own alpha
                // again by the frame alpha.
                strokePaint.color = withAlpha(
                    if (look.isDarkFur) 0x88E5E7EB.toInt() else 0x8818181B.toInt(),
                    alphaInt
                )
                canvas.drawOval(tmpRect, strokePaint)
            }
        }
    }

    // ============================================================
    // ICED COFFEE PROP
    // ============================================================

    private fun drawIcedAmericanoCup(
        canvas: Canvas, cx: Float, cy: Float, u: Float, alphaMul: Float
    ) {
        // All cup sizes are multiplied by u because this is drawn in pixel space after the body
        // scale is undone.
        val a = (alphaMul * 255).toInt().coerceIn(0, 255)
        canvas.save()
        // The origin moves to the cup center, so every shape below is relative to it.
        canvas.translate(cx, cy)

        // Straw
        strokePaint.strokeWidth = 2.0f * u
        strokePaint.color = withAlpha(0xFF15803D.toInt(), a)
        // The straw is two strokes: up and right from the lid, then a short bend further right.
        canvas.drawLine(1f * u, -8f * u, 4.5f * u, -16f * u, strokePaint)
        canvas.drawLine(4.5f * u, -16f * u, 8.5f * u, -15.5f * u, strokePaint)

        // Cup body
        tmpRect.set(-7f * u, -8f * u, 7f * u, 9f * u)
        // The cup body is 14 by 17 units; its base color is partly transparent before frame alpha
        // is applied.
        fillPaint.color = withAlpha(0xEE451A03.toInt(), a)
        canvas.drawRoundRect(tmpRect, 2.5f * u, 2.5f * u, fillPaint)

        // Highlights inside the coffee
        tmpRect.set(-4.2f * u, -4.5f * u, -0.5f * u, -1f * u)
        // Both highlight rectangles share one fill color, so the paint is set only once for the
        // two.
        fillPaint.color = withAlpha(0xBBF8FAFC.toInt(), a)
        canvas.drawRoundRect(tmpRect, 1f * u, 1f * u, fillPaint)

        tmpRect.set(0.8f * u, -3.5f * u, 4.3f * u, 0f)
        canvas.drawRoundRect(tmpRect, 1f * u, 1f * u, fillPaint)

        // Crisp outline
        tmpRect.set(-7f * u, -8f * u, 7f * u, 9f * u)
        strokePaint.strokeWidth = 1.5f * u
        strokePaint.color = withAlpha(0xFFE2E8F0.toInt(), a)
        canvas.drawRoundRect(tmpRect, 2.5f * u, 2.5f * u, strokePaint)
        // The rim line spans ±8.2 units, past the cup's ±7 sides, so it reads as a lid.
        canvas.drawLine(-8.2f * u, -8f * u, 8.2f * u, -8f * u, strokePaint)

        canvas.restore()
    }

    // ============================================================
    // FLOATING SPIRIT SOUL
    // ============================================================

    private fun drawFloatingCatSoul(
        canvas: Canvas, cx: Float, baseCy: Float, u: Float, nowMs: Long,
        alphaMul: Float = 1f
    ) {
        // Bob and sway use different rates, so the soul drifts in a loop of up to ±5 units
        // vertically and ±3.5 horizontally.
        val bobY = sin(nowMs * 0.0045).toFloat() * 5.0f * u
        val swayX = cos(nowMs * 0.0035).toFloat() * 3.5f * u
        val a = (alphaMul * 255f).toInt().coerceIn(0, 255)

        canvas.save()
        // The whole soul shape moves with the bob and sway, relative to the given center.
        canvas.translate(cx + swayX, baseCy + bobY)

        tmpPath.reset()
        // Rounded top rising to y -12, with two lower lobes meeting at a notch at (0, 9).
        tmpPath.moveTo(-10f * u, 8f * u)
        tmpPath.quadTo(-12f * u, -10f * u, 0f * u, -12f * u)
        tmpPath.quadTo(12f * u, -10f * u, 10f * u, 8f * u)
        tmpPath.quadTo(5f * u, 14f * u, 0f * u, 9f * u)
        tmpPath.quadTo(-5f * u, 14f * u, -10f * u, 8f * u)
        tmpPath.close()

        // Fill and stroke colors carry their own partial alpha, further scaled by alphaMul.
        fillPaint.color = withAlpha(0x88E0F2FE.toInt(), a)
        canvas.drawPath(tmpPath, fillPaint)
        strokePaint.strokeWidth = 1.4f * u
        strokePaint.color = withAlpha(0xAA38BDF8.toInt(), a)
        canvas.drawPath(tmpPath, strokePaint)
        canvas.restore()
    }

    // ============================================================
    // VISUAL EFFECTS PRIMITIVES
    // ============================================================

    private fun drawAngryVeinMark(canvas: Canvas, x: Float, y: Float, alphaInt: Int) {
        // Two mirrored L-shaped strokes around (x, y); the second is the first rotated half a turn
        // about the center.
        strokePaint.strokeWidth = 1.8f
        strokePaint.color = withAlpha(0xFFEF4444.toInt(), alphaInt)
        canvas.drawLine(x - 4f, y - 1.5f, x - 1.2f, y - 1.5f, strokePaint)
        canvas.drawLine(x - 1.2f, y - 1.5f, x - 1.2f, y - 4.2f, strokePaint)
        canvas.drawLine(x + 4f, y + 1.5f, x + 1.2f, y + 1.5f, strokePaint)
        canvas.drawLine(x + 1.2f, y + 1.5f, x + 1.2f, y + 4.2f, strokePaint)
    }

    private fun drawElasticBezierArm(
        canvas: Canvas,
        sx: Float, sy: Float, ex: Float, ey: Float,
        unit: Float,
        furColor: Int, padColor: Int, outlineColor: Int,
        bendSign: Float,
        showClaws: Boolean
    ) {
        // Arm vector from shoulder (sx, sy) to paw (ex, ey), all in canvas pixels.
        val dx = ex - sx
        val dy = ey - sy
        // The 0.01 floor keeps the perpendicular below from dividing by zero when the paw sits on
        // the shoulder.
        val rawLen = hypot(dx, dy).coerceAtLeast(0.01f)
        // Bend grows with length but is clamped: with unit 2, a 100 px arm bends 13 px, while a 20
        // px arm gives 2.6, raised to 7.
        val bend = (rawLen * 0.13f).coerceIn(3.5f * unit, 20f * unit) * bendSign
        // The control point is the midpoint pushed sideways by bend; bendSign picks the side.
        val cx = (sx + ex) * 0.5f + bend
        // Vertically it sits 38% of the way down from the higher end.
        val cy = min(sy, ey) + abs(dy) * 0.38f

        // Long or clawed arms get the full cartoon limb
        val isStretched = rawLen > 11.5f * unit || showClaws

        // Arms up to 11.5 units long without claws are drawn as a thick rope with a round paw cap.
        if (!isStretched) {
            // SHORT ROPE SEGMENT -- thick bezier connection
            tmpPath.reset()
            tmpPath.moveTo(sx, sy)
            tmpPath.quadTo(cx, cy, ex, ey)

            // Two strokes on one path: 13 units of outline under 10 units of fur leave a 1.5-unit
            // border on each side.
            strokePaint.strokeWidth = 13.0f * unit
            strokePaint.color = outlineColor
            canvas.drawPath(tmpPath, strokePaint)
            strokePaint.strokeWidth = 10.0f * unit
            strokePaint.color = furColor
            canvas.drawPath(tmpPath, strokePaint)

            // Furry paw puff tip cap
            tmpRect.set(ex - 7.4f * unit, ey - 5.6f * unit, ex + 7.4f * unit, ey + 5.6f * unit)
            // The paw cap is a 14.8 by 11.2 unit oval centered on the paw point.
            fillPaint.color = furColor
            canvas.drawOval(tmpRect, fillPaint)
            strokePaint.strokeWidth = 1.9f * unit
            strokePaint.color = outlineColor
            canvas.drawOval(tmpRect, strokePaint)

            // Minimal toe lines
            strokePaint.strokeWidth = 1.2f * unit
            // The toe lines reduce the outline's own alpha to 65% of it, which already includes
            // the effect alpha.
            strokePaint.color = withAlpha(outlineColor, (255 * 0.65f).toInt())
            canvas.drawLine(ex - 2.2f * unit, ey + 1.2f * unit, ex - 2.2f * unit, ey + 4.8f * unit, strokePaint)
            canvas.drawLine(ex + 2.2f * unit, ey + 1.2f * unit, ex + 2.2f * unit, ey + 4.8f * unit, strokePaint)
        } else {
            // STRETCHED CARTOON ARM
            val perpX = -dy / rawLen
            // Unit perpendicular to the straight shoulder-to-paw line, used to widen the limb on
            // both sides.
            val perpY = dx / rawLen

            // Limb half-widths at shoulder, paw and middle
            val shoulderHalfW = 6.2f * unit
            val pawHalfW = 4.6f * unit
            val midHalfW = 5.3f * unit

            // Drop shadow offset
            val ox = 1.5f * unit
            // The drop shadow is the limb shape shifted 1.5 units right and 3 down.
            val oy = 3.0f * unit

            tmpPath.reset()
            // The outline goes out along one side of the curve, across the paw end, and back along
            // the other side, tapering from 6.2 to 4.6 units half-width.
            tmpPath.moveTo(sx + perpX * shoulderHalfW + ox, sy + perpY * shoulderHalfW + oy)
            tmpPath.quadTo(cx + perpX * midHalfW + ox, cy + perpY * midHalfW + oy, ex + perpX * pawHalfW + ox, ey + perpY * pawHalfW + oy)
            tmpPath.lineTo(ex - perpX * pawHalfW + ox, ey - perpY * pawHalfW + oy)
            tmpPath.quadTo(cx - perpX * midHalfW + ox, cy - perpY * midHalfW + oy, sx - perpX * shoulderHalfW + ox, sy - perpY * shoulderHalfW + oy)
            tmpPath.close()
            // Shadow alpha is 18% of the fur color's alpha, so a faded arm casts a faded shadow.
            fillPaint.color = withAlpha(0xFF000000.toInt(), (Color.alpha(furColor) * 0.18f).toInt())
            canvas.drawPath(tmpPath, fillPaint)

            // Shadow under the paw
            val dropX = ex + ox
            val dropY = ey + oy
            // Reuses the shadow paint for a circle the size of the paw icon under its end.
            canvas.drawCircle(dropX, dropY, 9.4f * unit, fillPaint)

            tmpPath.reset()
            // The same limb shape again without the offset, filled with fur and then outlined.
            tmpPath.moveTo(sx + perpX * shoulderHalfW, sy + perpY * shoulderHalfW)
            tmpPath.quadTo(cx + perpX * midHalfW, cy + perpY * midHalfW, ex + perpX * pawHalfW, ey + perpY * pawHalfW)
            tmpPath.lineTo(ex - perpX * pawHalfW, ey - perpY * pawHalfW)
            tmpPath.quadTo(cx - perpX * midHalfW, cy - perpY * midHalfW, sx - perpX * shoulderHalfW, sy - perpY * shoulderHalfW)
            tmpPath.close()

            fillPaint.color = furColor
            canvas.drawPath(tmpPath, fillPaint)
            strokePaint.strokeWidth = 2.2f * unit
            strokePaint.color = outlineColor
            canvas.drawPath(tmpPath, strokePaint)

            // Shoulder cap hiding the outline at the origin
            fillPaint.color = furColor
            // Covers the outline where the limb meets the shoulder so the arm joins the body
            // without a seam.
            canvas.drawCircle(sx, sy, shoulderHalfW * 0.92f, fillPaint)

            // Highlight stroke along the arm
            tmpPath.reset()
            tmpPath.moveTo(sx, sy)
            // Highlight stroke at 14% of the fur alpha, following the center line with a slight
            // extra bend.
            tmpPath.quadTo(cx + bend * 0.12f, cy, ex, ey)
            strokePaint.strokeWidth = 2.0f * unit
            strokePaint.color = withAlpha(0xFFFFFFFF.toInt(), (Color.alpha(furColor) * 0.14f).toInt())
            canvas.drawPath(tmpPath, strokePaint)

            // Paw oriented along the arm's end tangent
            val targetAngle = Math.toDegrees(atan2((ey - cy).toDouble(), (ex - cx).toDouble())).toFloat() + 90f
            // targetAngle is the end tangent's angle plus 90 degrees; this turns the paw icon's
            // upward toes to point along the arm, away from the shoulder.
            canvas.save()
            canvas.rotate(targetAngle, ex, ey)
            // Drawn last because drawPawPadIcon overwrites tmpPath and tmpRect.
            drawPawPadIcon(canvas, ex, ey, 9.4f * unit, padColor, furColor, outlineColor, showClaws)
            canvas.restore()
        }
    }

    /**
     * Draws a paw of the given radius centered on (cx, cy), with toes toward negative y. All
     * offsets scale with radius, and the shared paints and scratch objects are left holding the
     * last values used.
     */
    private fun drawPawPadIcon(
        canvas: Canvas, cx: Float, cy: Float, radius: Float,
        padColor: Int, furColor: Int, outlineColor: Int, showClaws: Boolean
    ) {
        // Paw backing circle and outline, skipped when fully transparent
        if (Color.alpha(furColor) > 0) {
            // The backing circle is drawn only when furColor has some alpha; the paw stamps fade
            // it with the pad.
            fillPaint.color = furColor
            canvas.drawCircle(cx, cy, radius, fillPaint)
        }
        if (Color.alpha(outlineColor) > 0) {
            // Outline width is 16% of the radius, so it scales with the paw.
            strokePaint.strokeWidth = 0.16f * radius
            strokePaint.color = outlineColor
            canvas.drawCircle(cx, cy, radius, strokePaint)
        }

        // Main pad
        tmpRect.set(cx - radius * 0.46f, cy - radius * 0.1f, cx + radius * 0.46f, cy + radius * 0.58f)
        // The main pad is an oval below center, 0.92 radius wide, from 0.1 above to 0.58 below the
        // center.
        fillPaint.color = padColor
        canvas.drawOval(tmpRect, fillPaint)

        // Distributed 3 toe beans
        val beanR = radius * 0.2f
        // Three beans at offsets from BEAN_OX and BEAN_OY times the radius, each 0.2 of the radius
        // across.
        for (i in BEAN_OX.indices) {
            // Bean positions scale with radius: at radius 10 the side beans sit 4.6 px out and 3.6
            // px up.
            val bx = cx + BEAN_OX[i] * radius
            val by = cy + BEAN_OY[i] * radius
            fillPaint.color = padColor
            canvas.drawCircle(bx, by, beanR, fillPaint)

            if (showClaws) {
                tmpPath.reset()
                // Each claw is a small triangle from just above the bean to 2.1 bean radii above
                // its center.
                tmpPath.moveTo(bx - beanR * 0.45f, by - beanR * 0.8f)
                tmpPath.lineTo(bx + beanR * 0.45f, by - beanR * 0.8f)
                tmpPath.lineTo(bx, by - beanR * 2.1f)
                tmpPath.close()
                fillPaint.color = 0xFFFFFFFF.toInt()
                canvas.drawPath(tmpPath, fillPaint)
            }
        }
    }

    // ============================================================
    // UI FORM SURFACES
    // ============================================================

    private fun drawComboTag(canvas: Canvas, label: String, x: Float, y: Float, density: Float) {
        textPaint.textSize = 10.5f * density
        val textW = textPaint.measureText(label)
        val padX = 7f * density
        val padY = 4f * density
        val tagW = textW + padX * 2f
        val tagH = 18f * density

        // Clamp to canvas
        val safeX = (x - tagW * 0.5f).coerceIn(8f * density, (canvas.width - tagW - 8f * density).coerceAtLeast(8f * density))
        tmpRect.set(safeX, y.coerceAtLeast(6f * density), safeX + tagW, y.coerceAtLeast(6f * density) + tagH)

        fillPaint.color = 0xEE18181B.toInt()
        canvas.drawRoundRect(tmpRect, tagH * 0.5f, tagH * 0.5f, fillPaint)

        textPaint.color = 0xFFFBBF24.toInt()
        canvas.drawText(label, safeX + padX, tmpRect.bottom - padY * 1.25f, textPaint)
    }

    /**
     * Centers a one-line bubble over the anchor, clamps it inside the canvas, and places the text
     * inside it.
     */
    private fun drawSpeechBubble(
        canvas: Canvas,
        message: String,
        anchorX: Float,
        anchorY: Float,
        canvasWidth: Float,
        density: Float
    ) {
        textPaint.textSize = 10.6f * density
        // Width is measured at the size just set; the message is never wrapped.
        val textW = textPaint.measureText(message)
        val padX = 9f * density
        val bubbleW = textW + padX * 2f
        val bubbleH = 21f * density

        // The upper bound is raised to the lower one when the bubble is wider than the canvas,
        // keeping coerceIn's range valid and pinning the bubble 12 dp from the left. With width
        // 1080, density 3 and bubbleW 300 the left edge stays within 36..744.
        val safeX = (anchorX - bubbleW * 0.5f).coerceIn(12f * density, (canvasWidth - bubbleW - 12f * density).coerceAtLeast(12f * density))
        // The bottom sits 3 dp above the anchor; near the top it is held 6 dp from the canvas
        // edge.
        val safeY = (anchorY - bubbleH - 3f * density).coerceAtLeast(6f * density)

        tmpRect.set(safeX, safeY, safeX + bubbleW, safeY + bubbleH)
        fillPaint.color = 0xD818181B.toInt()
        canvas.drawRoundRect(tmpRect, bubbleH * 0.5f, bubbleH * 0.5f, fillPaint)

        textPaint.color = 0xFFF8FAFC.toInt()
        textPaint.getFontMetrics(reusableFontMetrics)
        // Centers the font's top-to-bottom box in the bubble. With bubbleH 63, top -30 and bottom
        // 8: (63 - 38) / 2 + 30 = 42.5 below safeY.
        val textBaseY = safeY + (bubbleH - (reusableFontMetrics.bottom - reusableFontMetrics.top)) * 0.5f - reusableFontMetrics.top
        canvas.drawText(message, safeX + padX, textBaseY, textPaint)
    }

    // ============================================================
    // UTILITIES & MAPPING
    // ============================================================

    private fun resolveProp(config: CatCompanionConfig): CatPropStyle {
        // An explicit style wins; only AUTO falls back to the per-breed choice.
        if (config.propStyle != CatPropStyle.AUTO) return config.propStyle
        // As an expression over an enum, this when must cover every breed, so adding a breed needs
        // a branch here.
        return when (config.breed) {
            GrumpyBreed.BLACK_WORKER -> CatPropStyle.RED_TIE
            GrumpyBreed.ORANGE_SLACKER -> CatPropStyle.ICED_COFFEE
            GrumpyBreed.SIAMESE_GLOOM -> CatPropStyle.WORK_BADGE
            GrumpyBreed.WHITE_PARTY_A -> CatPropStyle.MINIMAL
        }
    }

    /**
     * Multiplies a color's existing alpha by alpha / 255 and keeps its color channels unchanged.
     */
    private fun withAlpha(argb: Int, alpha: Int): Int {
        val originalAlpha = Color.alpha(argb)
        // Integer math: original 255 with alpha 128 gives 128; original 200 with 128 gives 25600 /
        // 255 = 100. Out-of-range results are clamped.
        val finalAlpha = (originalAlpha * alpha / 255).coerceIn(0, 255)
        return (argb and 0x00FFFFFF) or (finalAlpha shl 24)
    }

    private companion object {
        /**
         * Side multipliers: -1 for left and 1 for right, used to mirror legs, ears and whiskers.
         */
        val DIRS = intArrayOf(-1, 1)
        /**
         * Eye centers in head units, 10.5 either side of the head center.
         */
        val EYE_XS = floatArrayOf(-10.5f, 10.5f)
        /**
         * Bean offsets as fractions of the paw radius; the middle bean sits highest.
         */
        val BEAN_OX = floatArrayOf(-0.46f, 0f, 0.46f)
        val BEAN_OY = floatArrayOf(-0.36f, -0.52f, -0.36f)
    }
}
