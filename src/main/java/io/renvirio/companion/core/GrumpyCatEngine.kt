/*
 * Runs a grumpy cat companion as a time-driven state machine for mood, paw strikes and short-lived
 * effects. Input handlers for key presses, voice activity, pokes, scruff drags, password-field
 * changes and manual triggers set the mood, expiry times, paw targets, bubble text and effect
 * lists. step() then advances everything once per frame using the caller's nowMs. All methods take
 * times in the caller's milliseconds and expect the same clock base as startMs. Drawing code reads
 * the public state, and can call hasFastMotion to decide whether to keep redrawing quickly.
 */
package io.renvirio.companion.core

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * 暴躁猫的「灵魂状态机」：表情与爪子物理动画。
 */
class GrumpyCatEngine(startMs: Long = 0L) {

    companion object {
        /**
         * Length of one 60 Hz reference frame; step() divides elapsed time by it so every easing
         * and decay rate is written per reference frame.
         */
        private const val FRAME_MS = 16.67f
        /**
         * step() sets giantSlap to null once the mark is this old; the constant is public, so
         * drawing code can read it too.
         */
        const val SLAP_LIFE_MS = 1350L
        /**
         * step() removes a paw stamp once its age reaches this value.
         */
        const val STAMP_LIFE_MS = 540L
    }

    /**
     * A moodUntilMs of 0 means no timed expiry, so step() leaves such a mood only through the
     * voice timeout, the password rules or an input handler.
     */
    var mood: GrumpyMood = GrumpyMood.DEADPAN_IDLE
        private set
    var moodUntilMs: Long = 0L
        private set
    /**
     * Each paw's x/y is eased toward a rest point or toward targetX/targetY in step(); downUntilMs
     * mirrors the strike deadline.
     */
    val leftPaw = PawJointState()
    val rightPaw = PawJointState()
    /**
     * Which paw is mid-strike; step() clears it once nowMs reaches activePawUntilMs.
     */
    var activePaw: ActivePaw = ActivePaw.NONE
        private set
    var activePawUntilMs: Long = 0L
        private set
    /**
     * 0 means no voice session is running; otherwise the session's age decides between listening
     * and annoyed at the 4 s mark.
     */
    var voiceSessionStartMs: Long = 0L
        private set
    /**
     * Starts far in the past, so the first voice event always opens a new session.
     */
    var lastVoiceActivityMs: Long = -10_000L
        private set
    /**
     * Limits the annoyed puff glyph and bubble to once per voice session; it is reset whenever a
     * new session starts.
     */
    private var annoyedGlyphShownForSession: Boolean = false
    /**
     * onKeyImpulse keeps at most 5 stamps, dropping the oldest; step() expires them after
     * STAMP_LIFE_MS.
     */
    val pawStamps: MutableList<PawStampEffect> = mutableListOf()
    val glyphs: MutableList<FloatingGlyph> = mutableListOf()
    var giantSlap: GiantSlapMark? = null
        private set
    /**
     * Set to 8 by a rage swat; step() multiplies it by 0.82 per reference frame and zeroes it at
     * 0.25 or below.
     */
    var shakePx: Float = 0f
        private set
    /**
     * Only say() replaces the text and only an accepted key press blanks it; bubbleUntilMs is the
     * display deadline.
     */
    var bubbleText: String = ""
        private set
    var bubbleUntilMs: Long = 0L
        private set

    /**
     * Hand point of the latest accepted key press; only onKeyImpulse sets the look target.
     */
    var lookTargetX: Float = 0f
        private set
    var lookTargetY: Float = 0f
        private set

    /**
     * step() starts a 165 ms blink when randomVal is below 0.008 and no blink is running.
     */
    var blinkUntilMs: Long = 0L
        private set

    /**
     * Combined with config.privacyEyeCover, this decides whether voice and key input is muted and
     * the mood held at PASSWORD_DISDAIN.
     */
    var passwordFieldActive: Boolean = false
        private set

    /**
     * Counts key presses that each land within 520 ms of the previous one; at 12 or more the cat
     * goes into OVERTIME_FRENZY.
     */
    var combo: Int = 0
        private set
    private var lastTapMs: Long = -5000L
    /**
     * Counts pokes within 1200 ms of each other; it is set back to 0 when a rage swat fires.
     */
    var pokeStreak: Int = 0
        private set
    private var lastPokeMs: Long = -5000L
    /**
     * One of seven desk keys (0..6) taken from the hit x, or -1 before any key press; the key
     * stays lit until bongoKeyUntilMs.
     */
    var bongoActiveKeyIndex: Int = -1
        private set
    var bongoKeyUntilMs: Long = 0L
        private set
    /**
     * Pendulum angle in degrees for the scruff drag; it is clamped to ±30 while dragging and
     * springs back to 0 in step() afterwards.
     */
    var dragSwingDeg: Float = 0f
        private set
    private var dragSwingVel: Float = 0f
    /**
     * Base for the nap and timed-expression idle timers in step().
     */
    var lastInputMs: Long = startMs
        private set

    /**
     * The first scheduled idle expression cannot fire until 16 s after construction; after that,
     * expressions are spaced by config.timedExpressionSec.
     */
    private var nextTimedExprMs: Long = startMs + 16_000L
    /**
     * 0 means step() has not run yet, so the first call uses exactly one reference frame as its
     * dt.
     */
    private var lastStepMs: Long = 0L

