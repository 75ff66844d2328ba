package io.renvirio.companion.overlay

import android.accessibilityservice.AccessibilityService
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

import io.renvirio.companion.R
import io.renvirio.companion.core.BaiduImeSupport
import io.renvirio.companion.core.BaiduLayoutEvidenceTracker
import io.renvirio.companion.core.CatCompanionConfig
import io.renvirio.companion.core.CatPreferencesRepository
import io.renvirio.companion.core.FieldDiagRecorder
import io.renvirio.companion.core.HostPasswordEvidence
import io.renvirio.companion.core.ImeDockStabilizer
import io.renvirio.companion.core.ImeProfiles
import io.renvirio.companion.core.ImeWindowGeometryPolicy
import io.renvirio.companion.core.KeyHitDiagnostic
import io.renvirio.companion.core.KeyImpulseKind
import io.renvirio.companion.core.KeySoundRuntime
import io.renvirio.companion.core.KeyboardKeyLocator
import io.renvirio.companion.core.KeyboardLayoutMode
import io.renvirio.companion.core.OverlayAttachPolicy
import io.renvirio.companion.core.SogouCompositionGuard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Watches the IME window and typing through accessibility events, shows the cat over the
 * keyboard through [OverlayController], and turns each typed key into a paw strike and a key sound.
 */
