/*
 * Records diagnostics over a 30-second feedback window and turns them into a one-shot plain-text
 * report. startRecording clears the per-round counters and flags and sets a deadline. While
 * clockMs is before that deadline, the record* hooks update volatile fields, atomic counters and
 * tag-keyed maps. A caller that invokes tickIfNeeded repeatedly gets a per-second countdown in the
 * StateFlow snapshot; once the deadline passes, the tick calls stopAndBuildReport, which can also
 * be called directly. That call clears the deadline, formats every section into fixed lines and
 * publishes a final snapshot with the text, while a few hooks write without checking the deadline.
 */
package io.renvirio.companion.core

import android.os.Build
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Single shared instance: callers on any thread write to the same fields, so each field is
 * individually volatile or atomic.
 */
object FieldDiagRecorder {

    /**
     * 30 秒反馈取证快照。
     */
    data class Snapshot(
        val recording: Boolean = false,
        val remainingSec: Int = 0,
        val hasReport: Boolean = false,
        val reportText: String = "",
        val issue: FeedbackIssue = FeedbackIssue.OTHER,
        val durationSec: Int = 0,
        val totalHits: Int = 0,
        val totalBlocks: Int = 0,
        val crashCount: Int = 0,
    )

    /**
     * 拦截原因。为什么狸花奴没动，看这些计数就一清二楚。
     */
    enum class BlockedReason(val tag: String) {
        /**
         * Each tag is the key used in blockCounts and appears verbatim in the report's Blocks
         * line.
         */
        CANDIDATE_COMMIT("candidate_commit"),   // 选候选期间禁抓
        INLINE_PINYIN_NEEDED("inline_pinyin_needed"), // 宿主无内嵌拼音且无 IME 展示，禁抓
        BACKSPACE_CLEAR("backspace_clear"),     // 退格清空阶段禁抓
        TOOLBAR_TOP("toolbar_top"),            // 顶部非键盘工具栏拒抓
        NON_WHITELIST_KEY("non_whitelist_key"), // 非 paw-id / 非输入区前缀拒抓
        PUNCT_UNLOCATED("punct_unlocated"),     // 通用标点未定位
        SOGOU_UNLOCATED("sogou_unlocated"),
        IME_UNLOCATED("ime_unlocated"),         // 目标 IME 未接入或未定位
        DEDUP_ECHO("dedup_echo"),              // 回音过滤丢弃
        PASSWORD_LOCK("password_lock"),        // 密码框/点按锁
        NON_TYPING_PANEL("non_typing_panel"),   // 触点落在 overlay 面板外
        VOICE_PANEL("voice_panel"),            // 语音面板已显示
        IME_HIDDEN("ime_hidden"),              // IME 已隐藏
        NO_IME_WINDOW("no_ime_window"),         // 未找到 IME 窗口
        STAGE_UNREADY("stage_unready"),         // 视觉管线未就绪
        PAW_PRINT_ONLY("paw_print_only"),       // 纯爪印模式仅预测不抓
        OTHER("other"),
    }

    /**
     * 命中通道。爪印是从"哪条路径"被点亮的。
     */
    enum class HitChannel(val tag: String) {
        /**
         * Tags are the hitCounts keys; the report prints them with counts, e.g.
         * "direct_node:4,ime_preedit:1".
         */
        DIRECT_NODE("direct_node"),       // 直击按键节点
        BUBBLE_POPUP("bubble_popup"),     // 弹窗气泡
        IME_PREEDIT("ime_preedit"),       // IME 预编辑文本命中
        PREEDIT_WIDTH("preedit_width"),   // 预编辑串宽度推算
        HOST_TEXT("host_text"),           // 宿主内嵌 ComposingText
        IME_CALLBACK("ime_callback"),     // IME 跨进程字符回调
        RHYTHM_FALLBACK("rhythm_fallback"), // 节律兜底，仅预测
    }

    /**
     * Replaced wholesale or by copy in startRecording, tickIfNeeded, stopAndBuildReport and
     * discardReport.
     */
    private val _state = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = _state.asStateFlow()

    /**
     * Length of one round; it also yields the initial countdown of 30 seconds.
     */
    private const val DURATION_MS = 30_000L

    /**
     * Deadline in clockMs time, where 0 means no round. isRecording compares against it, so gated
     * hooks go quiet as soon as the deadline passes, even before tickIfNeeded stops the round.
     */
    @Volatile
    private var recordingUntilMs: Long = 0L

    @Volatile
    private var sawImeWindow: Boolean = false

    @Volatile
    private var sawInlineHostPinyin: Boolean = false

    @Volatile
    private var sawA11yInputSession: Boolean = false

    @Volatile
    private var sawBubbleWindow: Boolean = false

    // ==================== 取证字段 ====================

