/*
 * Recognises input-method packages by exact name or by prefix and, for those it knows, moves taps
 * on the three 9-key columns to x positions set for each IME. It also pulls out and normalises the
 * pinyin at the end of a text. adjustTarget changes a target only when its layout is T9_9 and its
 * normX exactly equals one of three default column centres (0.258, 0.495, 0.735). pinyinTail and
 * stripSeparators both use isSep, so they treat the same characters as separators.
 */
package io.renvirio.companion.core

object BaiduImeSupport {
    const val PACKAGE = "com.baidu.input"
    const val IFLYTEK_PACKAGE = "com.iflytek.inputmethod"

    // Package prefix of Hangfook-based IMEs.
    const val HANGFOOK_YUYAN_PREFIX = "com.yuyan."

    // Baidu 9-key column centers (normalized x).
    const val NINE_KEY_COL_LEFT = 0.283f
    const val NINE_KEY_COL_MIDDLE = 0.5f
    const val NINE_KEY_COL_RIGHT = 0.717f

    // iFlytek 9-key column centers (normalized x).
    const val IFLYTEK_NINE_KEY_COL_LEFT = 0.276f
    const val IFLYTEK_NINE_KEY_COL_MIDDLE = 0.501f
    const val IFLYTEK_NINE_KEY_COL_RIGHT = 0.726f

    // Tencent WeType package and its 9-key column centers (normalized x).
    const val WETYPE_PACKAGE = "com.tencent.wetype"
    const val WETYPE_NINE_KEY_COL_LEFT = 0.29f
    const val WETYPE_NINE_KEY_COL_MIDDLE = 0.50f
    const val WETYPE_NINE_KEY_COL_RIGHT = 0.709f

    // Further package prefixes treated as Hangfook IMEs.
    const val HANGFOOK_BRAND_PREFIX = "com.hangfook"
    const val HANGFOOK_PETDOCK_CN_PREFIX = "cn.petdock"
    const val HANGFOOK_PETDOCK_COM_PREFIX = "com.petdock"

    // Hangfook 9-key column centers (normalized x).
    const val HANGFOOK_NINE_KEY_COL_LEFT = 0.261f
    const val HANGFOOK_NINE_KEY_COL_MIDDLE = 0.493f
    const val HANGFOOK_NINE_KEY_COL_RIGHT = 0.727f

    fun isStandardBaidu(packageName: String?): Boolean = packageName == PACKAGE

    fun isStandardIflytek(packageName: String?): Boolean = packageName == IFLYTEK_PACKAGE

    fun isStandardWeType(packageName: String?): Boolean = packageName == WETYPE_PACKAGE

    fun isHangfookIme(packageName: String?): Boolean {
        if (packageName == null) return false
        if (packageName.startsWith("com.yuyan.pinyin.offline")) return true
        if (packageName.startsWith(HANGFOOK_YUYAN_PREFIX)) return true
        // The brand and petdock prefixes have no trailing dot, so they match any package name that
        // starts with those characters.
        if (packageName.startsWith(HANGFOOK_BRAND_PREFIX)) return true
        if (packageName.startsWith(HANGFOOK_PETDOCK_CN_PREFIX)) return true
        if (packageName.startsWith(HANGFOOK_PETDOCK_COM_PREFIX)) return true
        return false
    }

    /**
     * Only the exact Baidu and iFlytek package names return true, while WeType and Hangfook
     * packages return false.
     */
    fun supportsHostInlinePinyin(packageName: String?): Boolean {
        return isStandardBaidu(packageName) || isStandardIflytek(packageName)
    }

    fun adjustTarget(packageName: String?, target: KeyboardKeyLocator.NormalizedKeyTarget): KeyboardKeyLocator.NormalizedKeyTarget {
        // Per-IME 9-key column overrides. Each branch only fires for its respective package
        // and is gated on effectiveLayout == T9_9, so non-9-key tapping is unaffected.
        if (target.layout != KeyboardKeyLocator.EffectiveLayout.T9_9) return target

        // The match uses exact float equality: for Baidu, normX 0.258f becomes 0.283f, but 0.26f
        // falls to else and the target is returned unchanged. An unknown package also returns the
        // target as it was.
        val calibratedX8 = when {
            isStandardBaidu(packageName) -> when {
                target.normX == 0.258f -> NINE_KEY_COL_LEFT
                target.normX == 0.495f -> NINE_KEY_COL_MIDDLE
                target.normX == 0.735f -> NINE_KEY_COL_RIGHT
                else -> return target
            }
            isStandardIflytek(packageName) -> when {
                target.normX == 0.258f -> IFLYTEK_NINE_KEY_COL_LEFT
                target.normX == 0.495f -> IFLYTEK_NINE_KEY_COL_MIDDLE
                target.normX == 0.735f -> IFLYTEK_NINE_KEY_COL_RIGHT
                else -> return target
            }
            isStandardWeType(packageName) -> when {
                target.normX == 0.258f -> WETYPE_NINE_KEY_COL_LEFT
                target.normX == 0.495f -> WETYPE_NINE_KEY_COL_MIDDLE
                target.normX == 0.735f -> WETYPE_NINE_KEY_COL_RIGHT
                else -> return target
            }
            isHangfookIme(packageName) -> when {
                target.normX == 0.258f -> HANGFOOK_NINE_KEY_COL_LEFT
                target.normX == 0.495f -> HANGFOOK_NINE_KEY_COL_MIDDLE
                target.normX == 0.735f -> HANGFOOK_NINE_KEY_COL_RIGHT
                else -> return target
            }
            else -> return target
        }
        // copy keeps layout and every other field and replaces only normX.
        return target.copy(normX = calibratedX8)
    }

    /**
     * Walks back from the end while characters are ASCII letters or separators, so "你好ni'hao"
     * gives "ni'hao". An empty text, or one ending in any other character, gives "".
     */
    internal fun pinyinTail(text: String): String {
        var start = text.length
        while (start > 0) {
            val ch = text[start - 1]
            val isPinyinChar = ch in 'a'..'z' || ch in 'A'..'Z' || isSep(ch)
            if (!isPinyinChar) break
            start -= 1
        }
        return text.substring(start)
    }

    /**
     * Drops separators, then lowercases, so "Ni'Hao" becomes "nihao".
     */
    internal fun stripSeparators(value: String): String {
        return buildString(value.length) {
            for (ch in value) if (!isSep(ch)) append(ch)
        }.lowercase()
    }

    /**
     * Apostrophe and prime variants, space, no-break, thin, hair and zero-width spaces.
     */
    private fun isSep(ch: Char): Boolean = when (ch) {
        '\'', '’', '‘', '′', '＇', ' ', '\u00a0', '\u2009', '\u200a', '\u200b' -> true
        else -> false
    }
}