    /**
     * Returns early when the flag is unchanged, so repeated calls do not clear paws or reset the
     * mood again; with privacyEyeCover off, entering a password field only records the flag.
     */
    fun setPasswordProtection(isPassword: Boolean, config: CatCompanionConfig, nowMs: Long) {
        if (passwordFieldActive == isPassword) return
        passwordFieldActive = isPassword
        if (isPassword && config.privacyEyeCover) {
            mood = GrumpyMood.PASSWORD_DISDAIN
            // With no expiry, the disdain lasts until the field changes; step() exempts shielded
            // disdain from expiry.
            moodUntilMs = 0L
            voiceSessionStartMs = 0L
            clearActivePaws()
        } else if (!isPassword && mood == GrumpyMood.PASSWORD_DISDAIN) {
            mood = GrumpyMood.DEADPAN_IDLE
        }
    }

    /**
     * Pair with endScruffDrag; while the mood is SCRUFF_DRAG, step() neither expires the mood nor
     * springs the swing back, it only damps the velocity.
     */
    fun beginScruffDrag(nowMs: Long, config: CatCompanionConfig) {
        mood = GrumpyMood.SCRUFF_DRAG
        moodUntilMs = 0L
        // Drops any voice session, so later voice input starts a fresh one.
        voiceSessionStartMs = 0L
        clearActivePaws()
        lastInputMs = nowMs
        say("喂！别拎后颈皮…晕车了…", nowMs, 1800L, config)
    }

    /**
     * Each call adds an impulse against the drag direction, clamped to ±9. Example: dx 20 px gives
     * -3.6, so dragging right swings the angle negative. The angle is clamped to ±30°, but the
     * accumulated velocity is not.
     */
    fun updateScruffDrag(dxPx: Float) {
        dragSwingVel += (-dxPx * 0.18f).coerceIn(-9f, 9f)
        dragSwingDeg = (dragSwingDeg + dragSwingVel).coerceIn(-30f, 30f)
    }

    /**
     * Does nothing unless the cat is still being dragged, so a late call after another mood took
     * over has no effect; SIDE_EYE_JUDGE then expires after 1.4 s in step().
     */
    fun endScruffDrag(nowMs: Long, config: CatCompanionConfig) {
        if (mood != GrumpyMood.SCRUFF_DRAG) return
        mood = GrumpyMood.SIDE_EYE_JUDGE
        moodUntilMs = nowMs + 1400L
        say("就停这儿？行吧。", nowMs, 1500L, config)
    }

    /**
     * Events less than 1.8 s apart stay in one session. Example: events at 0, 1000, 2000, 3000 and
     * 4000 ms are listening until the 4000 ms event, which switches to annoyed and shows the puff
     * and bubble once. step() ends the session after 1.2 s of silence by zeroing
     * voiceSessionStartMs.
     */
    fun onVoiceActivity(
        catAnchorX: Float,
        catAnchorY: Float,
        config: CatCompanionConfig,
        nowMs: Long,
    ) {
        // With the privacy shield on, voice input is ignored entirely and does not even count as
        // input for the idle timers.
        if (passwordFieldActive && config.privacyEyeCover) return
        clearActivePaws()
        lastInputMs = nowMs
        if (voiceSessionStartMs == 0L || nowMs - lastVoiceActivityMs > 1_800L) {
            voiceSessionStartMs = nowMs
            annoyedGlyphShownForSession = false
        }
        lastVoiceActivityMs = nowMs
        val elapsed = (nowMs - voiceSessionStartMs).coerceAtLeast(0L)
        if (elapsed < 4_000L) {
            mood = GrumpyMood.VOICE_LISTENING
            moodUntilMs = 0L
        } else {
            mood = GrumpyMood.VOICE_ANNOYED
            moodUntilMs = 0L
            if (!annoyedGlyphShownForSession) {
                annoyedGlyphShownForSession = true
                spawnGlyph("💨", catAnchorX - 22f, catAnchorY - 26f, nowMs, 0xFF64748B.toInt())
                say("还在念经啊…本喵耳朵都听麻了…", nowMs, 2_000L, config)
            }
        }
    }