    @Volatile private var lastImePkg: String = ""
    /**
     * Prints as "ver=-1" until a positive version code is recorded; startRecording does not reset
     * it.
     */
    @Volatile private var lastImeVersion: Long = -1L
    /**
     * 0 means unknown and prints as "?x"; density, screen size and orientation carry over between
     * rounds.
     */
    @Volatile private var lastDensity: Float = 0f
    @Volatile private var lastScreenW: Int = 0
    @Volatile private var lastScreenH: Int = 0
    @Volatile private var lastIsLandscape: Boolean = false
    @Volatile private var lastOverlayDeferred: Boolean = false
    @Volatile private var lastEffectiveLayout: String = ""
    @Volatile private var lastLayoutSource: String = ""
    /**
     * Defaults to "idle" and returns to it at each startRecording.
     */
    @Volatile private var lastPanelState: String = "idle"
    @Volatile private var sawOversizedImeWindow: Boolean = false
    @Volatile private var sawOversizedUnpacked: Boolean = false
    @Volatile private var sawAltTypedImeWindow: Boolean = false
    @Volatile private var sawSysInsetsIme: Boolean = false
    /**
     * Largest positive system-insets bottom seen in the round; it only rises.
     */
    @Volatile private var maxSysInsetsBottomPx: Int = 0
    @Volatile private var usedInsetsOnlyFallback: Boolean = false
    @Volatile private var usedHostSessionFallback: Boolean = false
    /**
     * Counts of the "rev", "hide" and "defer" lifecycle kinds, printed in the Life section.
     */
    private val revealCount = AtomicInteger(0)
    private val hideCount = AtomicInteger(0)
    private val deferLossCount = AtomicInteger(0)
    /**
     * Raw IME window count from window samples that supplied one; reset to 0 each round.
     */
    @Volatile private var lastRawImeWinCount: Int = 0
    @Volatile private var lastRawImeRectStr: String = "none"
    /** 最近一次有效 IME 窗口矩形；与原始 IME 窗口矩形并列区分。 */
    @Volatile private var lastActiveImeRectStr: String = "none"
    /**
     * -1 means no positive value arrived this round and prints as "-1px".
     */
    @Volatile private var lastDockTopPx: Int = -1
    @Volatile private var lastBottomGapPx: Int = -1
    @Volatile private var lastFocusRectStr: String = "none"
    /**
     * Peak key count from tree samples, not the latest one.
     */
    @Volatile private var maxLiveKeyCount: Int = 0
    @Volatile private var sawTextPreeditNode: Boolean = false
    @Volatile private var sawScrollPreeditNode: Boolean = false
    @Volatile private var maxScrollPreeditWidthPx: Int = 0
    @Volatile private var sawT9SidebarNode: Boolean = false
    /**
     * Sanitized suffix of the latest non-empty popup view id; "none" until one arrives.
     */
    @Volatile private var lastPopupResIdShort: String = "none"
    private val scanCount = AtomicInteger(0)
    /**
     * Longest scan in the round, capped at 99999 ms before storing.
     */
    private val maxScanDurationMs = AtomicInteger(0)
    /**
     * Peak flags latch to true once any frame or attachment sample reports them, and stay set
     * until the next round.
     */
    @Volatile private var peakViewVisible: Boolean = false
    @Volatile private var peakSceneVisible: Boolean = false
    @Volatile private var peakIsShown: Boolean = false
    /**
     * Highest alpha seen, clamped into 0..1.
     */
    @Volatile private var peakAlpha: Float = 0f
    /**
     * Overwritten by every attachment sample, even outside a round, and not reset by
     * startRecording.
     */
    @Volatile private var lastStageAttached: Boolean = false
    @Volatile private var lastHandleAttached: Boolean = false
    private val renderFrameCount = AtomicInteger(0)
    /**
     * Largest gap between consecutive fast-motion frames; only gaps of 1..5000 ms count.
     */
    private val maxFastFrameGapMs = AtomicInteger(0)
    /** 录制期间观测到的相邻可见帧 anchorY 最大位移。 */
    private val maxAnchorDelta = AtomicInteger(-1)
    /**
     * Time of the last fully visible frame. 0 means the next visible frame starts a new pair
     * without measuring a delta.
     */
    private var previousFrameMs: Long = 0L
    /**
     * Rounded Y of that frame, compared with the next visible frame's Y.
     */
    private var previousAnchorY: Int = 0
    private val swatImpulseCount = AtomicInteger(0)
    private val stampImpulseCount = AtomicInteger(0)
    private val snapResetCount = AtomicInteger(0)
    @Volatile private var lastCatAnchorX: Int = 0
    @Volatile private var lastCatAnchorY: Int = 0
    @Volatile private var lastStrikeX: Int = 0
    @Volatile private var lastStrikeY: Int = 0
    /**
     * Not reset by startRecording, so crash counts accumulate across rounds for the life of the
     * process.
     */
    private val crashCounter = AtomicInteger(0)

    /**
     * Keyed by free-form event tag, hit channel tag and block reason tag respectively; each key's
     * counter is created on first use.
     */
    private val eventCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val hitCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val blockCounts = ConcurrentHashMap<String, AtomicInteger>()

