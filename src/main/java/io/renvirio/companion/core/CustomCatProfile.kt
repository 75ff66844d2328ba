/*
 * Holds a user-built cat's look (a name, a pattern, ear and eye styles, five ARGB colors and an
 * accessory) and expands it into a full CatAppearance. The profile round-trips through a
 * hand-written JSON string. toJson writes a fixed set of keys, and mergeInto lays those keys over
 * previously stored JSON so that other keys survive. fromJson reads the keys back with regexes and
 * falls back to the first starter preset whenever the text is unusable. The companion object also
 * supplies starter presets and labelled color lists.
 */
package io.renvirio.companion.core

import org.json.JSONObject

/**
 * Every constructor default matches starterPresets[0], so a no-argument profile and the parse
 * fallback describe the same cat. Colors are ARGB ints, and the Long literals become negative ints
 * because the alpha byte is 0xFF.
 */
data class CustomCatProfile(
    val customName: String = "三花奶糖",
    val pattern: CatPattern = CatPattern.CALICO,
    val earStyle: CatEarStyle = CatEarStyle.CLASSIC,
    val eyeStyle: CatEyeStyle = CatEyeStyle.ROUND_CUTE,
    val furColor: Int = 0xFFFFF9F0.toInt(),
    val accentFurColor: Int = 0xFFEA8C38.toInt(),
    val leftEyeColor: Int = 0xFFEAB308.toInt(),
    val rightEyeColor: Int = 0xFFEAB308.toInt(),
    val pawPadColor: Int = 0xFFF49AB0.toInt(),
    val accessory: CatAccessory = CatAccessory.PINK_BOW,
    // The studio's variant and palette picks; each default is the first value the studio's row stores.
    val furVariant: String = "緑白",
    val eyeVariant: String = "緑白",
    val obiColor: Int = 0xFFE9A86A.toInt(),
    val navBg: Int = 0xFFFDF7E9.toInt(),
    val badgeBg: Int = 0xFFD86A6A.toInt(),
    val scarf: String = "無",
    val scarfColor: Int = 0xFFE9A86A.toInt(),
    val hat: String = "无佳",
    val accessoryColor: Int = 0xFFE9A86A.toInt(),
) {
    /**
     * Copies the chosen traits into a CatAppearance and derives the remaining colors. A single
     * isColorDark test on the fur picks contrasting ear-inner, muzzle, outline and eye-bag colors.
     * The fur shadow is always the fur passed through darken with 0.84f.
     */
    fun toAppearance(): CatAppearance {
        val furIsDark = CatAppearance.isColorDark(furColor)
        // A name that is empty or only whitespace shows as "我的小猫". The trimmed text is used for
        // display only and is not written back to customName.
        val resolvedName = customName.trim().ifEmpty { "我的小猫" }
        // Builds a settings title from three display names joined by " · ", for example pattern,
        // ear style and accessory in that order.
        val resolvedTitle = "${pattern.displayName} · ${earStyle.displayName} · ${accessory.displayName}"
        return CatAppearance(
            displayName = resolvedName,
            subtitle = resolvedTitle,
            pattern = pattern,
            earStyle = earStyle,
            eyeStyle = eyeStyle,
            furColor = furColor,
            furShadowColor = CatAppearance.darken(furColor, 0.84f),
            accentFurColor = accentFurColor,
            earInnerColor = if (furIsDark) 0xFFB87A82.toInt() else 0xFFF4AEB8.toInt(),
            scleraColor = 0xFFFFFFFF.toInt(),
            irisLeftColor = leftEyeColor,
            irisRightColor = rightEyeColor,
            pupilColor = 0xFF14171F.toInt(),
            pawPadColor = pawPadColor,
            muzzleColor = if (furIsDark) CatAppearance.lighten(furColor, 0.12f) else 0xFFFFF8EE.toInt(),
            outlineColor = if (furIsDark) 0xFFF4F1EA.toInt() else 0xFF2B2018.toInt(),
            eyeBagColor = if (furIsDark) 0x990B0C0F.toInt() else 0x667C5E48,
            accessory = accessory,
            isCustom = true,
        )
    }

    /**
     * Merges this profile's fields into an existing raw JSON, so keys that this
     * profile doesn't write are kept instead of being dropped on save.
     */
    fun mergeInto(previous: String): String {
        // Serializes first so that both early returns and the merge share the same output.
        val own = toJson()
        if (previous.isBlank()) return own
        // The JSONObject constructor throws on malformed text. runCatching turns that into null,
        // which returns this profile's JSON alone and discards the bad text.
        val rawPrevious = runCatching { JSONObject(previous) }.getOrElse { null } ?: return own
        val ownJson = JSONObject(own)
        // put replaces any existing value, so this profile's keys always win over stale ones,
        // while unrelated keys in the previous JSON stay untouched.
        ownJson.keys().forEach { key -> rawPrevious.put(key, ownJson.get(key)) }
        return rawPrevious.toString()
    }

    /**
     * Builds the JSON by hand with a fixed key order. fromJson's regexes expect exactly these key
     * names and value shapes: strings in quotes and colors as bare signed integers.
     */
    fun toJson(): String {
        // Only the name needs escaping; the other values are ids and numbers.
        val safeName = buildString {
            // Each handled character is written as a backslash pair. For example, a name a"b
            // becomes a\"b, so the closing quote of the value stays unambiguous.
            for (ch in customName) {
                when (ch) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> append(ch)
                }
            }
        }
        return buildString {
            append("{\"customName\":\"").append(safeName).append("\",")
            append("\"pattern\":\"").append(pattern.id).append("\",")
            append("\"earStyle\":\"").append(earStyle.id).append("\",")
            append("\"eyeStyle\":\"").append(eyeStyle.id).append("\",")
            // Colors are written as signed decimals. For example, 0xFFEAB308 is written as
            // -1395960, which is why fromJson's number pattern accepts a leading minus.
            append("\"furColor\":").append(furColor).append(",")
            append("\"accentFurColor\":").append(accentFurColor).append(",")
            append("\"leftEyeColor\":").append(leftEyeColor).append(",")
            append("\"rightEyeColor\":").append(rightEyeColor).append(",")
            append("\"pawPadColor\":").append(pawPadColor).append(",")
            append("\"accessory\":\"").append(accessory.id).append("\",")
            append("\"furVariant\":\"").append(furVariant).append("\",")
            append("\"eyeVariant\":\"").append(eyeVariant).append("\",")
            append("\"obiColor\":").append(obiColor).append(",")
            append("\"navBg\":").append(navBg).append(",")
            append("\"badgeBg\":").append(badgeBg).append(",")
            append("\"scarf\":\"").append(scarf).append("\",")
            append("\"scarfColor\":").append(scarfColor).append(",")
            append("\"hat\":\"").append(hat).append("\",")
            append("\"accessoryColor\":").append(accessoryColor).append("}")
        }
    }

    companion object {
        /**
         * The first entry is the fallback that fromJson returns for null, blank, malformed or
         * failing input. The other entries use the positional constructor order: name, pattern,
         * ears, eyes, fur, accent, left eye, right eye, paw pad, accessory.
         */
        val starterPresets: List<CustomCatProfile> = listOf(
            CustomCatProfile("三花奶糖", CatPattern.CALICO, CatEarStyle.CLASSIC, CatEyeStyle.ROUND_CUTE,
                0xFFFFF9F0.toInt(), 0xFFEA8C38.toInt(), 0xFFEAB308.toInt(), 0xFFEAB308.toInt(), 0xFFF49AB0.toInt(), CatAccessory.PINK_BOW),
            CustomCatProfile("田园狸花", CatPattern.TABBY, CatEarStyle.CLASSIC, CatEyeStyle.ROUND_CUTE,
                0xFFB8A692.toInt(), 0xFF5A4A3C.toInt(), 0xFF4CAF50.toInt(), 0xFF4CAF50.toInt(), 0xFFD2878F.toInt(), CatAccessory.BELL_COLLAR),
            CustomCatProfile("高冷布偶", CatPattern.RAGDOLL, CatEarStyle.CLASSIC, CatEyeStyle.ROUND_CUTE,
                0xFFFAF7F2.toInt(), 0xFF8B6F5C.toInt(), 0xFF3898EC.toInt(), 0xFF3898EC.toInt(), 0xFFF2A1B3.toInt(), CatAccessory.CROWN),
            CustomCatProfile("英短蓝胖", CatPattern.SOLID, CatEarStyle.FOLDED, CatEyeStyle.ROUND_CUTE,
                0xFF8C97A8.toInt(), 0xFF6D7888.toInt(), 0xFFF59E0B.toInt(), 0xFFF59E0B.toInt(), 0xFF7B6C76.toInt(), CatAccessory.BELL_COLLAR),
            CustomCatProfile("社牛奶牛", CatPattern.TUXEDO, CatEarStyle.CLASSIC, CatEyeStyle.GRUMPY,
                0xFFF8FAFC.toInt(), 0xFF23262E.toInt(), 0xFF3898EC.toInt(), 0xFFEAB308.toInt(), 0xFFF296A6.toInt(), CatAccessory.RED_TIE),
            CustomCatProfile("威风缅因", CatPattern.TABBY, CatEarStyle.MAINE_TUFTS, CatEyeStyle.GRUMPY,
                0xFF9C7A5C.toInt(), 0xFF4A3525.toInt(), 0xFFD97706.toInt(), 0xFFD97706.toInt(), 0xFF6B4E4B.toInt(), CatAccessory.BEANIE),
        )

        /**
         * Each option list pairs a label with an ARGB color int. These values are not checked
         * against a profile's colors anywhere in this class.
         */
        val furColorOptions: List<Pair<String, Int>> = listOf(
            "雪白" to 0xFFF8FAFC.toInt(),
            "奶杏" to 0xFFFFF4E2.toInt(),
            "蜜橘" to 0xFFEA923C.toInt(),
            "炭黑" to 0xFF24272F.toInt(),
            "蓝灰" to 0xFF8C97A8.toInt(),
            "银渐层" to 0xFFD5DBE3.toInt(),
            "狸花棕" to 0xFFB8A692.toInt(),
            "可可棕" to 0xFF8E6D57.toInt(),
            "樱花粉" to 0xFFF9D5DF.toInt(),
            "芋泥紫" to 0xFFDAD1EE.toInt(),
        )
        val accentColorOptions: List<Pair<String, Int>> = listOf(
            "焦糖橘" to 0xFFEA8C38.toInt(),
            "炭黑" to 0xFF24272F.toInt(),
            "可可褐" to 0xFF6A4E40.toInt(),
            "深狸棕" to 0xFF5A4A3C.toInt(),
            "蓝灰" to 0xFF64748B.toInt(),
            "奶咖" to 0xFFB08968.toInt(),
            "樱花粉" to 0xFFEC7A9B.toInt(),
            "紫丁香" to 0xFF8B72BE.toInt(),
        )
        val eyeColorOptions: List<Pair<String, Int>> = listOf(
            "琥珀金" to 0xFFEAB308.toInt(),
            "天空蓝" to 0xFF3898EC.toInt(),
            "翡翠绿" to 0xFF4CAF50.toInt(),
            "薄荷青" to 0xFF2DD4BF.toInt(),
            "蜜糖橙" to 0xFFF97316.toInt(),
            "樱花粉" to 0xFFF472B6.toInt(),
            "星空紫" to 0xFF8B5CF6.toInt(),
            "深墨黑" to 0xFF1F2937.toInt(),
        )
        val pawPadColorOptions: List<Pair<String, Int>> = listOf(
            "樱花粉" to 0xFFF49AB0.toInt(),
            "蜜桃橘" to 0xFFF6A58A.toInt(),
            "可可豆" to 0xFFA6786E.toInt(),
            "炭黑豆" to 0xFF4B474D.toInt(),
            "奶霜粉" to 0xFFE88D9E.toInt(),
        )

        /**
         * Never throws. Input that is null, blank, not wrapped in braces, or that fails during
         * parsing all yield starterPresets[0].
         */
        fun fromJson(raw: String?): CustomCatProfile {
            if (raw.isNullOrBlank()) return starterPresets[0]
            val trimmed = raw.trim()
            if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return starterPresets[0]
            return runCatching {
                fun string(key: String): String? {
                    // Finds the first "key": "…" occurrence anywhere in the text, not only at the
                    // top level. The group accepts backslash pairs, so an escaped quote does not
                    // end the value.
                    val pattern = Regex("\"$key\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
                    val match = pattern.find(trimmed) ?: return null
                    return buildString {
                        val value = match.groupValues[1]
                        var i = 0
                        while (i < value.length) {
                            val ch = value[i]
                            // A lone backslash at the very end has no following character and is
                            // kept as is.
                            if (ch == '\\' && i + 1 < value.length) {
                                // Reverses toJson's escapes. Any other escaped character is kept
                                // without its backslash.
                                when (val next = value[i + 1]) {
                                    '\\' -> append('\\')
                                    '"' -> append('"')
                                    'n' -> append('\n')
                                    'r' -> append('\r')
                                    't' -> append('\t')
                                    else -> append(next)
                                }
                                i += 2
                            } else {
                                append(ch)
                                i++
                            }
                        }
                    }
                }
                fun int(key: String): Int? {
                    // Matches only an optional minus and digits, so a value such as 1.5 reads as
                    // 1.
                    val pattern = Regex("\"$key\"\\s*:\\s*(-?\\d+)")
                    // Parsing as a Long and then narrowing lets unsigned color values fit. For
                    // example, 4293571336 becomes -1395960, the same int as 0xFFEAB308. Numbers
                    // beyond the Long range give null, and the preset color is used instead.
                    return pattern.find(trimmed)?.groupValues?.get(1)?.toLongOrNull()?.toInt()
                }
                val defaults = starterPresets[0]
                // Missing string or color keys fall back field by field, so partial JSON still
                // gives a profile. The name is cut to its first 10 characters, and style and
                // accessory ids are resolved by each enum's fromId.
                CustomCatProfile(
                    customName = string("customName")?.take(10) ?: defaults.customName,
                    pattern = CatPattern.fromId(string("pattern")),
                    earStyle = CatEarStyle.fromId(string("earStyle")),
                    eyeStyle = CatEyeStyle.fromId(string("eyeStyle")),
                    furColor = int("furColor") ?: defaults.furColor,
                    accentFurColor = int("accentFurColor") ?: defaults.accentFurColor,
                    leftEyeColor = int("leftEyeColor") ?: defaults.leftEyeColor,
                    rightEyeColor = int("rightEyeColor") ?: defaults.rightEyeColor,
                    pawPadColor = int("pawPadColor") ?: defaults.pawPadColor,
                    accessory = CatAccessory.fromId(string("accessory")),
                    furVariant = string("furVariant") ?: defaults.furVariant,
                    eyeVariant = string("eyeVariant") ?: defaults.eyeVariant,
                    obiColor = int("obiColor") ?: defaults.obiColor,
                    navBg = int("navBg") ?: defaults.navBg,
                    badgeBg = int("badgeBg") ?: defaults.badgeBg,
                    scarf = string("scarf") ?: defaults.scarf,
                    scarfColor = int("scarfColor") ?: defaults.scarfColor,
                    hat = string("hat") ?: defaults.hat,
                    accessoryColor = int("accessoryColor") ?: defaults.accessoryColor,
                )
            }.getOrElse { starterPresets[0] }
        }
    }
}

