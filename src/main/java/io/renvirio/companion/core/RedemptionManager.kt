package io.renvirio.companion.core

import android.content.Context
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

/**
 * # 猫爪伙伴 - 离线兑换引擎
 *
 * ▸ 设备短码派生、兑换码提取与规范化、离线 ECDSA 验签。
 * ▸ 拼接支付宝收银台、官网计价页与分享邀请链接。
 */
object RedemptionManager {

    /** 兑换码验签用公钥（SPKI，Base64）。 */
    const val PUBLIC_KEY_SPKI_B64: String = ""

    /** 买断展示价文本。 */
    const val SINGLE_BUYOUT_PRICE_TEXT: String = ""
    const val DUO_BUYOUT_PRICE_TEXT: String = ""

    private const val B32_ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private const val B64_ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /** 设备码字符集：去掉 I/O/1/0 等易混字符，共 32 字符（整除 256 无模偏差）。 */
    private const val DEV_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    /** 连字符变体：预归一化时统一替换为 `-`。 */
    private const val DASH_VARIANTS: String =
        ""

    /** 零宽字符：预归一化时剔除。 */
    private const val ZERO_WIDTH_CHARS: String =
        ""

    private val CODE_PREFIX_REGEX = Regex("")
    private val WRAPPED_SIG_CHUNK_REGEX = Regex("")

    /**
     * 由 ANDROID_ID 派生的设备短码，用于 VIP v2 付费码绑定与展示。
     * ANDROID_ID 取不到或为空时，改用本地保存的安装级 UUID。
     */
    fun getDeviceShortCode(context: Context): String {
        val raw = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        val id = if (raw.isNotBlank()) {
            raw
        } else {
            // ANDROID_ID 为空：本地安装级 UUID 兜底
            val sp = context.applicationContext.getSharedPreferences("renvirio_device_fallback", Context.MODE_PRIVATE)
            sp.getString("installId", null)
                ?: UUID.randomUUID().toString().also { sp.edit().putString("installId", it).apply() }
        }
        return deriveDeviceShortCodeFromRaw(id)
    }

    /** 规范化设备码：去首尾空白、转大写、去掉前缀后只保留 A-Z 0-9，并取前 6 位。 */
    fun cleanBareDeviceCode(rawDevCode: String): String {
        val u = rawDevCode.trim().uppercase()
        val noPrefix = if (u.startsWith("")) u.removePrefix("") else u
        return noPrefix.filter { it in 'A'..'Z' || it in '0'..'9' }.take(6)
    }

    private fun percentEncode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * 支付宝收银台网页链接：带清洗后的设备码与套餐；套餐不匹配时按 `single`。
     */
    fun buildAlipayCheckoutUrl(devCode: String, pkg: String = "single"): String {
        val d = cleanBareDeviceCode(devCode)
        val p = if (pkg.equals("", ignoreCase = true)) "" else "single"
        return "https://vendor.example/api/alipay-checkout?dev=${percentEncode(d)}&pkg=${percentEncode(p)}"
    }

    /**
     * 支付宝客户端专用跳转：`platformapi/startapp?appId=20000067&url=…`，内嵌收银台链接。
     */
    fun buildAlipayStartAppUri(devCode: String, pkg: String = "single"): String =
        "alipays://platformapi/startapp?appId=20000067&url=" +
            percentEncode(buildAlipayCheckoutUrl(devCode, pkg))

    /**
     * 官网计价页完整 URL（`pawkey/#pricing`）；设备码非空时带 `?device=`。
     */
    fun buildWebPricingFallbackUrl(devCode: String): String {
        val d = cleanBareDeviceCode(devCode)
        return if (d.isNotEmpty()) {
            "https://vendor.example/pawkey/?device=${percentEncode(d)}#pricing"
        } else {
            "https://vendor.example/pawkey/#pricing"
        }
    }

    /**
     * 官网分享链接：`pawkey/?ref=` 带清洗后的设备码。
     */
    fun buildReferralShareUrl(devCode: String): String {
        val d = cleanBareDeviceCode(devCode)
        return "https://vendor.example/pawkey/?ref=${percentEncode(d)}"
    }