    /** 开始 30 秒录制，清空上一轮统计。 */
    fun startRecording(issue: FeedbackIssue = FeedbackIssue.OTHER) {
        // Clears only per-round data. IME package and version, display metrics, attachment flags,
        // previousAnchorY and the crash counter carry over.
        eventCounts.clear()
        hitCounts.clear()
        blockCounts.clear()
        sawImeWindow = false
        sawOversizedImeWindow = false
        sawOversizedUnpacked = false
        sawAltTypedImeWindow = false
        sawSysInsetsIme = false
        maxSysInsetsBottomPx = 0
        usedInsetsOnlyFallback = false
        usedHostSessionFallback = false
        sawInlineHostPinyin = false
        sawA11yInputSession = false
        lastOverlayDeferred = false
        lastEffectiveLayout = ""
        lastLayoutSource = ""
        lastPanelState = "idle"
        sawBubbleWindow = false
        lastRawImeWinCount = 0
        lastRawImeRectStr = "none"
        lastActiveImeRectStr = "none"
        lastDockTopPx = -1
        lastBottomGapPx = -1
        lastFocusRectStr = "none"
        maxLiveKeyCount = 0
        sawTextPreeditNode = false
        sawScrollPreeditNode = false
        maxScrollPreeditWidthPx = 0
        sawT9SidebarNode = false
        lastPopupResIdShort = "none"
        scanCount.set(0)
        maxScanDurationMs.set(0)
        peakViewVisible = false
        peakSceneVisible = false
        peakIsShown = false
        peakAlpha = 0f
        renderFrameCount.set(0)
        maxFastFrameGapMs.set(0)
        // Reset with the fast-gap max so the round's first fast frame is not measured against a
        // frame from an earlier round.
        lastFastFrameAtMs = 0L
        maxAnchorDelta.set(-1)
        previousFrameMs = 0L
        swatImpulseCount.set(0)
        stampImpulseCount.set(0)
        snapResetCount.set(0)
        lastCatAnchorX = 0
        lastCatAnchorY = 0
        lastStrikeX = 0
        lastStrikeY = 0
        revealCount.set(0)
        hideCount.set(0)
        deferLossCount.set(0)
        // Setting the deadline is what makes isRecording true; for example, a clock of 5,000 gives
        // a deadline of 35,000.
        recordingUntilMs = clockMs() + DURATION_MS
        // Drops any earlier report text. The totals start at 0, while crashCount carries the
        // running process total.
        _state.value = Snapshot(
            recording = true,
            remainingSec = (DURATION_MS / 1000L).toInt(),
            reportText = "",
            issue = issue,
            durationSec = 0,
            crashCount = crashCounter.get(),
        )
    }

    /** 丢弃已停止的旧报告；录制中不会被清空。 */
    fun discardReport() {
        // 录制中不会清空旧快照（防止用户误操作）。
        if (!_state.value.recording) {
            // Back to the default snapshot, so hasReport becomes false and the text empty.
            _state.value = Snapshot()
        }
    }