/**
 * Converts a GrumpyBreed into a CatAppearance: the pattern comes from the breed's stripe and mask
 * fields, the accessory from the requested prop style, and the colors are copied across field by
 * field.
 */
fun GrumpyBreed.toAppearance(propStyle: CatPropStyle = CatPropStyle.AUTO): CatAppearance {
    // Stripes are checked before the mask, so a breed with both is drawn as TABBY.
    val pattern = when {
        hasTabbyStripes -> CatPattern.TABBY
        maskColor != null -> CatPattern.SIAMESE
        else -> CatPattern.SOLID
    }
    val accessory = when (propStyle) {
        CatPropStyle.RED_TIE -> CatAccessory.RED_TIE
        CatPropStyle.ICED_COFFEE -> CatAccessory.ICED_COFFEE
        CatPropStyle.WORK_BADGE -> CatAccessory.WORK_BADGE
        CatPropStyle.MINIMAL -> CatAccessory.NONE
        // AUTO picks a fixed accessory for each breed; this inner when has no else, so any new
        // GrumpyBreed constant must be added here or the code will not compile.
        CatPropStyle.AUTO -> when (this) {
            GrumpyBreed.BLACK_WORKER -> CatAccessory.RED_TIE
            GrumpyBreed.ORANGE_SLACKER -> CatAccessory.ICED_COFFEE
            GrumpyBreed.SIAMESE_GLOOM -> CatAccessory.WORK_BADGE
            GrumpyBreed.WHITE_PARTY_A -> CatAccessory.NONE
        }
    }
    // A breed without a maskColor falls back to furShadowColor for the mask.
    return CatAppearance(
        displayName = title,
        subtitle = subtitle,
        pattern = pattern,
        earStyle = CatEarStyle.CLASSIC,
        eyeStyle = CatEyeStyle.GRUMPY,
        furColor = furColor,
        furShadowColor = furShadowColor,
        accentFurColor = maskColor ?: furShadowColor,
        earInnerColor = earInnerColor,
        scleraColor = scleraColor,
        irisLeftColor = irisLeftColor,
        irisRightColor = irisRightColor,
        pupilColor = pupilColor,
        pawPadColor = pawPadColor,
        muzzleColor = muzzleColor,
        outlineColor = outlineColor,
        eyeBagColor = eyeBagColor,
        accessory = accessory,
        hasMonocleOverlay = hasMonocle,
        isCustom = false,
    )
}
