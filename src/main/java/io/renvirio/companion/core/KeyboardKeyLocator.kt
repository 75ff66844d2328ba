package io.renvirio.companion.core

/**
 * Places a typed character on the keyboard as a point normalized to the key area: normX runs
 * left to right and normY top to bottom, both from 0 to 1.
 */
object KeyboardKeyLocator {

    enum class EffectiveLayout(val label: String) {
        QWERTY_26("26键全键盘"),
        T9_9("9键九宫格"),
    }

    data class NormalizedKeyTarget(
        val normX: Float,
        val normY: Float,
        val layout: EffectiveLayout,
        /** "空格" for the space bar, "按键" for any other key. */
        val badge: String,
    )

    private val QWERTY_ROWS = listOf("QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM")

    /** 9-key letter groups by row, each row in the left, middle and right column. */
    private val T9_ROWS = listOf(listOf("", "ABC", "DEF"), listOf("GHI", "JKL", "MNO"), listOf("PQRS", "TUV", "WXYZ"))
    private val T9_COLUMNS = floatArrayOf(0.258f, 0.495f, 0.735f)

    /** Rows are a quarter of the key area each; the space bar sits in the bottom one. */
    private fun rowCenter(row: Int): Float = (row + 0.5f) / 4f

    /** Returns null for a character that has no key of its own in [layout]. */
    fun locate(ch: Char, layout: EffectiveLayout): NormalizedKeyTarget? {
        if (ch == ' ') return NormalizedKeyTarget(0.5f, rowCenter(3), layout, "空格")
        val upper = ch.uppercaseChar()
        when (layout) {
            EffectiveLayout.QWERTY_26 -> QWERTY_ROWS.forEachIndexed { row, keys ->
                val col = keys.indexOf(upper)
                // Each lower row starts half a key further in than the one above it.
                if (col >= 0) return NormalizedKeyTarget((col + 0.5f + row * 0.5f) / 10f, rowCenter(row), layout, "按键")
            }
            EffectiveLayout.T9_9 -> T9_ROWS.forEachIndexed { row, groups ->
                val col = groups.indexOfFirst { upper in it && it.isNotEmpty() }
                if (col >= 0) return NormalizedKeyTarget(T9_COLUMNS[col], rowCenter(row), layout, "按键")
            }
        }
        return null
    }

    /** The layout the cat aims at: a manual mode wins, AUTO follows what was detected. */
    fun effectiveLayout(mode: KeyboardLayoutMode, detected: EffectiveLayout?): EffectiveLayout = when (mode) {
        KeyboardLayoutMode.QWERTY_26 -> EffectiveLayout.QWERTY_26
        KeyboardLayoutMode.T9_9 -> EffectiveLayout.T9_9
        KeyboardLayoutMode.AUTO -> detected ?: EffectiveLayout.QWERTY_26
    }
}