    /** 停止录制并生成脱敏报告。 */
    fun stopAndBuildReport(
        appVersion: String,
        serviceEnabledInSettings: Boolean,
        serviceRunning: Boolean,
        config: CatCompanionConfig,
        appVersionCode: Int = 0,
        batteryUnrestricted: Boolean? = null,
        manufacturer: String = Build.MANUFACTURER ?: "",
        model: String = Build.MODEL ?: "",
        romDisplay: String = Build.DISPLAY ?: "",
        androidRelease: String = Build.VERSION.RELEASE ?: "",
        sdkInt: Int = Build.VERSION.SDK_INT,
    ): String {
        // Elapsed time is recovered from the deadline as now minus (deadline − 30,000). Example:
        // deadline 35,000, stopped at 17,400, gives 12,400 ms. If no round was active the deadline
        // is 0 and the result clamps to 30,000.
        val elapsed = (DURATION_MS - recordingUntilMs + clockMs()).coerceIn(0L, DURATION_MS)
        // Clearing the deadline first stops every gated hook while the report is assembled.
        recordingUntilMs = 0L
        // Totals sum every tag's counter in the map.
        val hits = hitCounts.values.sumOf { it.get() }
        val blocks = blockCounts.values.sumOf { it.get() }

        val mode = modeLabel(config)
        val a11y = buildString {
            append(
                when {
                    // Running takes priority over the settings flag; ENABLED_BUT_STOPPED means
                    // enabled but not running.
                    serviceRunning -> "RUNNING"
                    serviceEnabledInSettings -> "ENABLED_BUT_STOPPED"
                    else -> "DISABLED"
                }
            )
            // The defer bit is the last overlayDeferred value passed to recordImeRuntimeState.
            append("(defer=${bit(lastOverlayDeferred)})")
        }
        val battery = when (batteryUnrestricted) {
            true -> "UNRESTRICTED"
            false -> "RESTRICTED"
            null -> "UNKNOWN"
        }
        // A version code of 0 or less is omitted, e.g. "v1.2" rather than "v1.2(34)".
        val versionTag = if (appVersionCode > 0) "v$appVersion($appVersionCode)" else "v$appVersion"
        // The sanitized ROM string is wrapped in parentheses and appended only when non-empty.
        val romSuffix = sanitizeRomDisplay(romDisplay).takeIf { it.isNotEmpty() }?.let { " ($it)" }.orEmpty()
        val densityStr = if (lastDensity > 0f) {
            // Uses two decimals, then trims trailing zeros and the dot: 2.75 stays "2.75x", 2.50
            // becomes "2.5x" and 3.00 becomes "3x".
            String.format(Locale.US, "%.2f", lastDensity).trimEnd('0').trimEnd('.') + "x"
        } else "?x"
        val orientStr = if (lastIsLandscape) "land" else "port"
        // Both dimensions must be positive for the full "WxH@density(orient)" form.
        val screenStr = if (lastScreenW > 0 && lastScreenH > 0) {
            "${lastScreenW}x${lastScreenH}@$densityStr($orientStr)"
        } else {
            "0x${lastScreenH}@$densityStr($orientStr)"
        }
        val stageLabel = when (config.stageMode) {
            CatStageMode.ROOF_PERCH -> "ROOF"
            CatStageMode.BONGO_DESK -> "DESK"
            CatStageMode.WATERMARK_BACKDROP -> "BACKDROP"
        }
        // Custom cats are labelled by pattern, ear and accessory ids; official ones by breed and
        // prop style names.
        val catLabel = if (config.effectiveUseCustomCat) {
            val c = config.customCatProfile
            "DIY(${c.pattern.id},${c.earStyle.id},${c.accessory.id})"
        } else {
            "OFFICIAL(${config.breed.name},${config.propStyle.name})"
        }
        val cfgLine = buildString {
            append("Cfg: en=${bit(config.enabled)}, imeOnly=${bit(config.onlyWhenImeVisible)}, ")
            append("stage=$stageLabel, shortPaw=${bit(config.shortPawMode)}, stamps=${bit(config.showPawStamps)}, ")
            append("reach=${config.armReachPercent}%, scale=${config.scalePercent}%, ")
            // Horizontal bias prints as a percentage, so 0.35 becomes 35%; the vertical offset is
            // rounded to whole dp.
            append("pos=(${(config.horizontalBias * 100f).roundToInt()}%,")
            append("${config.verticalOffsetDp.roundToInt()}dp), ")
            append("trim=(${config.topToolbarRatioPercent}%,${config.bottomInsetRatioPercent}%), ")
            append("lock=${bit(config.touchLockPassThrough)}, ")
            append("sound=${bit(config.keySoundEnabled)}, eye=${bit(config.privacyEyeCover)}, ")
            append("shot=${bit(config.screenshotLayoutAssist)}, cat=$catLabel")
        }
        // A blank package becomes "unknown", and that label is also what isImeVerified receives.
        val imePkgTag = lastImePkg.ifBlank { "unknown" }
        val layoutTag = when (config.keyboardLayoutMode) {
            KeyboardLayoutMode.AUTO -> "AUTO"
            KeyboardLayoutMode.QWERTY_26 -> "Q26"
            KeyboardLayoutMode.T9_9 -> "T9"
        }
        val effLayout = lastEffectiveLayout.ifBlank { "unknown" }
        // A blank source defaults to "auto", just as a blank effective layout shows "unknown".
        val layoutSrc = lastLayoutSource.ifBlank { "auto" }
        val imeLine = buildString {
            append("IME: $imePkgTag (ver=$lastImeVersion) | Layout: mode=$layoutTag, eff=$effLayout(src=$layoutSrc), ")
            append("verified=${bit(config.isImeVerified(imePkgTag))}, ")
            append("inline=${bit(sawInlineHostPinyin)}, ")
            append("sess=${bit(sawA11yInputSession)}, ")
            append("panel=$lastPanelState")
        }
        val windowLine = buildString {
            append("Window: sawIme=${bit(sawImeWindow)}, over=${bit(sawOversizedImeWindow)}(")
            append("unpack=${bit(sawOversizedUnpacked)}), ")
            append("altType=${bit(sawAltTypedImeWindow)}, ")
            append("insets=${bit(sawSysInsetsIme)}(only=${bit(usedInsetsOnlyFallback)},max=${maxSysInsetsBottomPx}px), ")
            append("hostFb=${bit(usedHostSessionFallback)}, ")
            append("bubble=${bit(sawBubbleWindow)}")
            append(" | Life: rev=${revealCount.get()}, hide=${hideCount.get()}, defer=${deferLossCount.get()}")
        }
        val anchorDelta = maxAnchorDelta.get()
        // -1 is the initial value, meaning no qualifying pair of visible frames was seen, and
        // prints as "na".
        val anchorDeltaStr = if (anchorDelta < 0) "na" else "${anchorDelta}px"
        val anchorStepLine = " | anchorYStepMax=$anchorDeltaStr"
        val rectsLine = buildString {
            append("Rects: rawIme=$lastRawImeWinCount:$lastRawImeRectStr, ")
            append("actIme=$lastActiveImeRectStr(dockTop=${lastDockTopPx}px,gap=${lastBottomGapPx}px), ")
            append("focus=$lastFocusRectStr")
        }
        val treeLine = buildString {
            append("Tree: keys=$maxLiveKeyCount, txtPre=${bit(sawTextPreeditNode)}, scrollPre=${bit(sawScrollPreeditNode)}(maxW=${maxScrollPreeditWidthPx}px), ")
            append("t9Bar=${bit(sawT9SidebarNode)}, popId=$lastPopupResIdShort")
            append(" | Scan: cnt=${scanCount.get()}, max=${maxScanDurationMs.get()}ms")
        }
        val renderLine = buildString {
            append("Render: ")
            append("att=${bit(lastStageAttached)}/${bit(lastHandleAttached)}, ")
            append("peak=(vis=${bit(peakViewVisible)},scn=${bit(peakSceneVisible)},shown=${bit(peakIsShown)},a=${String.format(Locale.US, "%.2f", peakAlpha)}), ")
            append("frames=${renderFrameCount.get()}(fastGap=${maxFastFrameGapMs.get()}ms), ")
            append("swats=${swatImpulseCount.get()}, ")
            append("stamps=${stampImpulseCount.get()}, ")
            append("snaps=${snapResetCount.get()}, ")
            append("cat=(${lastCatAnchorX},${lastCatAnchorY}), ")
            append("strike=(${lastStrikeX},${lastStrikeY})")
        }
        val hitsFormatted = if (hitCounts.isEmpty()) {
            "none"
        } else {
            // Each section lists tag:count pairs from highest to lowest count, e.g.
            // "direct_node:5,ime_preedit:2"; an empty map prints "none".
            hitCounts.entries.sortedByDescending { it.value.get() }
                .joinToString(",") { "${it.key}:${it.value.get()}" }
        }
        val blocksFormatted = if (blockCounts.isEmpty()) {
            "none"
        } else {
            blockCounts.entries.sortedByDescending { it.value.get() }
                .joinToString(",") { "${it.key}:${it.value.get()}" }
        }
        val eventsFormatted = if (eventCounts.isEmpty()) {
            "none"
        } else {
            eventCounts.entries.sortedByDescending { it.value.get() }
                .joinToString(",") { "${it.key}:${it.value.get()}" }
        }

        // 逐行拼接报告。
        val reportText = buildString {
            // Line order is fixed: header, app, device, config, IME, window with the anchor step
            // appended, rects, tree, render, then events, hits and blocks.
            append("[GarneMex 30s 脱敏自检 v2]\n")
            append("App: $versionTag | Mode: $mode | A11y: $a11y | Batt: $battery | Crash: ${crashCounter.get()}\n")
            append("Device: ${manufacturer.trim()} ${model.trim()}$romSuffix / Android $androidRelease (API $sdkInt) | Screen: $screenStr\n")
            append(cfgLine).append('\n')
            append(imeLine).append('\n')
            append(windowLine).append(anchorStepLine).append('\n')
            append(rectsLine).append('\n')
            append(treeLine).append('\n')
            append(renderLine).append('\n')
            append("Events: $eventsFormatted\n")
            append("Hits($hits): $hitsFormatted\n")
            append("Blocks($blocks): $blocksFormatted")
        }.trim()

        // The issue is kept from the current snapshot. durationSec rounds up, so 12,400 ms becomes
        // 13.
        _state.value = Snapshot(
            recording = false,
            remainingSec = 0,
            hasReport = true,
            reportText = reportText,
            issue = _state.value.issue,
            durationSec = ((elapsed + 999L) / 1000L).toInt(),
            totalHits = hits,
            totalBlocks = blocks,
            crashCount = crashCounter.get(),
        )
        return reportText
    }

