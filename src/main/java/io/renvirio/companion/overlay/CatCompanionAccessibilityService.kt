package io.renvirio.companion.overlay

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo

import io.renvirio.companion.R
import io.renvirio.companion.core.CatCompanionConfig
import io.renvirio.companion.core.CatPreferencesRepository
import io.renvirio.companion.core.FieldDiagRecorder
import io.renvirio.companion.core.ImeProfiles
import io.renvirio.companion.core.KeyHitDiagnostic
import io.renvirio.companion.core.KeyImpulseKind
import io.renvirio.companion.core.KeySoundRuntime
import io.renvirio.companion.core.KeyboardKeyLocator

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
    private var passwordField = false
    private var strikeCount = 0

    override fun onServiceConnected() {
        super.onServiceConnected()
        CatPreferencesRepository.init(applicationContext)
        controller = OverlayController(this)
        scope.launch { observeConfig(controller) }
        syncImeWindow()
    }

    fun currentEffectiveLayout(config: CatCompanionConfig): KeyboardKeyLocator.EffectiveLayout =
        KeyboardKeyLocator.effectiveLayout(config.keyboardLayoutMode, detectedLayout)

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (!::controller.isInitialized) return
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOWS_CHANGED,
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> syncImeWindow()
            AccessibilityEvent.TYPE_VIEW_FOCUSED -> setPasswordField(event.isPassword)
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> onTextChanged(event)
        }
    }

    /** Shows the cat over the IME window when there is one, and removes it when there is none. */
    private fun syncImeWindow() {
        val ime = runCatching { windows }.getOrNull().orEmpty()
            .firstOrNull { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
        val bounds = Rect().also { ime?.getBoundsInScreen(it) }
        val config = CatPreferencesRepository.configFlow.value
        if (ime == null || bounds.isEmpty || passwordField) {
            controller.hide()
        } else {
            controller.showAbove(bounds)
        }
        CatPreferencesRepository.reportRuntimeState(
            serviceRunning = true,
            activeIme = ImeProfiles.resolveDisplayName(ime?.root?.packageName?.toString()),
            imeVisible = controller.isShowing,
            layoutLabel = currentEffectiveLayout(config).label,
        )
    }

    private fun setPasswordField(isPassword: Boolean) {
        if (isPassword == passwordField) return
        passwordField = isPassword
        controller.setPasswordField(isPassword)
        syncImeWindow()
    }

    private fun onTextChanged(event: AccessibilityEvent) {
        if (event.isPassword) return setPasswordField(true)
        val config = CatPreferencesRepository.configFlow.value
        val kind = when {
            event.removedCount > 0 && event.addedCount == 0 -> KeyImpulseKind.BACKSPACE_DELETE
            event.addedCount > 1 -> KeyImpulseKind.SPACE_COMMIT
            else -> KeyImpulseKind.NORMAL_KEY
        }
        // The last character typed decides the key the paw aims at.
        val text = event.text.joinToString("")
        val typed = text.getOrNull(event.fromIndex + event.addedCount - 1)
        val layout = currentEffectiveLayout(config)
        val target = typed?.takeIf { kind != KeyImpulseKind.BACKSPACE_DELETE }
            ?.let { KeyboardKeyLocator.locate(it, layout) }
        controller.onKey(if (target?.badge == "空格") KeyImpulseKind.SPACE_COMMIT else kind, target)
        KeySoundRuntime.playTyping(applicationContext, config, passwordField)
        CatPreferencesRepository.recordKeystroke()
        FieldDiagRecorder.recordEvent("key_${kind.name.lowercase()}")
        if (target != null) {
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

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        scope.cancel()
        if (::controller.isInitialized) controller.hide()
        CatPreferencesRepository.reportRuntimeState(serviceRunning = false, imeVisible = false)
        super.onDestroy()
    }
}