    /**
     * 面向终端用户的分享文案，末尾附分享链接。
     */
    fun buildReferralShareMessage(devCode: String): String {
        val share = buildReferralShareUrl(devCode)
        return "最近在手机键盘边养了只超解压的怨种打工猫🐱 " +
            "不用换掉习惯的微信输入法、讯飞、豆包、搜狗、百度与手机自带键盘，敲字伸单爪按真实键位、密码框自动捂眼，纯单机 0 联网权限！" +
            "点这免费领养：$share"
    }

    /**
     * 官网邀请进度入口：`pawkey/invite?me=`。
     */
    fun buildReferralInviteProgressUrl(devCode: String): String {
        val d = cleanBareDeviceCode(devCode)
        return "https://vendor.example/pawkey/invite?me=${percentEncode(d)}"
    }

    /** SHA-256(前缀 + 去首尾空白的原始 ID) → 前 6 字节 % 32 映射到 [DEV_ALPHABET]（32 字符整除 256，无模偏差）。 */
    fun deriveDeviceShortCodeFromRaw(rawId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(("" + rawId.trim()).toByteArray(Charsets.UTF_8))
        return buildString(DEV_VIP_CODE_LEN) {
            for (i in 0 until DEV_VIP_CODE_LEN) append(DEV_ALPHABET[(digest[i].toInt() and 0xFF) % DEV_ALPHABET.length])
        }
    }

    /** ANDROID_ID values that many devices share, so they identify no single device. */
    private val BOGUS_ANDROID_IDS = setOf("9774d56d682e549c", "0000000000000000")

    /** Device codes that earlier versions derived from a shared ANDROID_ID. */
    val LEGACY_BOGUS_DEVICE_CODES: Set<String> = BOGUS_ANDROID_IDS.map(::deriveDeviceShortCodeFromRaw).toSet()

    fun isBogusAndroidId(raw: String?): Boolean =
        raw.isNullOrBlank() || raw.trim().lowercase() in BOGUS_ANDROID_IDS

    /** Derives the code from [raw], or from [fallbackId]'s id when [raw] names no single device. */
    fun resolveDeviceShortCode(raw: String?, fallbackId: () -> String): String =
        deriveDeviceShortCodeFromRaw(raw?.takeUnless(::isBogusAndroidId) ?: fallbackId())

    /**
     * The redeemed or consumed VIP2 code bound to [deviceShortCode] whose signature verifies, or
     * null when there is none.
     */
    fun matchingBoundReceipt(
        config: CatCompanionConfig,
        deviceShortCode: String,
        publicKeySpkiB64: String = PUBLIC_KEY_SPKI_B64,
    ): String? = (sequenceOf(config.redeemedFullCode) + config.consumedCodeSet().asSequence())
        .filter { it.startsWith("VIP2-") && it.split("-").getOrNull(1) == deviceShortCode.uppercase() }
        .firstOrNull { verifyAndRedeem(it, deviceShortCode, emptySet(), publicKeySpkiB64) is RedeemResult.Success }

    /** 设备短码长度。 */
    private const val DEV_VIP_CODE_LEN = 6

    // ── 兜底提取/校验：剥离粘贴口令、聊天气泡、说明文字里的杂质 ──

    /**
     * 预归一化（保留 `-` 分隔符，不剥空格）：
     * 去零宽字符、全角→半角、NBSP/全角空格→空格、连字符变体→`-`、逐字符转大写。
     */
    private fun preNormalizeKeepDelimiters(raw: String): String = buildString(raw.length) {
        for (ch0 in raw) {
            if (ch0 in ZERO_WIDTH_CHARS) continue
            var ch = ch0
            if (ch == '\u00A0' || ch == '\u3000') ch = ' '
            if (ch.code in 0xFF01..0xFF5E) ch = (ch.code - 0xFEE0).toChar()
            if (ch in DASH_VARIANTS) ch = '-'
            append(ch.uppercaseChar())
        }
    }

