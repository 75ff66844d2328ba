package io.renvirio.companion.core

/**
 * The defaults describe the waiting state shown before any key is pressed.
 */
data class KeyHitDiagnostic(
    val summary: String = "等待输入测试…（按下字母键将显示识别键位，按退格/切设置保持静默）",
    val isIgnoredNonTyping: Boolean = false,
    val detectedLayoutLabel: String = "26键全键盘",
    val normXPercent: Int = 0,
    val normYPercent: Int = 0,
    val timestampMs: Long = 0L
)
