package io.renvirio.companion.core

import io.renvirio.companion.R

/**
 * The defaults describe the waiting state shown before any key is pressed.
 */
data class KeyHitDiagnostic(
    val summary: String = "等待输入测试…（按下字母键将显示识别键位，按退格/切设置保持静默）",
    val isIgnoredNonTyping: Boolean = false,
    val detectedLayoutLabel: String = "26键全键盘",
    val normXPercent: Int = 0,
    val normYPercent: Int = 0,
    val timestampMs: Long = 0L,
    /** String resource shown for this state; only R.string.diagnostic_tap takes arguments. */
    val message: Int = R.string.diagnostic_waiting,
    /** "空格" or "按键" for the key that was hit. */
    val badge: String = "",
    /** String resource naming where the hit was read from. */
    val source: Int = R.string.diagnostic_source_event,
    val strikeCount: Int = 0
)
