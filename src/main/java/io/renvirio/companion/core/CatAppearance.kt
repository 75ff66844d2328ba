/*
 * Holds one cat's full look as an immutable value: style enums, ARGB colours and an accessory,
 * plus flags derived from them. The companion object unpacks and repacks ARGB ints so it can test
 * brightness and shift colours while keeping alpha unchanged.
 */
package io.renvirio.companion.core

/**
 * 完整的猫猫外观数据类
 */
data class CatAppearance(
    val displayName: String,
    val subtitle: String,
    val pattern: CatPattern,
    val earStyle: CatEarStyle,
    val eyeStyle: CatEyeStyle,
    /** 主毛色 ARGB */
    val furColor: Int,
    /** 阴影毛色 ARGB */
    val furShadowColor: Int,
    /** 强调毛色 ARGB */
    val accentFurColor: Int,
    /** 耳内色 ARGB */
    val earInnerColor: Int,
    /** 眼白色 ARGB */
    val scleraColor: Int,
    /** 左眼虹膜色 ARGB */
    val irisLeftColor: Int,
    /** 右眼虹膜色 ARGB */
    val irisRightColor: Int,
    /** 瞳孔色 ARGB */
    val pupilColor: Int,
    /** 肉垫色 ARGB */
    val pawPadColor: Int,
    /** 口吻色 ARGB */
    val muzzleColor: Int,
    /** 轮廓色 ARGB */
    val outlineColor: Int,
    /** 眼袋色 ARGB */
    val eyeBagColor: Int,
    val accessory: CatAccessory,
    val hasMonocleOverlay: Boolean = accessory == CatAccessory.MONOCLE,
    val isCustom: Boolean,
) {
    /** 判断毛色是否为深色 */
    val isDarkFur: Boolean
        get() = isColorDark(furColor)

    /** 暹罗花色时带深色面罩 */
    val hasDarkMask: Boolean
        get() = pattern == CatPattern.SIAMESE

    /**
     * darken scales each RGB channel toward 0. For example, 200 with the default 0.8 gives 160,
     * and a factor above 1 is clamped at 255.
     */
    companion object {
        // ── 毛色深度工具 ─────────────────────────────────────────────────────

        /** 判断颜色是否为深色（加权亮度低于 0.28） */
        fun isColorDark(argb: Int): Boolean {
            // Weighted luma scaled to 0..1. For example, 0xFF333333 gives 51/255 = 0.2, so it
            // counts as dark.
            return (argb.chR() * 0.299 + argb.chG() * 0.587 + argb.chB() * 0.114) / 255.0 < 0.28
        }

        /**
         * 保持透明度不变，将颜色偏深（各通道乘以 [factor]）。
         */
        fun darken(argb: Int, factor: Float = 0.8f): Int =
            packArgb(
                argb.chA(),
                (argb.chR() * factor).toInt().coerceIn(0, 255),
                (argb.chG() * factor).toInt().coerceIn(0, 255),
                (argb.chB() * factor).toInt().coerceIn(0, 255),
            )

        /** 颜色偏浅 */
        fun lighten(argb: Int, amount: Float = 0.22f): Int {
            // Each channel moves the given fraction of the way to 255. For example, r = 100 with
            // amount 0.22 gives 100 + 155 × 0.22 = 134.1, truncated to 134.
            val a = argb.chA()
            val r = argb.chR(); val g = argb.chG(); val b = argb.chB()
            return packArgb(
                a,
                (r + (255 - r) * amount).toInt().coerceIn(0, 255),
                (g + (255 - g) * amount).toInt().coerceIn(0, 255),
                (b + (255 - b) * amount).toInt().coerceIn(0, 255),
            )
        }

        private fun Int.chA() = (this ushr 24) and 0xFF
        private fun Int.chR() = (this ushr 16) and 0xFF
        private fun Int.chG() = (this ushr 8) and 0xFF
        private fun Int.chB() = this and 0xFF
        /**
         * Each argument is masked to 8 bits before shifting, so a stray value cannot spill into a
         * neighbouring channel. An alpha of 255 makes the Int negative.
         */
        private fun packArgb(a: Int, r: Int, g: Int, b: Int) =
            ((a and 0xFF) shl 24) or ((r and 0xFF) shl 16) or ((g and 0xFF) shl 8) or (b and 0xFF)
    }
}
