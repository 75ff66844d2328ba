/*
 * Enumerates keyboard layout modes, automatic detection, 26-key QWERTY and 9-key T9, each with a
 * title and description.
 */
package io.renvirio.companion.core

/**
 * 输入法键盘布局识别模式。
 * 覆盖 26 键全键盘与 9 键九宫格（T9）输入模式。
 */
enum class KeyboardLayoutMode(val title: String, val desc: String) {
    AUTO(
        "自动识别",
        "实时检测当前键盘为 26 键全键盘或 9 键九宫格"
    ),
    QWERTY_26(
        "26 键全键盘",
        "标准 QWERTY 字母布局，按 A 精准落点 A 键"
    ),
    T9_9(
        "9 键九宫格",
        "中文拼音九宫格（2=ABC…9=WXYZ），精准对应九宫格键位"
    )
}
