/*
 * Guesses from successive text snapshots whether the keyboard is in 9-key or QWERTY mode, giving
 * at most one verdict per composition. observe compares the normalised pinyin tails before and
 * after. One added letter that changes earlier letters counts toward NINE_KEY, while steady
 * appending up to qwertyLetters letters reports QWERTY. An empty tail resets the state.
 */
package io.renvirio.companion.core

/**
 * qwertyLetters is how many letters of pure appending are needed before QWERTY is reported.
 */
class BaiduLayoutEvidenceTracker(private val qwertyLetters: Int = 6) {
    enum class Evidence { NINE_KEY, QWERTY }

    private var rewrites = 0
    private var reported = false
    var compositionLetters = 0
        private set

    fun reset() {
        rewrites = 0
        reported = false
        compositionLetters = 0
    }

    fun observe(before: String, after: String): Evidence? {
        val left = BaiduImeSupport.stripSeparators(BaiduImeSupport.pinyinTail(before))
        val right = BaiduImeSupport.stripSeparators(BaiduImeSupport.pinyinTail(after))
        if (right.isEmpty()) {
            reset()
            return null
        }
        if (left.isEmpty()) {
            reset()
            compositionLetters = right.length
            return null
        }
        // Only growth by exactly one letter is judged; deletions or multi-letter jumps just update
        // the count.
        if (right.length != left.length + 1) {
            compositionLetters = right.length
            return null
        }
        compositionLetters = right.length
        if (reported) return null
        if (!right.startsWith(left)) {
            rewrites += 1
            // When the previous tail is longer than 3 letters, one rewrite is tolerated and the
            // second one reports NINE_KEY.
            if (left.length > 3 && rewrites < 2) return null
            reported = true
            return Evidence.NINE_KEY
        }
        if (rewrites == 0 && right.length >= qwertyLetters) {
            reported = true
            return Evidence.QWERTY
        }
        return null
    }
}