    /**
     * Turns one key press into a reaction. Delete, enter and cursor slides are filtered out, and
     * voice bursts go to onVoiceActivity. The rest updates mood and combo and picks the struck
     * point, either from exact coordinates or a default key row. That point is scaled by arm
     * reach, a paw gets a 92 ms strike toward it, a stamp is added, and onSwatTriggered is
     * invoked. The rest* arguments override rest points derived from unitPx around the anchor.
     */
    fun onKeyImpulse(
        kind: KeyImpulseKind,
        stageWidth: Float,
        imeTopInStage: Float,
        imeHeight: Float,
        catAnchorX: Float,
        catAnchorY: Float,
        exactStageX: Float? = null,
        exactStageY: Float? = null,
        keyBadge: String = "",
        unitPx: Float = 2.6f,
        config: CatCompanionConfig,
        nowMs: Long,
        onSwatTriggered: (() -> Unit)? = null,
        restLeftX: Float? = null,
        restLeftY: Float? = null,
        restRightX: Float? = null,
        restRightY: Float? = null,
    ) {
        // 删除、回车、光标滑动不触发出爪
        if (kind == KeyImpulseKind.BACKSPACE_DELETE ||
            kind == KeyImpulseKind.ENTER_SEND ||
            kind == KeyImpulseKind.CURSOR_SLIDE
        ) return
        when (kind) {
            KeyImpulseKind.VOICE_BURST -> {
                onVoiceActivity(catAnchorX, catAnchorY, config, nowMs)
                return
            }
            else -> Unit
        }
        // Under the shield, typing still resets the idle timers but shows no reaction, and
        // onSwatTriggered is not called.
        if (passwordFieldActive && config.privacyEyeCover) {
            lastInputMs = nowMs
            return
        }
        // Typing interrupts voice states, wakes a nap with a sigh, ends a coffee sip and drops
        // unshielded disdain; other timed moods keep running until they expire.
        if (mood == GrumpyMood.VOICE_LISTENING ||
            mood == GrumpyMood.VOICE_ANNOYED ||
            mood == GrumpyMood.VOICE_STENO
        ) {
            mood = GrumpyMood.DEADPAN_IDLE
            voiceSessionStartMs = 0L
        } else if (mood == GrumpyMood.SOUL_OUT_NAP) {
            mood = GrumpyMood.EYE_ROLL_SIGH
            moodUntilMs = nowMs + 1100L
            spawnGlyph("💨", catAnchorX - 22f, catAnchorY - 26f, nowMs, 0xFF64748B.toInt())
        } else if (mood == GrumpyMood.SIP_AMERICANO) {
            mood = GrumpyMood.DEADPAN_IDLE
        } else if (mood == GrumpyMood.PASSWORD_DISDAIN &&
            (!passwordFieldActive || !config.privacyEyeCover)
        ) {
            mood = GrumpyMood.DEADPAN_IDLE
            moodUntilMs = 0L
        }
        // Any accepted key press dismisses the speech bubble.
        bubbleUntilMs = 0L
        bubbleText = ""
        lastInputMs = nowMs
        // Example: taps at 0, 400 and 900 ms give combo 1, 2, 3; a tap at 1500 ms (600 ms later)
        // resets it to 1.
        combo = if (nowMs - lastTapMs <= 520L) combo + 1 else 1
        lastTapMs = nowMs
        rhythmCounter++

        val w = stageWidth.coerceAtLeast(320f)
        // Floors of 320 px width and 200 px keyboard height keep the clamp ranges below non-empty
        // (12..w-12 and top+12..top+imeH-10).
        val imeH = imeHeight.coerceAtLeast(200f)
        val keyX: Float
        val keyY: Float
        // Without exact coordinates, space lands at 52% width and 81% down the keyboard, and other
        // keys at 45% and 43%. Example: w 400, top 600, imeH 300 puts a letter key at (180, 729).
        if (exactStageX != null && exactStageY != null) {
            keyX = exactStageX.coerceIn(12f, w - 12f)
            keyY = exactStageY.coerceIn(imeTopInStage + 12f, imeTopInStage + imeH - 10f)
        } else {
            keyX = when (kind) {
                KeyImpulseKind.SPACE_COMMIT -> 0.52f * w
                else -> 0.45f * w
            }
            keyY = when (kind) {
                KeyImpulseKind.SPACE_COMMIT -> imeTopInStage + imeH * 0.81f
                else -> imeTopInStage + imeH * 0.43f
            }
        }

        // Reach is clamped to 60–130% and scales the offset from the anchor. Example: anchor x
        // 200, key x 300, reach 80% gives hand x 280; at exactly 100% the key point is used
        // unclamped.
        val reachRatio = (config.armReachPercent / 100f).coerceIn(0.6f, 1.3f)
        // 手掌位置：按 armReachPercent 将键位拉近或拉远（百分比越大越长，越小越短）
        val handX = if (reachRatio == 1f) keyX
        else (catAnchorX + (keyX - catAnchorX) * reachRatio).coerceIn(12f, w - 12f)
        val handY = if (reachRatio == 1f) keyY
        else (catAnchorY + (keyY - catAnchorY) * reachRatio).coerceIn(imeTopInStage + 12f, imeTopInStage + imeH - 10f)

        lookTargetX = handX
        lookTargetY = handY

        // Splits the width into seven equal columns; keyX 180 on a 400 px stage gives 180/400*7 =
        // 3.15, so column 3, which is lit for 135 ms.
        bongoActiveKeyIndex = ((keyX / w) * 7f).toInt().coerceIn(0, 6)
        bongoKeyUntilMs = nowMs + 135L

        // u scales the default rest points, which sit 16u to either side of the anchor and 6u
        // below it.
        val u = unitPx.coerceAtLeast(0.1f)
        val rLx = restLeftX ?: (catAnchorX - 16f * u)
        val rLy = restLeftY ?: (catAnchorY + 6f * u)
        val rRx = restRightX ?: (catAnchorX + 16f * u)
        val rRy = restRightY ?: (catAnchorY + 6f * u)

        when {
            // Short-paw mode never strikes outside the bongo desk: both paws snap to rest, yet
            // stamps are still shown because shortPawMode enables them.
            config.shortPawMode && config.stageMode != CatStageMode.BONGO_DESK -> {
                clearActivePaws()
                leftPaw.x = rLx
                leftPaw.y = rLy
                rightPaw.x = rRx
                rightPaw.y = rRy
            }
            else -> {
                // The bongo desk picks a paw by column (0–2 left, 4–6 right); otherwise the hand
                // must be more than 18 px from the anchor. Middle hits alternate paws, and since
                // lastChosenPaw starts as RIGHT, the first middle hit uses LEFT.
                val chosen = when (config.stageMode) {
                    CatStageMode.BONGO_DESK -> when {
                        bongoActiveKeyIndex < 3 -> ActivePaw.LEFT
                        bongoActiveKeyIndex > 3 -> ActivePaw.RIGHT
                        lastChosenPaw == ActivePaw.LEFT -> ActivePaw.RIGHT
                        else -> ActivePaw.LEFT
                    }
                    else -> when {
                        handX < catAnchorX - 18f -> ActivePaw.LEFT
                        handX > catAnchorX + 18f -> ActivePaw.RIGHT
                        lastChosenPaw == ActivePaw.LEFT -> ActivePaw.RIGHT
                        else -> ActivePaw.LEFT
                    }
                }
                // In bongo mode the paw hits a fixed desk row 19u below the anchor, with columns
                // 13u apart centred on column 3 (3*13-39 = 0); column 0 is at anchor-39u.
                val strikeX = if (config.stageMode == CatStageMode.BONGO_DESK) {
                    catAnchorX + (bongoActiveKeyIndex * 13f - 39f) * u
                } else {
                    handX
                }
                val strikeY = if (config.stageMode == CatStageMode.BONGO_DESK) {
                    catAnchorY + 19f * u
                } else {
                    handY
                }

                // A repeat hit counts as rapid fire when it uses the same paw within 45 ms after
                // the previous strike window. Rapid fire then keeps more of the paw's extension
                // and holds it still for 22 ms in step() before it eases out again.
                val rapidFire = activePaw == chosen && nowMs < activePawUntilMs + 45L
                activePaw = chosen
                lastChosenPaw = chosen
                activePawUntilMs = nowMs + 92L
                pawStrikeRecoilUntilMs = if (rapidFire) nowMs + 22L else 0L

                // The idle paw snaps straight to rest, while the striking paw is first pulled most
                // of the way back to rest so each hit visibly re-extends. The pull-back is skipped
                // until syncAnchorDelta or snapPawsToRest has placed the paws.
                if (chosen == ActivePaw.LEFT) {
                    rightPaw.downUntilMs = 0L
                    rightPaw.targetX = rRx
                    rightPaw.targetY = rRy
                    rightPaw.x = rRx
                    rightPaw.y = rRy
                    if (leftPaw.initialized) {
                        val recoil = if (rapidFire) 0.28f else 0.16f
                        // Example: rest x 100 and paw x 200 with recoil 0.16 gives 116.
                        leftPaw.x = rLx + (leftPaw.x - rLx) * recoil
                        leftPaw.y = rLy + (leftPaw.y - rLy) * recoil
                    }
                    leftPaw.targetX = strikeX
                    leftPaw.targetY = strikeY
                    leftPaw.downUntilMs = activePawUntilMs
                } else {
                    leftPaw.downUntilMs = 0L
                    leftPaw.targetX = rLx
                    leftPaw.targetY = rLy
                    leftPaw.x = rLx
                    leftPaw.y = rLy
                    if (rightPaw.initialized) {
                        val recoil = if (rapidFire) 0.28f else 0.16f
                        rightPaw.x = rRx + (rightPaw.x - rRx) * recoil
                        rightPaw.y = rRy + (rightPaw.y - rRy) * recoil
                    }
                    rightPaw.targetX = strikeX
                    rightPaw.targetY = strikeY
                    rightPaw.downUntilMs = activePawUntilMs
                }
            }
        }

        // Stamps mark the scaled hand point, not the bongo strike point, and only the newest 5 are
        // kept.
        if (config.showPawStamps || config.shortPawMode) {
            pawStamps.add(
                PawStampEffect(
                    handX,
                    handY,
                    nowMs,
                    kind == KeyImpulseKind.SPACE_COMMIT,
                    keyBadge,
                ),
            )
            while (pawStamps.size > 5) pawStamps.removeAt(0)
        }

        // Each tap past 12 extends the frenzy by 1.1 s unless a rage swat is playing; the sweat
        // glyph appears only at exactly 12 and at multiples of 20, so steady typing does not flood
        // glyphs.
        if (combo >= 12 && mood != GrumpyMood.DELETE_RAGE_SWAT) {
            mood = GrumpyMood.OVERTIME_FRENZY
            moodUntilMs = nowMs + 1100L
            if (combo == 12 || combo % 20 == 0) {
                spawnGlyph("💦", catAnchorX - 24f, catAnchorY - 24f, nowMs, 0xFF0284C7.toInt())
            }
        }

        // Reached by every accepted non-voice key press, short-paw mode included.
        onSwatTriggered?.invoke()
    }

