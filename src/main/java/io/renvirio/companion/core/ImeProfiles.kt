/*
 * Maps known input-method packages to display names and, for some, a calibrated top-toolbar ratio,
 * and resolves both from an IME id or package name. Both resolvers lowercase the input and walk
 * the table in order, taking the first entry whose prefix appears anywhere in the input. The name
 * resolver always returns text, falling back to a generic label. The ratio resolver returns null
 * whenever it has no calibrated value to give.
 */
package io.renvirio.companion.core

object ImeProfiles {
    /**
     * Order matters because the first contained prefix wins. Matching tests containment, not
     * startsWith, so an IME id such as "com.osfans.trime/.TrimeImeService" matches on its package
     * part. Every entry sets only a prefix, a name and possibly a ratio, so defaultTopTrimDp and
     * displayNameRes keep their defaults for all of them.
     */
    val KNOWN = listOf(
        KnownImeProfile(
            packagePrefix = "com.tencent.wetype",
            displayName = "微信输入法",
            calibratedTopToolbarRatio = 0.150f
        ),
        KnownImeProfile(
            packagePrefix = "com.sohu.inputmethod.sogou",
            displayName = "搜狗输入法",
            calibratedTopToolbarRatio = 0.150f
        ),
        KnownImeProfile(
            packagePrefix = "com.bytedance.android.doubaoime",
            displayName = "豆包输入法",
            calibratedTopToolbarRatio = 0.150f
        ),
        KnownImeProfile(
            packagePrefix = "com.aispeech.doubaoime",
            displayName = "豆包输入法",
            calibratedTopToolbarRatio = 0.150f
        ),
        KnownImeProfile(
            packagePrefix = "com.youdao.bageshuo",
            displayName = "网易叭哥说",
            calibratedTopToolbarRatio = 0.181f
        ),
        KnownImeProfile(
            packagePrefix = "com.google.android.inputmethod.latin",
            displayName = "Gboard 键盘",
            calibratedTopToolbarRatio = 0.162f
        ),
        KnownImeProfile(
            packagePrefix = "org.fcitx.fcitx5.android",
            displayName = "小企鹅输入法 Fcitx5",
            calibratedTopToolbarRatio = 0.112f
        ),
        KnownImeProfile(
            packagePrefix = "com.osfans.trime",
            displayName = "同文输入法 Rime",
            calibratedTopToolbarRatio = 0.125f
        ),
        KnownImeProfile(
            packagePrefix = "com.baidu.input",
            displayName = "百度输入法",
            calibratedTopToolbarRatio = 0.150f
        ),
        KnownImeProfile(
            packagePrefix = "com.iflytek.inputmethod",
            displayName = "讯飞输入法",
            calibratedTopToolbarRatio = 0.150f
        ),
        KnownImeProfile(
            packagePrefix = "com.tencent.qqpinyin",
            displayName = "QQ输入法",
            calibratedTopToolbarRatio = 0.150f
        ),
        KnownImeProfile(
            packagePrefix = "com.huawei.ohos.inputmethod",
            displayName = "华为小艺输入法",
            calibratedTopToolbarRatio = 0.150f
        ),
        KnownImeProfile(
            packagePrefix = "com.oppo.oppopinyin",
            displayName = "OPPO 输入法",
            calibratedTopToolbarRatio = 0.150f
        ),
        KnownImeProfile(
            packagePrefix = "com.heytap.inputmethod",
            displayName = "OPPO 输入法",
            calibratedTopToolbarRatio = 0.150f
        ),
        KnownImeProfile(
            packagePrefix = "com.vivo.ai.ime",
            displayName = "vivo 输入法",
            calibratedTopToolbarRatio = 0.150f
        ),
        KnownImeProfile(
            packagePrefix = "com.samsung.android.honeyboard",
            displayName = "三星键盘",
            calibratedTopToolbarRatio = 0.158f
        ),
        KnownImeProfile(
            packagePrefix = "com.wispr.flowapp",
            displayName = "Wispr Flow (Whisper)"
        ),
        KnownImeProfile(
            packagePrefix = "org.futo.voiceinput",
            displayName = "Whisper Voice Input"
        ),
        KnownImeProfile(
            packagePrefix = "com.google.android.tts",
            displayName = "Google 语音输入"
        ),
        KnownImeProfile(
            packagePrefix = "com.miui.securityinputmethod",
            displayName = "小米安全键盘"
        )
    )

    /**
     * For example, "com.baidu.input_huawei/.ImeService" gives "百度输入法", since it contains
     * "com.baidu.input". An unmatched "com.example.kb/.Svc" gives "第三方输入法 (com.example.kb)".
     */
    fun resolveDisplayName(imeIdOrPkg: String?): String {
        // Null, empty and whitespace-only input all get the fixed label for the current system
        // input method.
        if (imeIdOrPkg.isNullOrBlank()) return "当前系统输入法"
        val target = imeIdOrPkg.lowercase()
        for (profile in KNOWN) {
            // Lowercasing both the input and the prefix makes the match case-insensitive.
            if (target.contains(profile.packagePrefix.lowercase())) {
                return profile.displayName
            }
        }
        // The fallback label keeps the original casing. substringBefore returns the whole string
        // when there is no '/', so a bare package name appears unchanged.
        return "第三方输入法 (${imeIdOrPkg.substringBefore('/')})"
    }

    /**
     * Returns null for blank input, for no match, and for a matched entry that has no ratio. Later
     * entries are not tried, so "com.wispr.flowapp" yields null, while "com.osfans.trime/.Service"
     * yields 0.125f.
     */
    fun resolveCalibratedTopToolbarRatio(imeIdOrPkg: String?): Float? {
        if (imeIdOrPkg.isNullOrBlank()) return null
        val target = imeIdOrPkg.lowercase()
        return KNOWN.firstOrNull { target.contains(it.packagePrefix.lowercase()) }?.calibratedTopToolbarRatio
    }
}