class CatCompanionAccessibilityService : AccessibilityService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var controller: OverlayController
    private var detectedLayout: KeyboardKeyLocator.EffectiveLayout? = null
    /** The keyboard that gave the evidence for [detectedLayout]: another keyboard clears it. */
    private var detectedLayoutPackage: String? = null
    private var passwordField = false
    /** True while a settings or permission screen kept the overlay from attaching at connect. */
    private var overlayDeferred = false
    /** Debounces the keyboard's place, so that a jittering report doesn't move the stage until it settles. */
    private val dock = ImeDockStabilizer()
    private var imePackage: String? = null
    private val baiduEvidence = BaiduLayoutEvidenceTracker()
    private val sogouGuard = SogouCompositionGuard()
    private val handler = Handler(Looper.getMainLooper())
    private val recheckIme = Runnable { syncImeWindow() }
    private var lastTypingMs = -ImeWindowGeometryPolicy.RECENT_TYPING_GUARD_MS
    /** The host session's stand-in keyboard: shown, dismissed, asked for by a tap on a field, and the field's highest place. */
    private var viaHostFallback = false
    private var hostFallbackDismissed = false
    private var hostFallbackTriggered = false
    private var minFocusedBottom = 0
    private var strikeCount = 0

    override fun onServiceConnected() {
        super.onServiceConnected()
        CatPreferencesRepository.init(applicationContext)
        controller = OverlayController(this)
        scope.launch { observeConfig(controller) }
        overlayDeferred = OverlayAttachPolicy.shouldDeferOverlayAtConnect(foregroundPackage(), imeWindows().isNotEmpty())
        syncImeWindow()
    }

    fun currentEffectiveLayout(config: CatCompanionConfig): KeyboardKeyLocator.EffectiveLayout =
        KeyboardKeyLocator.effectiveLayout(config.keyboardLayoutMode, detectedLayout)

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (!::controller.isInitialized) return
        try {
            handle(event)
        } catch (e: RuntimeException) {
            FieldDiagRecorder.recordCrash()
            throw e
        }
    }

    private fun handle(event: AccessibilityEvent) {
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOWS_CHANGED,
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> syncImeWindow()
            AccessibilityEvent.TYPE_VIEW_FOCUSED -> onFocused(event)
            AccessibilityEvent.TYPE_VIEW_CLICKED -> if (event.source?.isEditable == true) {
                hostFallbackTriggered = true
                hostFallbackDismissed = false
                syncImeWindow()
            }
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> onTextChanged(event)
        }
    }

    /** Shows the cat over the IME window when there is one, and removes it when there is none. */
    private fun syncImeWindow() {
        val imes = imeWindows()
        val metrics = resources.displayMetrics
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val (screenW, screenH, density) = Triple(metrics.widthPixels, metrics.heightPixels, metrics.density)
        // The keyboard is the primary IME window with the short rows stacked on it; key popups are left out.
        val raws = imes.map { rawBounds(it::getBoundsInScreen) }
        var selected = ImeWindowGeometryPolicy.selectPrimaryImeWindow(raws, screenW, screenH, density, landscape)
        val oversized = selected.hasOversizedFullWidthImeWindow
        if (!selected.found && oversized) {
            // A window as tall as the screen holds the keyboard as a panel among its children.
            val parent = raws.indices.maxBy { raws[it].height }
            val root = imes[parent].root
            val children = (0 until (root?.childCount ?: 0)).mapNotNull { root?.getChild(it) }.map { rawBounds(it::getBoundsInScreen) }
            selected = ImeWindowGeometryPolicy.selectEmbeddedImePanelFromFullScreenWindow(
                raws[parent], children, screenW, screenH, density, landscape,
            )
        }
        if (imes.isEmpty()) {
            // No IME window at all: the focused input field of the host's session stands in for it.
            val focus = runCatching { findFocus(AccessibilityNodeInfo.FOCUS_INPUT) }.getOrNull()?.takeIf { it.isEditable }
            val field = focus?.let { rawBounds(it::getBoundsInScreen) }
            field?.let { FieldDiagRecorder.recordFocusedInputRect(it.left, it.top, it.right, it.bottom) }
            minFocusedBottom = if (field == null) 0 else if (minFocusedBottom < 1) field.bottom else minOf(minFocusedBottom, field.bottom)
            val fallback = ImeWindowGeometryPolicy.evaluateHostSessionImeFallback(
                screenW, screenH, density, landscape,
                a11yInputSessionActive = focus != null,
                hasFocusedEditableInput = focus != null,
                focusedInputBounds = field,
                isSettingsOrGuardForeground = OverlayAttachPolicy.isSettingsOrPermissionGuardPackage(foregroundPackage()),
                currentlyActiveViaFallback = viaHostFallback,
                dismissedUntilNextTrigger = hostFallbackDismissed,
                hasExplicitOpenTriggerInSession = hostFallbackTriggered,
                minFocusedBottomDuringSessionPx = minFocusedBottom,
            )
            if (fallback.shouldMarkDismissed) hostFallbackDismissed = true
            selected = fallback.window
        }
        viaHostFallback = selected.isHostSessionFallback
        val decision = ImeWindowGeometryPolicy.evaluateVisibleImeTransition(
            selected, screenH, density, landscape,
            sysInsetsConfirmedOpenThisSession = false, sysInsetsImeVisible = false, sysInsetsImeBottomPx = 0, sysInsetsImeAnimating = false,
            recentlyTyping = SystemClock.uptimeMillis() - lastTypingMs < ImeWindowGeometryPolicy.RECENT_TYPING_GUARD_MS,
            screenW = screenW,
        )
        val config = CatPreferencesRepository.configFlow.value
        if (overlayDeferred) overlayDeferred = !OverlayAttachPolicy.canAttachDeferredOverlayNow(foregroundPackage(), selected.found)
        val pkg = imes.firstNotNullOfOrNull { it.root?.packageName?.toString() } ?: imePackage.takeIf { selected.found }
        // The keyboard's version is looked up once for each keyboard, not at every window sample.
        if (pkg != null && pkg != imePackage) FieldDiagRecorder.recordImeContext(pkg, installedVersion(pkg))
        if (pkg != null && pkg != detectedLayoutPackage) detectedLayout = null
        imePackage = pkg
        recordWindow(imes, raws, selected, oversized, decision, config, screenW, screenH, density, landscape)
        handler.removeCallbacks(recheckIme)
        when {
            overlayDeferred || decision == ImeWindowGeometryPolicy.VisibleImeDecision.HIDE_IMMEDIATELY -> {
                dock.reset()
                baiduEvidence.reset()
                sogouGuard.reset()
                controller.hide()
            }
            // A brief loss while typing: the stage stays as it is, and the keyboard is looked for again.
            decision == ImeWindowGeometryPolicy.VisibleImeDecision.DEFER_TRANSIENT_LOSS -> {
                FieldDiagRecorder.recordImeLifecycle("defer")
                handler.postDelayed(recheckIme, ImeWindowGeometryPolicy.TRANSIENT_WINDOW_LOSS_GRACE_MS)
            }
            else -> {
                val tolerance = (4 * density).toInt()
                val steady = dock.observe(ImeDockStabilizer.Geometry(selected.visTop, selected.visHeight), SystemClock.uptimeMillis(), tolerance)
                FieldDiagRecorder.recordDockTop(steady.top)
                // A pending proposal is looked at again once it is ready, so the settled place is taken without another event.
                dock.readyAtMs?.let { handler.postAtTime(recheckIme, it) }
                controller.showAbove(Rect(selected.left, steady.top, selected.right, steady.top + steady.height))
            }
        }
        CatPreferencesRepository.reportRuntimeState(
            serviceRunning = true,
            activeIme = ImeProfiles.resolveDisplayName(imePackage),
            imeVisible = controller.isShowing,
            layoutLabel = currentEffectiveLayout(config).label,
        )
    }

    /** What the self-check keeps of this window sample: the keyboard, the screen, the windows and the keys in the keyboard's tree. */
    private fun recordWindow(
        imes: List<AccessibilityWindowInfo>,
        raws: List<ImeWindowGeometryPolicy.RawWindowBounds>,
        selected: ImeWindowGeometryPolicy.SelectedImeWindow,
        oversized: Boolean,
        decision: ImeWindowGeometryPolicy.VisibleImeDecision,
        config: CatCompanionConfig,
        screenW: Int,
        screenH: Int,
        density: Float,
        landscape: Boolean,
    ) {
        FieldDiagRecorder.recordDisplayMetrics(screenW, screenH, density, landscape)
        val raw = raws.getOrNull(selected.primaryIndex) ?: raws.firstOrNull()
        FieldDiagRecorder.recordWindowSample(
            foundImeWindow = selected.found, insetsOnly = false,
            bottomGapPx = if (selected.found) screenH - selected.visBottom else -1, screenH = screenH,
            hostSessionFallback = selected.isHostSessionFallback, screenW = screenW, density = density, isLandscape = landscape,
            oversizedWindow = oversized, oversizedUnpacked = oversized && selected.found,
            rawWinCount = raws.size, rawLeft = raw?.left ?: 0, rawTop = raw?.top ?: 0, rawRight = raw?.right ?: 0, rawBottom = raw?.bottom ?: 0,
            actLeft = selected.left, actTop = selected.visTop, actRight = selected.right, actBottom = selected.visBottom,
        )
        if (selected.found && raws.any { ImeWindowGeometryPolicy.isKeyPopupBubbleWindow(it, selected.left, selected.visTop, selected.right, selected.visBottom, density) }) {
            FieldDiagRecorder.recordBubbleObserved()
        }
        FieldDiagRecorder.recordImeRuntimeState(
            overlayDeferred = overlayDeferred,
            effectiveLayout = currentEffectiveLayout(config).label,
            layoutSource = when {
                config.keyboardLayoutMode != KeyboardLayoutMode.AUTO -> "manual"
                detectedLayout != null -> "detected"
                else -> "auto"
            },
            hasInlinePinyin = BaiduImeSupport.supportsHostInlinePinyin(imePackage),
            a11ySessionActive = selected.isHostSessionFallback || selected.found,
            panelState = decision.name.lowercase(),
        )
        if (FieldDiagRecorder.isRecording()) {
            // The keyboard's tree: how many keys it shows.
            val started = SystemClock.uptimeMillis()
            var keys = 0
            val pending = ArrayDeque(listOfNotNull(imes.getOrNull(selected.primaryIndex)?.root))
            while (pending.isNotEmpty()) {
                val node = pending.removeFirst()
                if (node.isClickable) keys++
                for (i in 0 until node.childCount) node.getChild(i)?.let(pending::addLast)
            }
            FieldDiagRecorder.recordTreeSample(keys, false, false, 0, false, null, SystemClock.uptimeMillis() - started)
        }
    }

    private fun installedVersion(pkg: String): Long {
        val info = runCatching { packageManager.getPackageInfo(pkg, 0) }.getOrNull() ?: return -1L
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    private fun rawBounds(fill: (Rect) -> Unit) =
        Rect().also(fill).let { ImeWindowGeometryPolicy.RawWindowBounds(it.left, it.top, it.right, it.bottom) }

    private fun imeWindows(): List<AccessibilityWindowInfo> = runCatching { windows }.getOrNull().orEmpty()
        .filter { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }

    private fun foregroundPackage(): String? = runCatching { rootInActiveWindow?.packageName?.toString() }.getOrNull()

    /** A focused password field turns the engine's protection on; a focused editable field that isn't one turns it off. */
    private fun onFocused(event: AccessibilityEvent) {
        val source = event.source
        source?.let { rawBounds(it::getBoundsInScreen) }?.let { FieldDiagRecorder.recordFocusedInputRect(it.left, it.top, it.right, it.bottom) }
        if (HostPasswordEvidence.isPassword(event.isPassword, true, source?.text?.toString() ?: event.text.joinToString(""))) {
            setPasswordField(true)
        } else if (HostPasswordEvidence.canReleaseProtection(source?.isEditable == true, source?.isFocused == true)) {
            setPasswordField(false)
        }
    }

    private fun setPasswordField(isPassword: Boolean) {
        if (isPassword == passwordField) return
        passwordField = isPassword
        controller.setPasswordField(isPassword)
    }

    private fun onTextChanged(event: AccessibilityEvent) {
        val source = event.source
        val text = event.text.joinToString("")
        if (HostPasswordEvidence.isPassword(event.isPassword, source?.isFocused ?: true, text)) {
            val focus = runCatching { findFocus(AccessibilityNodeInfo.FOCUS_INPUT) }.getOrNull()
            val typingElsewhere = focus != null && focus.isEditable && focus.isFocused && !focus.isPassword
            if (!HostPasswordEvidence.shouldIgnoreUnfocusedPasswordTextChange(source != null, source?.isFocused == true, typingElsewhere)) {
                setPasswordField(true)
            }
        }
        // At a password field the engine's eye cover shows: no paw strike, and nothing of the typed text is recorded.
        if (passwordField || event.isPassword) return FieldDiagRecorder.recordBlock(FieldDiagRecorder.BlockedReason.PASSWORD_LOCK)
        lastTypingMs = SystemClock.uptimeMillis()
        if (BaiduImeSupport.supportsHostInlinePinyin(imePackage)) {
            // The host's inline pinyin tells a 9-key keyboard from a full one.
            when (baiduEvidence.observe(event.beforeText?.toString().orEmpty(), text)) {
                BaiduLayoutEvidenceTracker.Evidence.NINE_KEY -> detectLayout(KeyboardKeyLocator.EffectiveLayout.T9_9)
                BaiduLayoutEvidenceTracker.Evidence.QWERTY -> detectLayout(KeyboardKeyLocator.EffectiveLayout.QWERTY_26)
                null -> Unit
            }
        }
        if (imePackage?.startsWith(SOGOU_PACKAGE) == true) {
            // Sogou shows the composition in its own window; the host then gets the commit, which counts once.
            // A letter that the host gets with no composition before it counts as a key.
            val now = SystemClock.uptimeMillis()
            if (event.packageName?.toString() == imePackage) {
                sogouGuard.observe(text.isNotEmpty(), now)
                if (text.isEmpty()) return
            } else if (sogouGuard.isCompositionCommitWindow(now) && !sogouGuard.consumeCommit(now)) {
                return FieldDiagRecorder.recordBlock(FieldDiagRecorder.BlockedReason.DEDUP_ECHO)
            }
        }
        val config = CatPreferencesRepository.configFlow.value
        val kind = when {
            event.removedCount > 0 && event.addedCount == 0 -> KeyImpulseKind.BACKSPACE_DELETE
            event.addedCount > 1 -> KeyImpulseKind.SPACE_COMMIT
            else -> KeyImpulseKind.NORMAL_KEY
        }
        // The last character typed decides the key the paw aims at.
        val typed = text.getOrNull(event.fromIndex + event.addedCount - 1)
        val layout = currentEffectiveLayout(config)
        val target = typed?.takeIf { kind != KeyImpulseKind.BACKSPACE_DELETE }
            ?.let { KeyboardKeyLocator.locate(it, layout) }
            ?.let { onKeyBed(BaiduImeSupport.adjustTarget(imePackage, it), config) }
        // A strike that reaches for its key spends a free try; with none left the cat strikes paw-only.
        val pawOnly = !config.canUseReachToTap
        if (target != null && !pawOnly && !config.shortPawMode && controller.stage != null) CatPreferencesRepository.spendReachTry()
        controller.onKey(if (target?.badge == "空格") KeyImpulseKind.SPACE_COMMIT else kind, target, pawOnly)
        KeySoundRuntime.playTyping(applicationContext, config, passwordField)
        CatPreferencesRepository.recordKeystroke()
        FieldDiagRecorder.recordEvent("key_${kind.name.lowercase()}")
        if (target == null && kind != KeyImpulseKind.BACKSPACE_DELETE) FieldDiagRecorder.recordBlock(FieldDiagRecorder.BlockedReason.IME_UNLOCATED)
        if (target != null) {
            FieldDiagRecorder.recordHit(
                if (event.packageName?.toString() == imePackage) FieldDiagRecorder.HitChannel.IME_PREEDIT else FieldDiagRecorder.HitChannel.HOST_TEXT,
            )
            strikeCount++
            CatPreferencesRepository.reportKeyDiagnostic(
                KeyHitDiagnostic(
                    summary = "${layout.label} ${target.badge}",
                    detectedLayoutLabel = layout.label,
                    normXPercent = (target.normX * 100).toInt(),
                    normYPercent = (target.normY * 100).toInt(),
                    timestampMs = System.currentTimeMillis(),
                    message = R.string.diagnostic_tap,
                    badge = target.badge,
                    strikeCount = strikeCount,
                ),
            )
        }
    }

    private fun detectLayout(layout: KeyboardKeyLocator.EffectiveLayout) {
        detectedLayout = layout
        detectedLayoutPackage = imePackage
        CatPreferencesRepository.reportRuntimeState(true, layoutLabel = currentEffectiveLayout(CatPreferencesRepository.configFlow.value).label)
    }

    /**
     * The key rows lie below the candidate bar and above the bottom inset: a key's place on the
     * rows becomes its place on the whole keyboard. A keyboard with its own calibrated bar keeps it.
     */
    private fun onKeyBed(target: KeyboardKeyLocator.NormalizedKeyTarget, config: CatCompanionConfig): KeyboardKeyLocator.NormalizedKeyTarget {
        val toolbar = ImeProfiles.resolveCalibratedTopToolbarRatio(imePackage) ?: (config.topToolbarRatioPercent / 100f)
        val bottomInset = config.bottomInsetRatioPercent / 100f
        return target.copy(normY = toolbar + target.normY * (1f - toolbar - bottomInset))
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        scope.cancel()
        handler.removeCallbacksAndMessages(null)
        if (::controller.isInitialized) controller.hide()
        CatPreferencesRepository.reportRuntimeState(serviceRunning = false, imeVisible = false)
        super.onDestroy()
    }
}

private const val SOGOU_PACKAGE = "com.sohu.inputmethod.sogou"