    /** 直接戳猫 */
    fun onPokeCat(
        catAnchorX: Float,
        catAnchorY: Float,
        stageWidth: Float,
        imeTopInStage: Float,
        imeHeight: Float,
        config: CatCompanionConfig,
        nowMs: Long,
        onSwatTriggered: (() -> Unit)? = null,
    ) {
        // Pokes within 1.2 s chain. SNARKY rages on the 3rd and other personas on the 4th; the
        // reset to 0 makes the next poke count as 1. onSwatTriggered is only passed along to the
        // rage swat.
        pokeStreak = if (nowMs - lastPokeMs <= 1200L) pokeStreak + 1 else 1
        lastPokeMs = nowMs
        lastInputMs = nowMs
        val maxStreak = when (config.persona) {
            GrumpyPersona.SNARKY -> 3
            else -> 4
        }
        if (pokeStreak >= maxStreak) {
            pokeStreak = 0
            triggerRageSwat(
                msg = "莫挨本喵脑壳！上班禁止撸猫！",
                stageWidth = stageWidth,
                imeTopInStage = imeTopInStage,
                imeHeight = imeHeight,
                config = config,
                nowMs = nowMs,
                onRageSwat = onSwatTriggered,
            )
            return
        }
        // Below the limit the cat pouts for 1.6 s, and the bubble line is chosen by streak: 1, 2,
        // then any higher count.
        mood = GrumpyMood.POKE_ANNOYED
        moodUntilMs = nowMs + 1600L
        spawnGlyph("¬_¬", catAnchorX, catAnchorY - 32f, nowMs, 0xFF475569.toInt())
        say(
            when (pokeStreak) {
                1 -> "干嘛？上班时间禁止摸鱼撸猫。"
                2 -> "手拿开，没有义务卖萌。"
                else -> "再戳一下试试…"
            },
            nowMs,
            1600L,
            config,
        )
    }

