/*
 * Defines four cat breeds, each with display text and a fixed palette of packed color ints, plus
 * an optional mask color and flags for tabby stripes and a monocle. CompanionProgression uses each
 * title as its unlock label: BLACK_WORKER is free, ORANGE_SLACKER needs 7 days, SIAMESE_GLOOM
 * needs 30, and WHITE_PARTY_A is Pro only.
 */
package io.renvirio.companion.core

/**
 * Kotlin types hex literals above Int.MAX_VALUE as Long, hence the .toInt() calls, which keep the
 * bit pattern.
 */
enum class GrumpyBreed(
    val title: String,
    val subtitle: String,
    val furColor: Int,
    val furShadowColor: Int,
    val earInnerColor: Int,
    val scleraColor: Int,
    val irisLeftColor: Int,
    val irisRightColor: Int,
    val pupilColor: Int,
    val pawPadColor: Int,
    val muzzleColor: Int,
    val outlineColor: Int,
    val eyeBagColor: Int,
    val maskColor: Int? = null,
    val hasTabbyStripes: Boolean = false,
    val hasMonocle: Boolean = false,
) {
    /**
     * Uses every default, so it has no mask, no stripes and no monocle, and the same color for
     * both irises.
     */
    BLACK_WORKER(
        title = "早八怨种黑猫",
        subtitle = "炭黑丝绒 · 琥珀死鱼三白眼 · 浓重黑眼圈",
        furColor = 0xFF22242A.toInt(),
        furShadowColor = 0xFF15161B.toInt(),
        earInnerColor = 0xFFB87A82.toInt(),
        scleraColor = 0xFFF7F4EB.toInt(),
        irisLeftColor = 0xFFEAB308.toInt(),
        irisRightColor = 0xFFEAB308.toInt(),
        pupilColor = 0xFF111215.toInt(),
        pawPadColor = 0xFFE88D9E.toInt(),
        muzzleColor = 0xFF2E313A.toInt(),
        outlineColor = 0xFFF4F1EA.toInt(),
        eyeBagColor = 0xAA0B0C0F.toInt(),
    ),
    /**
     * The only breed with tabby stripes enabled.
     */
    ORANGE_SLACKER(
        title = "被迫营业大橘",
        subtitle = "奶橘虎斑 · 橄榄绿半眯嫌弃眼 · 摸鱼体态",
        furColor = 0xFFEA923C.toInt(),
        furShadowColor = 0xFFC97324.toInt(),
        earInnerColor = 0xFFF4AEB8.toInt(),
        scleraColor = 0xFFFFFBF2.toInt(),
        irisLeftColor = 0xFF65A34E.toInt(),
        irisRightColor = 0xFF65A34E.toInt(),
        pupilColor = 0xFF1A2218.toInt(),
        pawPadColor = 0xFFF296A6.toInt(),
        muzzleColor = 0xFFFFF2DF.toInt(),
        outlineColor = 0xFF2B1D12.toInt(),
        eyeBagColor = 0x887C3F12.toInt(),
        hasTabbyStripes = true,
    ),
    /**
     * The only breed that supplies maskColor; the other three leave it null.
     */
    SIAMESE_GLOOM(
        title = "糊脸煤老板暹罗",
        subtitle = "焦糖挖煤重点色 · 冰蓝苦命八字眉",
        furColor = 0xFFEDE2CE.toInt(),
        furShadowColor = 0xFFD6C6AC.toInt(),
        earInnerColor = 0xFFC48B85.toInt(),
        scleraColor = 0xFFF8FAFC.toInt(),
        irisLeftColor = 0xFF3898EC.toInt(),
        irisRightColor = 0xFF3898EC.toInt(),
        pupilColor = 0xFF102033.toInt(),
        pawPadColor = 0xFFD6858C.toInt(),
        muzzleColor = 0xFF543C31.toInt(),
        outlineColor = 0xFF2C211B.toInt(),
        eyeBagColor = 0x8835231B.toInt(),
        maskColor = 0xFF5A4034.toInt(),
    ),
    /**
     * The only breed with different left and right iris colors and with hasMonocle set. Its
     * eyeBagColor literal fits in Int, so it needs no toInt().
     */
    WHITE_PARTY_A(
        title = "冷漠甲方白猫",
        subtitle = "冷调银白阴影 · 金蓝异色斜视眼 · 单边金丝镜",
        furColor = 0xFFF6F7F9.toInt(),
        furShadowColor = 0xFFDCE1EA.toInt(),
        earInnerColor = 0xFFEFA8B6.toInt(),
        scleraColor = 0xFFFFFFFF.toInt(),
        irisLeftColor = 0xFFE5A91A.toInt(),
        irisRightColor = 0xFF4BA3E3.toInt(),
        pupilColor = 0xFF181B22.toInt(),
        pawPadColor = 0xFFEE95A8.toInt(),
        muzzleColor = 0xFFE9EDF4.toInt(),
        outlineColor = 0xFF272B36.toInt(),
        eyeBagColor = 0x7794A3B8,
        hasMonocle = true,
    )
}
