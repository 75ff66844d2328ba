/*
 * Scans a luminance thumbnail column by column for vertical runs of near-uniform brightness. It
 * then maps the widths and positions of those runs to QWERTY_26, to T9_9, or to null when the
 * layout is undecided.
 */
package io.renvirio.companion.core

/**
 * 键盘区域缩略图启发式分类：逐列统计亮度方差，找出亮度均匀的竖向色带，据此判断布局。
 */
object KeyboardLayoutImageClassifier {
    const val KEY_BAND_TOP = 0.24f
    const val KEY_BAND_BOTTOM = 0.65f
    private const val UNIFORM_VARIANCE = 36.0

    fun classify(luma: IntArray, width: Int, height: Int): KeyboardKeyLocator.EffectiveLayout? {
        // Input that is too small, or a luma array shorter than width*height, gives no decision.
        if (width < 40 || height < 8 || luma.size < width * height) return null

        // Only the middle 92% of columns is scanned. For example, width 400 scans columns 16 until
        // 384 with a minimum run of 2 pixels.
        val col0 = (width * 0.04f).toInt()
        val col1 = (width * 0.96f).toInt()
        val minW = maxOf(2, (width * 0.004f).toInt())
        val bands = ArrayList<Pair<Float, Float>>(8)
        var bandStart = -1

        for (x in col0 until col1) {
            var sum = 0L
            var sq = 0L
            for (y in 0 until height) {
                val v = luma[y * width + x]
                sum += v
                sq += v.toLong() * v.toLong()
            }
            val mean = sum.toDouble() / height
            // Variance is the mean of squares minus the squared mean, taken over all rows of the
            // column.
            val variance = (sq.toDouble() / height) - mean * mean

            if (variance < UNIFORM_VARIANCE) {
                if (bandStart < 0) bandStart = x
            } else {
                // A run ends at the first non-uniform column. It is kept only if it is at least
                // minW columns wide, and it is stored as fractions of the width.
                if (bandStart >= 0 && x - bandStart >= minW) {
                    bands.add(Pair(bandStart / width.toFloat(), x / width.toFloat()))
                }
                bandStart = -1
            }
        }
        // A run still open at the scan edge is closed at col1.
        if (bandStart >= 0 && col1 - bandStart >= minW) {
            bands.add(Pair(bandStart / width.toFloat(), col1 / width.toFloat()))
        }

        if (bands.isEmpty()) return KeyboardKeyLocator.EffectiveLayout.QWERTY_26

        // A wide run is more than 6.5% of the width and ends beyond 20%. A narrow mid-row run is
        // at most 5.5% wide, with its centre between 22% and 88%.
        val wideRow = bands.any { (start, end) -> end - start > 0.065f && end > 0.2f }
        val midRowCount = bands.count { (start, end) ->
            val mid = (start + end) * 0.5f
            mid in 0.22f..0.88f && (end - start) <= 0.055f
        }

        // 没有宽色带且中部窄色带数量为 2～4 时，判为数字九宫格。
        if (!wideRow && midRowCount in 2..4) return KeyboardKeyLocator.EffectiveLayout.T9_9

        // 无法确定布局。
        return null
    }
}