    /** 用于 stateFlow 驱动倒计时；到期后自动停止并生成报告。 */
    fun tickIfNeeded(
        appVersion: String,
        serviceEnabledInSettings: Boolean,
        serviceRunning: Boolean,
        config: CatCompanionConfig,
        appVersionCode: Int = 0,
        batteryUnrestricted: Boolean? = null,
    ) {
        val until = recordingUntilMs
        // A zero deadline means no round, so the tick does nothing.
        if (until <= 0L) return
        val remainMs = until - clockMs()
        if (remainMs <= 0L) {
            // On expiry the round stops, and the device fields use their Build-based default
            // parameters.
            stopAndBuildReport(
                appVersion = appVersion,
                serviceEnabledInSettings = serviceEnabledInSettings,
                serviceRunning = serviceRunning,
                config = config,
                appVersionCode = appVersionCode,
                batteryUnrestricted = batteryUnrestricted,
            )
            return
        }
        // Rounded up to whole seconds and kept in 1..30: 29,001 ms shows 30, and 1 ms shows 1.
        val remainSec = ((remainMs + 999L) / 1000L).toInt().coerceIn(1, 30)
        val cur = _state.value
        // The state is replaced only when the displayed second changes or the snapshot lost its
        // recording flag, so ticks within the same second publish nothing. A finished report, or
        // one published while this tick ran, is never overwritten.
        if (!cur.hasReport && (cur.remainingSec != remainSec || !cur.recording)) {
            _state.compareAndSet(cur, cur.copy(
                recording = true,
                remainingSec = remainSec,
                totalHits = hitCounts.values.sumOf { it.get() },
                totalBlocks = blockCounts.values.sumOf { it.get() },
                crashCount = crashCounter.get(),
            ))
        }
    }