    /**
     * Forces a mood, for example as a preview, after cancelling any strike; some moods also rig
     * timers so that step() behaves as if they arose naturally.
     */
    fun triggerManualExpression(
        targetMood: GrumpyMood,
        catAnchorX: Float,
        catAnchorY: Float,
        stageWidth: Float,
        imeTopInStage: Float,
        imeHeight: Float,
        config: CatCompanionConfig,
        nowMs: Long,
    ) {
        lastInputMs = nowMs
        clearActivePaws()
        when (targetMood) {
            GrumpyMood.DELETE_RAGE_SWAT -> triggerRageSwat(
                "看爪！这班是一天也待不下去了！",
                stageWidth,
                imeTopInStage,
                imeHeight,
                config,
                nowMs,
                null,
            )
            // With lastVoiceActivityMs set 1.8 s ahead, step()'s 1.2 s silence timeout fires 3 s
            // after the trigger, before the 4 s listening-to-annoyed promotion can happen.
            GrumpyMood.VOICE_LISTENING -> {
                voiceSessionStartMs = nowMs
                lastVoiceActivityMs = nowMs + 1_800L
                mood = GrumpyMood.VOICE_LISTENING
                moodUntilMs = 0L
            }
            GrumpyMood.VOICE_ANNOYED -> {
                // Backdating the session start by 4 s puts it past the annoyed threshold at once,
                // and it ends after 3 s like the listening case.
                voiceSessionStartMs = nowMs - 4_000L
                lastVoiceActivityMs = nowMs + 1_800L
                mood = GrumpyMood.VOICE_ANNOYED
                moodUntilMs = 0L
                spawnGlyph("💦", catAnchorX - 24f, catAnchorY - 26f, nowMs, 0xFF0284C7.toInt())
            }
            GrumpyMood.SIP_AMERICANO -> {
                mood = GrumpyMood.SIP_AMERICANO
                moodUntilMs = nowMs + 2800L
                spawnGlyph("☕", catAnchorX + 24f, catAnchorY - 26f, nowMs, 0xFF78350F.toInt())
                say("吨吨吨…冰美式续命…", nowMs, 2300L, config)
            }
            GrumpyMood.EYE_ROLL_SIGH -> {
                mood = GrumpyMood.EYE_ROLL_SIGH
                moodUntilMs = nowMs + 2400L
                spawnGlyph("💨", catAnchorX - 24f, catAnchorY - 26f, nowMs, 0xFF64748B.toInt())
                say("（翻白眼长叹一口气…唉…）", nowMs, 2200L, config)
            }
            GrumpyMood.SIDE_EYE_JUDGE -> {
                mood = GrumpyMood.SIDE_EYE_JUDGE
                moodUntilMs = nowMs + 2400L
                say("就这措辞？行吧。", nowMs, 2200L, config)
            }
            GrumpyMood.SOUL_OUT_NAP -> {
                mood = GrumpyMood.SOUL_OUT_NAP
                moodUntilMs = nowMs + 4_000L
                // step() never expires a nap through moodUntilMs, so the nap lasts until an input
                // handler changes the mood; the 30 s backdate already exceeds every persona's nap
                // threshold.
                lastInputMs = nowMs - 30_000L
                say("灵魂先下班一步…", nowMs, 2300L, config)
            }
            // Unlike the shield-driven disdain, this one has a 2.6 s expiry, which step() honours
            // only while the shield is off.
            GrumpyMood.PASSWORD_DISDAIN -> {
                mood = GrumpyMood.PASSWORD_DISDAIN
                moodUntilMs = nowMs + 2600L
            }
            else -> {
                mood = targetMood
                moodUntilMs = nowMs + 2000L
            }
        }
    }

    /**
     * Hard reset of both paws to rest with no easing; recording the anchor makes the next
     * syncAnchorDelta measure movement from here.
     */
    fun snapPawsToRest(
        catAnchorX: Float,
        catAnchorY: Float,
        restLeftX: Float,
        restLeftY: Float,
        restRightX: Float,
        restRightY: Float,
    ) {
        clearActivePaws()
        leftPaw.x = restLeftX
        leftPaw.y = restLeftY
        leftPaw.targetX = restLeftX
        leftPaw.targetY = restLeftY
        leftPaw.initialized = true
        rightPaw.x = restRightX
        rightPaw.y = restRightY
        rightPaw.targetX = restRightX
        rightPaw.targetY = restRightY
        rightPaw.initialized = true
        lastAnchorX = catAnchorX
        lastAnchorY = catAnchorY
    }

    /**
     * The first call places the paws at rest. Later calls move both paws by the anchor's motion,
     * so they travel with the cat instead of easing after it. Moves of 0.5 px or less on both axes
     * are not applied and lastAnchor stays put, so slow drift adds up. Example: 0.3 px per frame
     * is applied as 0.6 px on the second frame.
     */
    fun syncAnchorDelta(
        catAnchorX: Float,
        catAnchorY: Float,
        restLeftX: Float,
        restLeftY: Float,
        restRightX: Float,
        restRightY: Float,
    ) {
        if (!leftPaw.initialized) {
            leftPaw.x = restLeftX
            leftPaw.y = restLeftY
            rightPaw.x = restRightX
            rightPaw.y = restRightY
            lastAnchorX = catAnchorX
            lastAnchorY = catAnchorY
            leftPaw.initialized = true
            rightPaw.initialized = true
            return
        }
        val dx = catAnchorX - lastAnchorX
        val dy = catAnchorY - lastAnchorY
        // Written with negated comparisons, so NaN deltas also return early.
        if (!(abs(dx) > 0.5f) && !(abs(dy) > 0.5f)) return
        leftPaw.x += dx
        leftPaw.y += dy
        rightPaw.x += dx
        rightPaw.y += dy
        lastAnchorX = catAnchorX
        lastAnchorY = catAnchorY
    }