    /**
     * 按前缀正则定位候选码，再按 `-` 分段读取，剥除粘贴文本里的多余内容。
     * 含 VIP2 / CPW1 / CPW2。
     */
    fun extractCandidateCodes(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        val pre = preNormalizeKeepDelimiters(raw)
        val out = ArrayList<String>(2)
        var p = 0
        fun skipInlineWs() {
            while (p < pre.length && (pre[p] == ' ' || pre[p] == '\t')) p++
        }
        fun readAlnumSegment(maxLen: Int): String {
            skipInlineWs()
            val sb = StringBuilder(maxLen)
            while (p < pre.length && sb.length < maxLen && (pre[p] in 'A'..'Z' || pre[p] in '0'..'9')) {
                sb.append(pre[p++])
            }
            return sb.toString()
        }
        fun consumeDash(): Boolean {
            skipInlineWs()
            if (p < pre.length && pre[p] == '-') {
                p++
                return true
            }
            return false
        }
        /** 签名段：收 A–Z 0–9；遇空白时仅当其后余量命中续行正则才跨过空白继续。 */
        fun readSignature103(): String {
            skipInlineWs()
            val sb = StringBuilder(103)
            while (p < pre.length && sb.length < 103) {
                val ch = pre[p]
                if (ch in 'A'..'Z' || ch in '0'..'9') {
                    sb.append(ch)
                    p++
                    continue
                }
                if (!ch.isWhitespace()) break
                var q = p
                while (q < pre.length && pre[q].isWhitespace()) q++
                val rem = pre.substring(q)
                if (sb.isEmpty() || !WRAPPED_SIG_CHUNK_REGEX.containsMatchIn(rem)) break
                p = q
            }
            return sb.toString()
        }

        var i = 0
        while (i < pre.length) {
            val m = CODE_PREFIX_REGEX.find(pre, i) ?: return out
            var code = m.groupValues[1]
            p = m.range.last + 1
            when (code) {
                "VIP2" -> {
                    val dev = readAlnumSegment(8)
                    if (dev.isEmpty() || !consumeDash()) {
                        code = ("VIP2-$dev").trimEnd()
                    } else {
                        val label = readAlnumSegment(6)
                        if (label.isEmpty() || !consumeDash()) {
                            code = ("VIP2-$dev-$label").trimEnd()
                        } else {
                            val sig = readSignature103()
                            code = if (sig.isNotEmpty()) "VIP2-$dev-$label-$sig" else "VIP2-$dev-$label"
                        }
                    }
                }
                "CPW1", "CPW2" -> {
                    val a = readAlnumSegment(8)
                    if (a.isEmpty() || !consumeDash()) {
                        code = (code + "-" + a).trimEnd()
                    } else {
                        val sig = readSignature103()
                        code = if (sig.isNotEmpty()) "$code-$a-$sig" else "$code-$a"
                    }
                }
                else -> {
                    // 其他前缀：原样收录
                }
            }
            if (code.isNotBlank()) out.add(code)
            i = maxOf(m.range.last + 1, p)
        }
        return out
    }

    /** 当前文本能否提取出至少一枚结构完整的码。 */
    fun containsCompleteCode(raw: String): Boolean =
        extractCandidateCodes(raw).any { isCompleteCodeStructure(it) }

    private fun isCompleteCodeStructure(code: String): Boolean {
        val parts = code.split("-")
        val isCpw = parts.size == 3 && parts[0] == "" && parts[1].length == 6 && parts[2].length == 103
        val isVip = parts.size == 4 && parts[0] == "VIP2" && parts[1].length == DEV_VIP_CODE_LEN && parts[2].length == 4 && parts[3].length == 103
        return isCpw || isVip
    }

    /**
     * 取第一条候选码；没有候选时整体清洗，只保留 A-Z 0-9 与 `-`。
     */
    fun normalizeCode(raw: String): String = extractCandidateCodes(raw).firstOrNull() ?: run {
        val sb = StringBuilder(raw.length)
        for (ch in preNormalizeKeepDelimiters(raw)) {
            if (ch in 'A'..'Z' || ch in '0'..'9' || ch == '-') sb.append(ch)
        }
        sb.toString().trim()
    }

    /**
     * 输入清洗：优先返回结构完整的候选码（按预归一化识别，兼容零宽/全角/易混破折）；
     * 否则整体清洗，只保留 A-Z 0-9 与 `-`（连字符变体已转为 `-`）。
     */
    fun sanitizeTyping(raw: String): String {
        // 优先返回结构完整的候选码
        extractCandidateCodes(raw).firstOrNull { isCompleteCodeStructure(it) }?.let { return it }
        val sb = StringBuilder(raw.length)
        for (ch in preNormalizeKeepDelimiters(raw)) {
            if (ch in 'A'..'Z' || ch in '0'..'9' || ch == '-') sb.append(ch)
        }
        return sb.toString()
    }