    /**
     * Latches the bubble flag only during a round.
     */
    fun recordBubbleObserved() {
        if (isRecording()) sawBubbleWindow = true
    }

    // ==================== 取证记录 API ====================

    /**
     * 记录当前 IME 包名与版本号（不受录制状态限制）。
     */
    fun recordImeContext(pkg: String, versionCode: Long) {
        // Blank packages and non-positive versions are ignored, so the last good value stays; this
        // runs outside rounds too.
        if (pkg.isNotBlank()) lastImePkg = pkg
        if (versionCode > 0L) lastImeVersion = versionCode
    }

    /**
     * Non-positive sizes and densities are ignored, while orientation is always overwritten; there
     * is no recording check.
     */
    fun recordDisplayMetrics(screenW: Int, screenH: Int, density: Float, isLandscape: Boolean) {
        if (screenW > 0) lastScreenW = screenW
        if (screenH > 0) lastScreenH = screenH
        if (density > 0f) lastDensity = density
        lastIsLandscape = isLandscape
    }

    fun recordImeRuntimeState(
        overlayDeferred: Boolean,
        effectiveLayout: String,
        layoutSource: String,
        hasInlinePinyin: Boolean,
        a11ySessionActive: Boolean,
        panelState: String,
    ) {
        // The inline pinyin and session flags only latch on; layout and panel strings keep their
        // last non-blank value.
        if (!isRecording()) return
        lastOverlayDeferred = overlayDeferred
        if (effectiveLayout.isNotBlank()) lastEffectiveLayout = effectiveLayout
        if (layoutSource.isNotBlank()) lastLayoutSource = layoutSource
        if (hasInlinePinyin) sawInlineHostPinyin = true
        if (a11ySessionActive) sawA11yInputSession = true
        if (panelState.isNotBlank()) lastPanelState = panelState
    }

    /**
     * 记录一次窗口采样。
     */
    fun recordWindowSample(
        foundImeWindow: Boolean,
        insetsOnly: Boolean,
        bottomGapPx: Int,
        screenH: Int,
        hostSessionFallback: Boolean = false,
        screenW: Int = 0,
        density: Float = 0f,
        isLandscape: Boolean = false,
        oversizedWindow: Boolean = false,
        oversizedUnpacked: Boolean = false,
        altTypedWindow: Boolean = false,
        sysInsetsVisible: Boolean = false,
        sysInsetsBottomPx: Int = 0,
        rawWinCount: Int = -1,
        rawLeft: Int = 0, rawTop: Int = 0, rawRight: Int = 0, rawBottom: Int = 0,
        actLeft: Int = 0, actTop: Int = 0, actRight: Int = 0, actBottom: Int = 0,
    ) {
        // A found window counts as sawIme only when it did not come from the host-session
        // fallback. This method has no recording check, so flags can be set between rounds until
        // startRecording clears them.
        if (foundImeWindow && !hostSessionFallback) sawImeWindow = true
        if (insetsOnly) usedInsetsOnlyFallback = true
        if (hostSessionFallback) usedHostSessionFallback = true
        if (oversizedWindow) sawOversizedImeWindow = true
        // An unpacked oversized window implies the oversized flag as well.
        if (oversizedUnpacked) {
            sawOversizedImeWindow = true
            sawOversizedUnpacked = true
        }
        if (altTypedWindow) sawAltTypedImeWindow = true
        // The insets maximum only rises, and a visible inset of 0 px is not counted.
        if (sysInsetsVisible && sysInsetsBottomPx > 0) {
            sawSysInsetsIme = true
            if (sysInsetsBottomPx > maxSysInsetsBottomPx) maxSysInsetsBottomPx = sysInsetsBottomPx
        }
        if (bottomGapPx >= 0) lastBottomGapPx = bottomGapPx
        if (screenW > 0) lastScreenW = screenW
        if (screenH > 0) lastScreenH = screenH
        if (density > 0f) lastDensity = density
        lastIsLandscape = isLandscape
        // The default of -1 means the caller gave no raw window data, which leaves the count and
        // rect untouched.
        if (rawWinCount >= 0) {
            // 计数为 0 的采样不覆盖已记录的非零计数。
            if (rawWinCount > 0 || lastRawImeWinCount == 0) lastRawImeWinCount = rawWinCount
            // Zero-area or inverted rects are skipped, so the previous string stays.
            if (rawRight > rawLeft && rawBottom > rawTop) {
                lastRawImeRectStr = "[$rawLeft,$rawTop,$rawRight,$rawBottom]"
            }
        }
        // The active rect is taken only from samples that found an IME window.
        if (foundImeWindow && actRight > actLeft && actBottom > actTop) {
            lastActiveImeRectStr = "[$actLeft,$actTop,$actRight,$actBottom]"
        }
    }

    fun recordDockTop(dockTopPx: Int) {
        // Non-positive dock tops are ignored, so the value stays -1 if none arrive.
        if (isRecording() && dockTopPx > 0) lastDockTopPx = dockTopPx
    }

    /**
     * Only rects with positive width and height are stored.
     */
    fun recordFocusedInputRect(left: Int, top: Int, right: Int, bottom: Int) {
        if (isRecording() && right > left && bottom > top) {
            lastFocusRectStr = "[$left,$top,$right,$bottom]"
        }
    }