    /**
     * Records when the strike ended so hasFastMotion stays true for 220 ms afterwards; paw targets
     * are left as they are.
     */
    private fun clearActivePaws() {
        if (activePawUntilMs > 0L) {
            lastSwatEndMs = activePawUntilMs
        }
        activePaw = ActivePaw.NONE
        activePawUntilMs = 0L
        leftPaw.downUntilMs = 0L
        rightPaw.downUntilMs = 0L
    }

    /**
     * Shows a 1.25 s rage with an 8 px shake and a slap mark centred at 45% of the keyboard
     * height; paw state is not touched here.
     */
    private fun triggerRageSwat(
        msg: String,
        stageWidth: Float,
        imeTopInStage: Float,
        imeHeight: Float,
        config: CatCompanionConfig,
        nowMs: Long,
        onRageSwat: (() -> Unit)?,
    ) {
        mood = GrumpyMood.DELETE_RAGE_SWAT
        moodUntilMs = nowMs + 1250L
        shakePx = 8f
        giantSlap = GiantSlapMark(stageWidth * 0.5f, imeTopInStage + imeHeight * 0.45f, nowMs)
        say(msg, nowMs, 1900L, config)
        onRageSwat?.invoke()
    }

    private var lastSwatEndMs: Long = 0L
    private var lastChosenPaw: ActivePaw = ActivePaw.RIGHT
    /**
     * Anchor position at the last applied syncAnchorDelta or snapPawsToRest.
     */
    private var lastAnchorX = 0f
    private var lastAnchorY = 0f
    private var rhythmCounter = 0
    /**
     * While nowMs is before this, step() holds the striking paw in its recoil position.
     */
    private var pawStrikeRecoilUntilMs: Long = 0L

    /**
     * Returns false only when nothing is animating and the mood is idle, nap or password disdain;
     * blinks and the lit bongo key do not count as motion.
     */
    fun hasFastMotion(nowMs: Long): Boolean {
        if (
            activePaw != ActivePaw.NONE ||
            (lastSwatEndMs > 0L && nowMs < lastSwatEndMs + 220L) ||
            mood == GrumpyMood.VOICE_LISTENING ||
            mood == GrumpyMood.VOICE_ANNOYED ||
            pawStamps.isNotEmpty() ||
            glyphs.isNotEmpty() ||
            giantSlap != null ||
            shakePx > 0.25f ||
            abs(dragSwingDeg) > 0.3f
        ) {
            return true
        }
        return mood != GrumpyMood.DEADPAN_IDLE &&
            mood != GrumpyMood.SOUL_OUT_NAP &&
            mood != GrumpyMood.PASSWORD_DISDAIN
    }

