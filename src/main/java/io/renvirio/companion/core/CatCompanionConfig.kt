/*
 * Holds the companion's settings as an immutable data class with defaults, and derives from them
 * which cat appearance to show, whether reach-to-tap is allowed, and whether each breed, prop,
 * persona and stage mode is unlocked. All four unlock checks pass the item's rule, the active-day
 * count and the Pro flag to CompanionProgression. The comma-separated string fields are parsed
 * again on every call rather than cached.
 */
package io.renvirio.companion.core

data class CatCompanionConfig(
    val enabled: Boolean = true,
    val onlyWhenImeVisible: Boolean = true,
    val touchLockPassThrough: Boolean = false,
    val isProUnlocked: Boolean = false,
    /** 兑换码标签 */
    val redeemedCodeTag: String = "",
    /** 完整兑换码 */
    val redeemedFullCode: String = "",
    /** 逗号分隔的已消费兑换码，防重复兑换 */
    val consumedCodesCsv: String = "",
    /** 官网兑换页 */
    val activationWebUrl: String = "https://renvirio.example/companion/#redeem",
    /** 使用说明页 */
    val guideWebUrl: String = "https://renvirio.example/companion/guide.html",
    val breed: GrumpyBreed = GrumpyBreed.BLACK_WORKER,
    val stageMode: CatStageMode = CatStageMode.ROOF_PERCH,
    val keyboardLayoutMode: KeyboardLayoutMode = KeyboardLayoutMode.AUTO,
    val persona: GrumpyPersona = GrumpyPersona.RESIGNED,
    val propStyle: CatPropStyle = CatPropStyle.AUTO,
    /** 默认偏右；0=左，1=右 */
    val horizontalBias: Float = 0.56f,
    val verticalOffsetDp: Float = -3f,
    val scalePercent: Int = 88,
    val shortPawMode: Boolean = false,
    val armReachPercent: Int = 100,
    val topToolbarRatioPercent: Int = 15,
    val bottomInsetRatioPercent: Int = 9,
    val backdropAlphaPercent: Int = 24,
    /** 限时表情时长（秒） */
    val timedExpressionSec: Int = 18,
    val showSpeechBubble: Boolean = false,
    /** 显示爪印 */
    val showPawStamps: Boolean = true,
    val hapticOnSwat: Boolean = false,
    /** 隐私遮挡 */
    val privacyEyeCover: Boolean = true,
    /** 横屏低高度键盘优化 */
    val landscapeCompact: Boolean = true,
    val privacyAccepted: Boolean = true,
    /** 本机累计键盘事件 */
    val totalKeystrokes: Long = 0L,
    /** 逗号分隔的活跃日期 yyyy-MM-dd */
    val activeDatesCsv: String = "",
    val keySoundEnabled: Boolean = false,
    val keySoundProfile: KeySoundProfile = KeySoundProfile.MAHJONG_THOCK,
    val keySoundVolumePercent: Int = KeySoundPolicy.DEFAULT_VOLUME_PERCENT,
    /** 使用 DIY 定制猫 */
    val useCustomCat: Boolean = false,
    val customCatProfile: CustomCatProfile = CustomCatProfile(),
    /** 截图辅助识别键盘布局 */
    val screenshotLayoutAssist: Boolean = false,
    /** 逗号分隔的已人工核验落点的输入法包名 */
    val verifiedImeCsv: String = "",
    /** 伸爪点按的免费试用剩余次数 */
    val freeReachRemaining: Int = FREE_REACH_TRIAL,
    /** 旧版已获得伸爪点按 */
    val hasLegacyReachToTap: Boolean = false,
) {
    // Currently mirrors useCustomCat unchanged; activeAppearance reads this property rather than
    // the raw flag.
    val effectiveUseCustomCat: Boolean
        get() = useCustomCat

    /** Pro and legacy owners always reach; everyone else while free tries remain. */
    val canUseReachToTap: Boolean
        get() = isProUnlocked || hasLegacyReachToTap || freeReachRemaining > 0

    // When the custom cat is in use, only customCatProfile decides the look and propStyle is not
    // consulted; otherwise the breed's appearance is built with the selected prop style.
    fun activeAppearance(): CatAppearance =
        if (effectiveUseCustomCat) customCatProfile.toAppearance() else breed.toAppearance(propStyle)

    // Entries are trimmed and compared whole, so "a.ime, b.ime" matches "b.ime", but "b" does not
    // match "b.ime".
    fun isImeVerified(imePackage: String): Boolean =
        verifiedImeCsv.split(',').any { it.trim() == imePackage }

    // Recomputed on every read, and each isXUnlocked call reads it, so every unlock check parses
    // activeDatesCsv again. Tomorrow's ISO date is passed as the second argument to
    // countActiveDays.
    val activeDaysCount: Int
        get() = CompanionProgression.countActiveDays(
            activeDatesCsv,
            CompanionProgression.tomorrowIsoDate(),
        )

    fun isBreedUnlocked(breed: GrumpyBreed): Boolean =
        CompanionProgression.isUnlocked(
            CompanionProgression.ruleForBreed(breed),
            activeDaysCount,
            isProUnlocked,
        )

    fun isPropUnlocked(prop: CatPropStyle): Boolean =
        CompanionProgression.isUnlocked(
            CompanionProgression.ruleForProp(prop),
            activeDaysCount,
            isProUnlocked,
        )

    fun isPersonaUnlocked(persona: GrumpyPersona): Boolean =
        CompanionProgression.isUnlocked(
            CompanionProgression.ruleForPersona(persona),
            activeDaysCount,
            isProUnlocked,
        )

    fun isStageModeUnlocked(mode: CatStageMode): Boolean =
        CompanionProgression.isUnlocked(
            CompanionProgression.ruleForStageMode(mode),
            activeDaysCount,
            isProUnlocked,
        )

    // Blank entries are dropped and duplicates collapse, so " A, ,B,A" gives {A, B}.
    fun consumedCodeSet(): Set<String> =
        consumedCodesCsv.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    companion object {
        // Default for freeReachRemaining; without Pro or legacy ownership, canUseReachToTap stays
        // true only while that count is above zero.
        const val FREE_REACH_TRIAL = 60
    }
}