    fun recordImeLifecycle(kind: String) {
        if (!isRecording()) return
        // rev/hide 后重置帧游标，让新 anchor 不与旧 anchor 混采。
        if (kind == "rev" || kind == "hide") previousFrameMs = 0L
        // Kinds other than "rev", "hide" and "defer" are not counted.
        when (kind) {
            "rev" -> revealCount.incrementAndGet()
            "hide" -> hideCount.incrementAndGet()
            "defer" -> deferLossCount.incrementAndGet()
        }
    }

    fun recordTreeSample(
        liveKeyCount: Int,
        hasTextPreedit: Boolean,
        hasScrollPreedit: Boolean,
        scrollPreeditWidthPx: Int,
        hasT9Sidebar: Boolean,
        popupViewId: String?,
        scanDurationMs: Long,
    ) {
        if (!isRecording()) return
        // Key count and preedit width keep their maxima, while the node flags latch on.
        if (liveKeyCount > maxLiveKeyCount) maxLiveKeyCount = liveKeyCount
        if (hasTextPreedit) sawTextPreeditNode = true
        if (hasScrollPreedit) sawScrollPreeditNode = true
        if (scrollPreeditWidthPx > maxScrollPreeditWidthPx) maxScrollPreeditWidthPx = scrollPreeditWidthPx
        if (hasT9Sidebar) sawT9SidebarNode = true
        // Only a non-empty sanitized id replaces the previous one.
        val short = sanitizeResourceIdSuffix(popupViewId)
        if (short.isNotEmpty()) lastPopupResIdShort = short
        // A negative duration skips both the scan count and the maximum.
        if (scanDurationMs >= 0L) {
            scanCount.incrementAndGet()
            updateMax(maxScanDurationMs, scanDurationMs.coerceAtMost(99999L).toInt())
        }
    }

    fun recordOverlayAttachment(
        stageAttached: Boolean,
        handleAttached: Boolean,
        viewVisible: Boolean,
        sceneVisible: Boolean,
        isShown: Boolean,
        alpha: Float,
    ) {
        // Attachment flags are written before the recording check, so they reflect the latest
        // sample even between rounds.
        lastStageAttached = stageAttached
        lastHandleAttached = handleAttached
        if (!isRecording()) return
        if (viewVisible) peakViewVisible = true
        if (sceneVisible) peakSceneVisible = true
        if (isShown) peakIsShown = true
        // The check uses the raw alpha, but the stored peak is clamped to 1.
        if (alpha > peakAlpha) peakAlpha = alpha.coerceIn(0f, 1f)
    }

    fun recordRenderFrame(
        nowMs: Long,
        fastMotion: Boolean,
        viewVisible: Boolean,
        sceneVisible: Boolean,
        isShown: Boolean,
        alpha: Float,
        anchorX: Float,
        anchorY: Float,
    ) {
        if (!isRecording()) return
        renderFrameCount.incrementAndGet()
        if (viewVisible) peakViewVisible = true
        if (sceneVisible) peakSceneVisible = true
        if (isShown) peakIsShown = true
        if (alpha > peakAlpha) peakAlpha = alpha.coerceIn(0f, 1f)
        // Anchors are stored rounded to whole pixels, and the rounded Y is what the delta
        // compares.
        lastCatAnchorX = anchorX.roundToInt()
        lastCatAnchorY = anchorY.roundToInt()
        // Only fully visible frames form pairs, and a hidden frame resets the cursor. Example:
        // visible frames at 1,000 ms with Y 500 and at 1,016 ms with Y 482 give a delta of 18. A
        // gap over 250 ms is not measured, but that frame still becomes the new reference.
        if (viewVisible && sceneVisible && isShown && alpha > 0f) {
            if (previousFrameMs > 0L) {
                val elapsedMs = nowMs - previousFrameMs
                if (elapsedMs in 1L..250L) {
                    updateMax(maxAnchorDelta, abs(lastCatAnchorY - previousAnchorY))
                }
            }
            previousFrameMs = nowMs
            previousAnchorY = lastCatAnchorY
        } else {
            previousFrameMs = 0L
        }
        if (fastMotion) {
            // Gaps are measured only between consecutive fast frames. A non-fast frame resets the
            // reference, and gaps outside 1..5000 ms are dropped.
            if (lastFastFrameAtMs > 0L && nowMs > lastFastFrameAtMs) {
                val gap = (nowMs - lastFastFrameAtMs).toInt()
                if (gap in 1..5000) updateMax(maxFastFrameGapMs, gap)
            }
            lastFastFrameAtMs = nowMs
        } else {
            lastFastFrameAtMs = 0L
        }
    }

    /**
     * Time of the previous fast-motion frame; 0 means no reference.
     */
    @Volatile private var lastFastFrameAtMs: Long = 0L