    /**
     * Order matters: mood upkeep, strike expiry, blink, idle timers, swing spring, anchor sync,
     * paw easing, then effect ageing. randomVal feeds both the blink check and the
     * scheduled-expression slot.
     */
    fun step(
        nowMs: Long,
        catAnchorX: Float,
        catAnchorY: Float,
        restLeftX: Float,
        restLeftY: Float,
        restRightX: Float,
        restRightY: Float,
        config: CatCompanionConfig,
        randomVal: Float = Random.nextFloat(),
        unitPx: Float? = null,
    ) {
        // dt is clamped to 1–50 ms, so after a long pause one call advances at most about three
        // reference frames.
        val dtMs = if (lastStepMs == 0L) FRAME_MS else {
            (nowMs - lastStepMs).toFloat().coerceIn(1f, 50f)
        }
        lastStepMs = nowMs
        // 与 60Hz 参考帧对齐的缓动系数
        val k = dtMs / FRAME_MS
        // Converts a per-reference-frame fraction to the real dt; rate 0.88 at k=2 gives 1-0.12² =
        // 0.9856, the same as two 16.67 ms steps.
        fun lerpPerFrame(perFrameRate: Float): Float {
            return 1f - (1f - perFrameRate).pow(k)
        }

        // Under the shield, idle becomes disdain; once the shield is gone, disdain with no expiry
        // returns to idle.
        val passwordWithShield = passwordFieldActive && config.privacyEyeCover
        if (passwordWithShield && mood == GrumpyMood.DEADPAN_IDLE) {
            mood = GrumpyMood.PASSWORD_DISDAIN
            moodUntilMs = 0L
            clearActivePaws()
        } else if (!passwordWithShield && mood == GrumpyMood.PASSWORD_DISDAIN && moodUntilMs == 0L) {
            mood = GrumpyMood.DEADPAN_IDLE
        }

        // 语音会话：静默超时回到待机
        if (mood == GrumpyMood.VOICE_LISTENING || mood == GrumpyMood.VOICE_ANNOYED) {
            // 1.2 s of silence ends the voice session; otherwise listening turns annoyed after 4
            // s, without the glyph and bubble that onVoiceActivity adds.
            if (nowMs - lastVoiceActivityMs >= 1_200L) {
                voiceSessionStartMs = 0L
                mood = if (passwordFieldActive && config.privacyEyeCover) {
                    GrumpyMood.PASSWORD_DISDAIN
                } else {
                    GrumpyMood.DEADPAN_IDLE
                }
            } else if (mood == GrumpyMood.VOICE_LISTENING && voiceSessionStartMs > 0L &&
                nowMs - voiceSessionStartMs >= 4_000L
            ) {
                mood = GrumpyMood.VOICE_ANNOYED
            }
        } else if (
            mood != GrumpyMood.DEADPAN_IDLE &&
            mood != GrumpyMood.SOUL_OUT_NAP &&
            mood != GrumpyMood.SCRUFF_DRAG &&
            !(mood == GrumpyMood.PASSWORD_DISDAIN && passwordFieldActive && config.privacyEyeCover) &&
            moodUntilMs > 0L && nowMs >= moodUntilMs
        ) {
            // Timed moods fall back to disdain or idle once moodUntilMs passes; idle, nap, drag
            // and shielded disdain are exempt, and a moodUntilMs of 0 never expires.
            mood = if (passwordFieldActive && config.privacyEyeCover) {
                GrumpyMood.PASSWORD_DISDAIN
            } else {
                GrumpyMood.DEADPAN_IDLE
            }
        }

        // 出爪时间结束后收爪
        if (activePaw != ActivePaw.NONE && nowMs >= activePawUntilMs) {
            clearActivePaws()
        }

        // The chance is per call, so blinks are more frequent at higher frame rates.
        if (randomVal < 0.008f && nowMs > blinkUntilMs) {
            blinkUntilMs = nowMs + 165L
        }

        // Idle timers run only in DEADPAN_IDLE outside password fields. Nap thresholds are 12, 22
        // or 26 s by persona. A timed expression needs at least 3.2 s idle and a due schedule;
        // with timedExpressionSec 20, the next one is due 20 s later.
        val idleMs = nowMs - lastInputMs
        if (mood == GrumpyMood.DEADPAN_IDLE && !passwordFieldActive) {
            val napIdleMs = when (config.persona) {
                GrumpyPersona.BURNOUT -> 12_000L
                GrumpyPersona.RESIGNED -> 22_000L
                GrumpyPersona.SNARKY -> 26_000L
            }
            if (idleMs >= napIdleMs) {
                mood = GrumpyMood.SOUL_OUT_NAP
                moodUntilMs = 0L
            } else if (config.timedExpressionSec > 0 && idleMs >= 3_200L) {
                if (nowMs >= nextTimedExprMs) {
                    nextTimedExprMs = nowMs + config.timedExpressionSec * 1000L
                    triggerScheduledGrumpyExpression(catAnchorX, catAnchorY, config, nowMs, randomVal)
                }
            }
        }

        // Damped spring applied per call, not scaled by dt. Example: angle 10 with velocity 0
        // gives velocity (0-1.4)*0.8 = -1.12 and angle 8.88; both snap to 0 once under 0.2.
        if (mood != GrumpyMood.SCRUFF_DRAG) {
            dragSwingVel = (dragSwingVel - dragSwingDeg * 0.14f) * 0.8f
            dragSwingDeg += dragSwingVel
            if (abs(dragSwingDeg) < 0.2f && abs(dragSwingVel) < 0.2f) {
                dragSwingDeg = 0f
                dragSwingVel = 0f
            }
        } else {
            // While dragging, only damping applies; updateScruffDrag supplies the impulses.
            dragSwingVel *= 0.86f
            dragSwingDeg = (dragSwingDeg + dragSwingVel).coerceIn(-30f, 30f)
        }

        syncAnchorDelta(catAnchorX, catAnchorY, restLeftX, restLeftY, restRightX, restRightY)

        val catStep = lerpPerFrame(0.88f)
        val passiveStep = lerpPerFrame(0.65f)
        // Without unitPx, u is taken from the right rest offset, which the defaults put at 16u;
        // rest 40 px right of the anchor gives u 2.5.
        val u = (unitPx ?: ((restRightX - catAnchorX) / 16f)).coerceAtLeast(0.1f)

        // Some moods pose the paws directly: side-eye raises the left paw 8.5u left of and 7.5u
        // above the anchor, and the kick raises the right paw. All other moods use the strike or
        // rest easing.
        when (mood) {
            GrumpyMood.SIDE_EYE_JUDGE -> {
                leftPaw.x += (catAnchorX - 8.5f * u - leftPaw.x) * passiveStep
                leftPaw.y += (catAnchorY - 7.5f * u - leftPaw.y) * passiveStep
                rightPaw.x = restRightX
                rightPaw.y = restRightY
            }
            GrumpyMood.DOUBLE_HANDED_KICK -> {
                leftPaw.x = restLeftX
                leftPaw.y = restLeftY
                rightPaw.x += (catAnchorX + 3.5f * u - rightPaw.x) * passiveStep
                rightPaw.y += (catAnchorY - 17.5f * u - rightPaw.y) * passiveStep
            }
            GrumpyMood.THINK_PAPER -> {
                leftPaw.x += (restLeftX - leftPaw.x) * passiveStep
                leftPaw.y += (restLeftY - leftPaw.y) * passiveStep
                rightPaw.x += (restRightX - rightPaw.x) * passiveStep
                rightPaw.y += (restRightY - rightPaw.y) * passiveStep
            }
            GrumpyMood.SCRUFF_DRAG -> {
                // sin(nowMs*0.014) repeats about every 449 ms; the paws dangle 16 px below rest
                // and sway with both the wobble and the swing angle.
                val swingShake = sin(nowMs * 0.014).toFloat() * 5.5f + dragSwingDeg * 0.45f
                leftPaw.x += (restLeftX + swingShake - leftPaw.x) * passiveStep
                leftPaw.y += (restLeftY + 16f - leftPaw.y) * passiveStep
                rightPaw.x += (restRightX + swingShake - rightPaw.x) * passiveStep
                rightPaw.y += (restRightY + 16f - rightPaw.y) * passiveStep
            }
            GrumpyMood.PASSWORD_DISDAIN -> {
                leftPaw.x += (restLeftX - leftPaw.x) * passiveStep
                leftPaw.y += (restLeftY - leftPaw.y) * passiveStep
                rightPaw.x += (restRightX - rightPaw.x) * passiveStep
                rightPaw.y += (restRightY - rightPaw.y) * passiveStep
            }
            else -> {
                when (activePaw) {
                    ActivePaw.LEFT -> {
                        rightPaw.x = restRightX
                        rightPaw.y = restRightY
                        // During the rapid-fire hold the paw keeps its recoil position instead of
                        // easing.
                        if (nowMs >= pawStrikeRecoilUntilMs) {
                            leftPaw.x += (leftPaw.targetX - leftPaw.x) * catStep
                            leftPaw.y += (leftPaw.targetY - leftPaw.y) * catStep
                        }
                    }
                    ActivePaw.RIGHT -> {
                        leftPaw.x = restLeftX
                        leftPaw.y = restLeftY
                        if (nowMs >= pawStrikeRecoilUntilMs) {
                            rightPaw.x += (rightPaw.targetX - rightPaw.x) * catStep
                            rightPaw.y += (rightPaw.targetY - rightPaw.y) * catStep
                        }
                    }
                    ActivePaw.NONE -> {
                        leftPaw.x += (restLeftX - leftPaw.x) * passiveStep
                        leftPaw.y += (restLeftY - leftPaw.y) * passiveStep
                        rightPaw.x += (restRightX - rightPaw.x) * passiveStep
                        rightPaw.y += (restRightY - rightPaw.y) * passiveStep
                        // Snaps within 0.8 px so the exponential easing settles exactly on the
                        // rest point.
                        if (hypot(leftPaw.x - restLeftX, leftPaw.y - restLeftY) < 0.8f) {
                            leftPaw.x = restLeftX
                            leftPaw.y = restLeftY
                        }
                        if (hypot(rightPaw.x - restRightX, rightPaw.y - restRightY) < 0.8f) {
                            rightPaw.x = restRightX
                            rightPaw.y = restRightY
                        }
                    }
                }
            }
        }

        // Example: 8 px drops below 0.25 after 18 reference frames (8*0.82^18 ≈ 0.22), about 300
        // ms.
        if (shakePx > 0.25f) shakePx *= 0.82f.pow(k) else shakePx = 0f

        pawStamps.removeAll { nowMs - it.bornMs >= STAMP_LIFE_MS }

        // Each glyph expires by its own lifeMs, then survivors drift by their velocity per
        // reference frame.
        glyphs.removeAll { nowMs - it.bornMs >= it.lifeMs }
        for (i in glyphs.indices) {
            glyphs[i].apply {
                x += vx * k
                y += vy * k
            }
        }
        giantSlap?.let {
            if (nowMs - it.bornMs >= SLAP_LIFE_MS) giantSlap = null
        }
    }