    // ── 校验核心 ─────────────────────────────────────────────────────
    sealed class RedeemResult {
        /** [ledgerKey] 为核销去重用的键，可与 [normalizedCode] 不同（VIP2 为 `VIP2|设备码|兑换 ID`）。 */
        data class Success(
            val unlockedTier: String,
            val normalizedCode: String,
            val ledgerKey: String = normalizedCode,
        ) : RedeemResult()
        data class Failure(val reason: String, val alreadyConsumed: Boolean = false) : RedeemResult()
    }

    /**
     * 校验付费激活码；支持 CPW 与 VIP v2，自动适应前置粘贴杂质清洗。
     */
    fun verifyAndRedeem(
        rawInput: String,
        deviceShortCode: String,
        alreadyConsumedCodes: Set<String>,
        publicKeySpkiB64: String = PUBLIC_KEY_SPKI_B64,
    ): RedeemResult {
        val candidates = extractCandidateCodes(rawInput)
        if (candidates.size > 1) {
            // 文本含多枚码时逐一校验：任一成功即返回；否则优先返回「已核销」失败。
            var bestConsumed: RedeemResult.Failure? = null
            var bestOther: RedeemResult.Failure? = null
            for (cand in candidates) {
                val r = verifySingleNormalizedCode(cand, deviceShortCode, alreadyConsumedCodes, publicKeySpkiB64)
                if (r is RedeemResult.Success) return r
                val f = r as RedeemResult.Failure
                if (f.alreadyConsumed) {
                    if (bestConsumed == null) bestConsumed = f
                } else {
                    if (bestOther == null) bestOther = f
                }
            }
            return bestConsumed ?: bestOther ?: RedeemResult.Failure("", false)
        }
        val cleanCode = normalizeCode(rawInput)
        return verifySingleNormalizedCode(cleanCode, deviceShortCode, alreadyConsumedCodes, publicKeySpkiB64)
    }

    private fun verifySingleNormalizedCode(
        cleanCode: String,
        deviceShortCode: String,
        alreadyConsumedCodes: Set<String>,
        publicKeySpkiB64: String,
    ): RedeemResult {
        if (cleanCode.isBlank()) return RedeemResult.Failure("", false)
        if (cleanCode in alreadyConsumedCodes) {
            return RedeemResult.Failure("该兑换码已被核销使用过，每个兑换码仅限使用一次", alreadyConsumed = true)
        }

        val parts = cleanCode.split("-")
        if (parts.size != 3 && parts.size != 4) return RedeemResult.Failure("", false)

        val prefix = parts[0]
        return when (prefix) {
            "" -> {
                if (parts.size != 3) return RedeemResult.Failure("", false)
                val label = parts[1]
                val sigB32 = parts[2]
                val valid6 = label.length == 6 && label.all { it in 'A'..'Z' || it in '0'..'9' }
                if (!valid6) return RedeemResult.Failure("", false)

                val consumeKey = "" + label
                if (consumeKey in alreadyConsumedCodes) {
                    return RedeemResult.Failure("该兑换码已被核销使用过，每个兑换码仅限使用一次", alreadyConsumed = true)
                }
                return if (verifyEcdsaSignature(consumeKey, sigB32, publicKeySpkiB64)) {
                    RedeemResult.Success("", cleanCode, consumeKey)
                } else {
                    RedeemResult.Failure("", false)
                }
            }
            "VIP2" -> {
                if (parts.size != 4) return RedeemResult.Failure("", false)
                val boundDev = parts[1]
                val redemptionId = parts[2]
                val sigB32 = parts[3]

                val curDev = deviceShortCode.uppercase()
                if (boundDev != curDev) {
                    return RedeemResult.Failure(
                        "该激活码已绑定其他设备（$boundDev），一码仅限一机使用",
                        alreadyConsumed = false,
                    )
                }
                val validId = redemptionId.length == 4 && redemptionId.all { it in 'A'..'Z' || it in '0'..'9' }
                if (!validId) return RedeemResult.Failure("", false)

                val consumeKey = "VIP2|$boundDev|$redemptionId"
                if (consumeKey in alreadyConsumedCodes) {
                    return RedeemResult.Failure("该兑换码已被核销使用过，每个兑换码仅限使用一次", alreadyConsumed = true)
                }

                val sigValid = verifyEcdsaSignature(consumeKey, sigB32, publicKeySpkiB64)
                return if (sigValid) {
                    RedeemResult.Success("", cleanCode, consumeKey)
                } else {
                    RedeemResult.Failure("设备激活码公钥数字签名校验失败，请核对后重试", alreadyConsumed = false)
                }
            }
            else -> RedeemResult.Failure("", false)
        }
    }