    /**
     * printsOnly=true 时只计入爪印拦截，不计挥爪。
     */
    fun recordImpulseDispatched(
        printsOnly: Boolean,
        spawnedStamp: Boolean,
        anchorScreenX: Float,
        anchorScreenY: Float,
        targetScreenX: Float,
        targetScreenY: Float,
    ) {
        if (!isRecording()) return
        // A prints-only impulse counts as a PAW_PRINT_ONLY block instead of a swat; recordBlock
        // repeats the recording check.
        if (printsOnly) {
            recordBlock(BlockedReason.PAW_PRINT_ONLY)
        } else {
            swatImpulseCount.incrementAndGet()
        }
        if (spawnedStamp) stampImpulseCount.incrementAndGet()
        // The impulse anchor overwrites the render anchor, so the report shows whichever came
        // last.
        lastCatAnchorX = anchorScreenX.roundToInt()
        lastCatAnchorY = anchorScreenY.roundToInt()
        lastStrikeX = targetScreenX.roundToInt()
        lastStrikeY = targetScreenY.roundToInt()
    }

    fun recordSoundDispatched() = recordEvent("sound")

    fun recordSnapReset() {
        if (!isRecording()) return
        snapResetCount.incrementAndGet()
    }

    // ==================== 通用 API ====================

    fun recordEvent(eventTag: String) {
        if (!isRecording()) return
        // computeIfAbsent creates each key's counter once, even under concurrent first use, and
        // incrementAndGet keeps the counts exact.
        eventCounts.computeIfAbsent(eventTag) { AtomicInteger(0) }.incrementAndGet()
    }

    fun recordHit(channel: HitChannel) {
        if (!isRecording()) return
        hitCounts.computeIfAbsent(channel.tag) { AtomicInteger(0) }.incrementAndGet()
    }

    fun recordBlock(reason: BlockedReason) {
        if (!isRecording()) return
        blockCounts.computeIfAbsent(reason.tag) { AtomicInteger(0) }.incrementAndGet()
    }

    fun recordCrash() {
        // Counted whether or not a round is active.
        crashCounter.incrementAndGet()
    }

    fun isRecording(): Boolean {
        val until = recordingUntilMs
        // True only strictly before the deadline, so at the deadline instant it is already false.
        return until > 0L && until > clockMs()
    }

    /**
     * Every deadline and elapsed calculation reads this clock, which can be swapped within the
     * module. SystemClock.elapsedRealtime counts from boot, including deep sleep, and is
     * unaffected by wall-clock changes.
     */
    internal var clockMs: () -> Long = { SystemClock.elapsedRealtime() }

    /**
     * Compare-and-set loop that only raises the stored value. If another thread raises it first,
     * the loop rereads and stops once the candidate is no longer larger.
     */
    private fun updateMax(atom: AtomicInteger, candidate: Int) {
        while (true) {
            val cur = atom.get()
            if (candidate <= cur) return
            if (atom.compareAndSet(cur, candidate)) return
        }
    }

    /** 脱敏：取资源名后缀，仅保留 [A-Za-z0-9_.-]，截 24 位。 */
    internal fun sanitizeResourceIdSuffix(rawViewId: String?): String {
        if (rawViewId.isNullOrBlank()) return ""
        // Keeps the text after the last ":id/", then after the last '/', and a missing delimiter
        // leaves the string unchanged; "pkg:id/popup_key" becomes "popup_key".
        val short = rawViewId.substringAfterLast(":id/").substringAfterLast('/')
        // Disallowed characters are deleted, not replaced, before the cut to 24.
        return short.replace(SAFE_RES_ID_REGEX, "").take(24)
    }

    /** 脱敏：ROM Build.DISPLAY 仅保留字母/数字/下划线/点/短横/空格/括号/斜杠，截 32 位，去首尾空格。 */
    internal fun sanitizeRomDisplay(rawDisplay: String?): String {
        if (rawDisplay.isNullOrBlank()) return ""
        // Trimmed again after the cut, since truncating at 32 can leave a trailing space.
        return rawDisplay.trim().replace(SAFE_ROM_DISPLAY_REGEX, "").take(32).trim()
    }

    /**
     * Negated classes: each matches one character outside the allowed set, so replacing with ""
     * deletes it.
     */
    private val SAFE_RES_ID_REGEX = Regex("[^A-Za-z0-9_.-]")
    private val SAFE_ROM_DISPLAY_REGEX = Regex("[^A-Za-z0-9_. ()/-]")

    /**
     * Booleans print as 1 or 0 to keep the lines short.
     */
    private fun bit(value: Boolean): Int = if (value) 1 else 0

    /**
     * Checks run in order, so Pro wins over legacy and legacy over trial, and the short-paw
     * variant is chosen within each tier.
     */
    private fun modeLabel(config: CatCompanionConfig): String = when {
        config.isProUnlocked -> if (config.shortPawMode) "PRO(SHORT_PAW)" else "PRO"
        config.hasLegacyReachToTap -> if (config.shortPawMode) "LEGACY_SHORT_PAW" else "LEGACY_REACH"
        config.canUseReachToTap && config.shortPawMode -> "TRIAL_SHORT_PAW(${config.freeReachRemaining}/60)"
        config.canUseReachToTap -> "TRIAL(${config.freeReachRemaining}/60)"
        else -> "TRIAL_EXHAUSTED(PAW_ONLY)"
    }
}