    // 随机槽位：0=叹气 1=发呆 2=喝美式
    private fun triggerScheduledGrumpyExpression(
        catAnchorX: Float,
        catAnchorY: Float,
        config: CatCompanionConfig,
        nowMs: Long,
        random: Float,
    ) {
        // Example: random 0.4567 gives 456, and 456 % 3 = 0, so a sigh; the slot runs 0 sigh, 1
        // side-eye, otherwise coffee.
        val slot = ((random * 1000f).toInt().coerceAtLeast(0)) % 3
        when (slot) {
            0 -> {
                mood = GrumpyMood.EYE_ROLL_SIGH
                moodUntilMs = nowMs + 2_300L
                spawnGlyph("💨", catAnchorX - 22f, catAnchorY - 24f, nowMs, 0xFF64748B.toInt())
                say("（叹气）继续搬砖吧…", nowMs, 2_000L, config)
            }
            1 -> {
                mood = GrumpyMood.SIDE_EYE_JUDGE
                moodUntilMs = nowMs + 2_300L
                say("发呆中…勿扰本喵。", nowMs, 2_000L, config)
            }
            else -> {
                mood = GrumpyMood.SIP_AMERICANO
                moodUntilMs = nowMs + 2_600L
                spawnGlyph("☕", catAnchorX + 22f, catAnchorY - 26f, nowMs, 0xFF78350F.toInt())
                say("吸溜…冰美式续命…", nowMs, 2_000L, config)
            }
        }
    }

    /**
     * A no-op when bubbles are disabled, so the previous bubbleText and deadline stay as they
     * were.
     */
    private fun say(text: String, nowMs: Long, millis: Long, config: CatCompanionConfig) {
        if (!config.showSpeechBubble) return
        bubbleText = text
        bubbleUntilMs = nowMs + millis
    }

    /**
     * Keeps at most 8 glyphs by dropping the oldest; vx falls in ±0.225 and vy in -0.8..-0.5 px
     * per reference frame, so glyphs drift upward.
     */
    private fun spawnGlyph(text: String, x: Float, y: Float, nowMs: Long, color: Int) {
        if (glyphs.size >= 8) glyphs.removeAt(0)
        glyphs.add(
            FloatingGlyph(
                text = text,
                x = x,
                y = y,
                vx = (Random.nextFloat() - 0.5f) * 0.45f,
                vy = -0.5f - Random.nextFloat() * 0.3f,
                bornMs = nowMs,
                colorArgb = color,
            ),
        )
    }
}