    // ── Base32 编解码（RFC 4648，无 padding） ──────────────────────────
    /** Base32 编码（RFC 4648，无 padding）。 */
    internal fun base32Encode(bytes: ByteArray): String {
        val sb = StringBuilder((bytes.size * 8 + 4) / 5)
        var bits = 0
        var value = 0
        for (b in bytes) {
            value = (value shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                sb.append(B32_ALPHA[(value ushr (bits - 5)) and 0x1F])
                bits -= 5
            }
        }
        if (bits > 0) sb.append(B32_ALPHA[(value shl (5 - bits)) and 0x1F])
        return sb.toString()
    }

    private fun base32Decode(str: String): ByteArray? {
        val clean = str.trimEnd('=')
        if (clean.length != 103) return null
        val stream = ByteArrayOutputStream(64)
        var bits = 0
        var value = 0
        for (ch in clean) {
            val idx = B32_ALPHA.indexOf(ch)
            if (idx < 0) return null
            value = (value shl 5) or idx
            bits += 5
            if (bits >= 8) {
                stream.write((value ushr (bits - 8)) and 0xFF)
                bits -= 8
            }
        }
        if (bits > 0) {
            // 尾位必须清零，否则视为非法 Base32
            if ((value and ((1 shl bits) - 1)) != 0) return null
        }
        return stream.toByteArray()
    }

    // ── Base64 解码（标准字符集） ──────────
    internal fun base64Decode(str: String): ByteArray? {
        val stream = ByteArrayOutputStream(str.length * 3 / 4)
        var bits = 0
        var value = 0
        for (ch in str) {
            if (ch == '=') continue
            if (ch.isWhitespace()) continue
            val idx = B64_ALPHA.indexOf(ch)
            if (idx < 0) return null
            value = (value shl 6) or idx
            bits += 6
            if (bits >= 8) {
                stream.write((value ushr (bits - 8)) and 0xFF)
                bits -= 8
            }
        }
        return stream.toByteArray()
    }

    // ── IEEE P1363 → DER 转换（不依赖 BouncyCastle，纯 JDK） ─────────
    /**
     * JCA 的 ECDSA 校验期望 DER 格式（SEQUENCE { INTEGER r, INTEGER s }），
     * 兑换码中的签名为 IEEE P1363（r||s 各 32 字节拼接）。
     * 此函数把 P1363 包装成 DER。
     */
    internal fun p1363ToDer(raw64: ByteArray): ByteArray {
        fun intDer(bytes: ByteArray): ByteArray {
            // 去首部前导零（保留至少 1 字节）
            var i = 0
            while (i < bytes.size - 1 && bytes[i].toInt() == 0) i++
            var trimmed = bytes.copyOfRange(i, bytes.size)
            // INTEGER 正数编码：若首字节最高位为 1，必须前导加 0x00 防止被解析为负数
            if ((trimmed[0].toInt() and 0x80) != 0) {
                trimmed = byteArrayOf(0) + trimmed
            }
            return byteArrayOf(0x02, trimmed.size.toByte()) + trimmed
        }
        val r = intDer(raw64.copyOfRange(0, 32))
        val s = intDer(raw64.copyOfRange(32, 64))
        val body = r + s
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    private fun verifyEcdsaSignature(
        payload: String,
        sigB32: String,
        publicKeySpkiB64: String = PUBLIC_KEY_SPKI_B64,
    ): Boolean {
        return try {
            val rawSig = base32Decode(sigB32) ?: return false
            if (rawSig.size != 64) return false

            val keyBytes = base64Decode(publicKeySpkiB64) ?: return false
            val keySpec = X509EncodedKeySpec(keyBytes)
            val publicKey = KeyFactory.getInstance("").generatePublic(keySpec)

            val verifier = Signature.getInstance("")
            verifier.initVerify(publicKey)
            verifier.update(payload.toByteArray(Charsets.UTF_8))
            // P1363 → DER
            val derSig = p1363ToDer(rawSig)
            verifier.verify(derSig)
        } catch (e: Throwable) {
            false
        }
    }
}
