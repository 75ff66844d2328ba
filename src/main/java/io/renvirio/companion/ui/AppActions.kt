package io.renvirio.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import io.renvirio.companion.core.CatPreferencesRepository
import io.renvirio.companion.core.ImeProfiles
import io.renvirio.companion.core.RedemptionManager

/** Redeems [code] for this device and returns the message for the user. */
internal fun executeRedemption(context: Context, code: String): String {
    CatPreferencesRepository.init(context)
    val config = CatPreferencesRepository.configFlow.value
    val deviceCode = RedemptionManager.getDeviceShortCode(context)
    // A code that the verifier can't even read counts as refused, like any other invalid code.
    val result = runCatching { RedemptionManager.verifyAndRedeem(code, deviceCode, config.consumedCodeSet()) }
        .getOrElse { RedemptionManager.RedeemResult.Failure("") }
    return when (result) {
        is RedemptionManager.RedeemResult.Success -> {
            CatPreferencesRepository.update {
                it.copy(
                    isProUnlocked = true,
                    redeemedCodeTag = result.unlockedTier,
                    redeemedFullCode = result.normalizedCode,
                    consumedCodesCsv = (it.consumedCodeSet() + result.normalizedCode + result.ledgerKey).joinToString(","),
                )
            }
            "兑换成功，已解锁完整版"
        }
        is RedemptionManager.RedeemResult.Failure -> result.reason.ifBlank { "兑换码无效，请核对后重试" }
    }
}

/** Copies the referral message with this device's link and returns the notice to show. */
internal fun copyReferralShareToClipboard(context: Context, deviceShortCode: String): String {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("referral", RedemptionManager.buildReferralShareMessage(deviceShortCode)))
    return "已复制专属分享文案，发给好友即可"
}

/** Opens this device's invite progress page and returns the notice to show. */
internal fun openReferralInviteProgress(context: Context, deviceShortCode: String): String {
    val url = RedemptionManager.buildReferralInviteProgressUrl(deviceShortCode)
    return runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        "已打开邀请进度页"
    }.getOrElse { "未找到浏览器，请手动访问：$url" }
}

/** The display name of the IME that the system has selected now. */
internal fun currentSystemImeName(context: Context): String =
    ImeProfiles.resolveDisplayName(
        Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD),
    )

/** Calls [onImeChanged] with the new IME name whenever the system's default IME changes. */
class ImeObserver(
    private val context: Context,
    private val onImeChanged: (String) -> Unit,
) : ContentObserver(Handler(Looper.getMainLooper())) {
    override fun onChange(selfChange: Boolean) {
        onImeChanged(currentSystemImeName(context))
    }
}
