package io.renvirio.companion.core

import android.content.Context
import android.provider.Settings
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.util.Arrays
import java.util.Locale
import java.util.UUID

/**
 * Derives and retains this installation's device code.
 *
 * The code is stored in two device-owned files; the first valid copy is adopted and
 * every copy that does not hold the selected value is rewritten.
 */
internal object InstallationIdentity {
    private val valid = Regex("")
    @Volatile private var pinned: String? = null

    /** True when at least one device-owned copy holds the code chosen by the last resolution. */
    @Volatile var durable: Boolean = false
        private set

    /** Returns the receipt-bound code taken from the redeemed full code, or null when none applies. */
    internal fun legacyBridge(
        loaded: CatCompanionConfig,
        candidate: String,
        raw: String?,
        upgraded: Boolean,
        restored: Boolean,
        publicKey: String = ""
    ): String? {
        if (!upgraded || restored || !loaded.isProUnlocked || !RedemptionManager.isBogusAndroidId(raw)) return null
        val full = loaded.redeemedFullCode
        val receiptCandidate = full.split(*charArrayOf()).getOrNull(1) ?: return null
        if (!usable(receiptCandidate) || receiptCandidate == candidate) return null
        return receiptCandidate.takeIf {
            loaded.consumedCodeSet().contains(full) &&
                RedemptionManager.matchingBoundReceipt(loaded, it, publicKey) == full
        }
    }

    /** True when [candidate] has no bound receipt but a code embedded in a VIP2 code does. */
    internal fun shouldDeferFirstPin(loaded: CatCompanionConfig, candidate: String, publicKey: String = ""): Boolean {
        if (loaded.isProUnlocked && !loaded.redeemedFullCode.startsWith("VIP2-")) return false
        if (RedemptionManager.matchingBoundReceipt(loaded, candidate, publicKey) != null) return false
        return (sequenceOf(loaded.redeemedFullCode) + loaded.consumedCodeSet().asSequence())
            .filter { it.startsWith("VIP2-") }.mapNotNull { it.split(*charArrayOf()).getOrNull(1) }.filter(::usable).distinct()
            .any { RedemptionManager.matchingBoundReceipt(loaded, it, publicKey) != null }
    }

    private fun usable(code: String): Boolean =
        code.matches(valid) && code !in RedemptionManager.LEGACY_BOGUS_DEVICE_CODES

    internal fun select(
        saved: String?,
        raw: String?,
        oldInstallId: String?,
        matchingReceipt: (String) -> Boolean,
        newId: () -> String = { UUID.randomUUID().toString() },
    ): String {
        saved?.takeIf(::usable)?.let { return it }

        val cleanRaw = raw?.trim()?.takeUnless(RedemptionManager::isBogusAndroidId)
        val oldStableCode = oldInstallId?.takeIf {
            runCatching { UUID.fromString(it).toString().equals(it, ignoreCase = true) }.getOrDefault(false)
        }?.let { RedemptionManager.resolveDeviceShortCode(null) { it }?.takeIf(::usable) }
        val candidate = oldStableCode?.takeIf(matchingReceipt) ?: cleanRaw?.let {
            val primary = RedemptionManager.resolveDeviceShortCode(it, newId)
            // A case variant of the raw value may carry an existing receipt.
            listOf(it.lowercase(Locale.ROOT), it.uppercase(Locale.ROOT)).distinct()
                .map(RedemptionManager::deriveDeviceShortCodeFromRaw)
                .firstOrNull { alias -> alias != primary && usable(alias) && matchingReceipt(alias) }
                ?: primary.takeIf(::usable)
        } ?: oldStableCode ?: generateSequence {
            RedemptionManager.resolveDeviceShortCode(null, newId)
        }.first(::usable)
        return candidate
    }


    private fun encoded(code: String): ByteArray =
        code.toByteArray(Charsets.UTF_8) +
            MessageDigest.getInstance("SHA-256").digest(code.toByteArray(Charsets.UTF_8))

    @Synchronized
    fun resolve(context: Context, loaded: CatCompanionConfig): String {
        pinned?.let { return it }
        val appContext = context.applicationContext
        // noBackupFilesDir is excluded from backups.
        val files = listOf("garnemex-id-v1", "garnemex-id-v1.copy")
            .map { AtomicFile(File(appContext.noBackupFilesDir, it)) }
        fun readStored(file: AtomicFile): String? {
            return runCatching {
                val bytes = file.readFully()
                val code = String(bytes, 0, 6, Charsets.US_ASCII)
                code.takeIf(::usable)?.takeIf { Arrays.equals(bytes, encoded(it)) }
            }.getOrNull()
        }
        val saved = files.firstNotNullOfOrNull(::readStored)
        val raw = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // A restore never inherits the old installation identity.
        val oldInstallId = if (File(appContext.noBackupFilesDir, "garnemex-restore").exists()) null else runCatching {
            appContext.getSharedPreferences("renvirio_device_fallback", Context.MODE_PRIVATE)
                .getString("installId", null)
        }.getOrNull()
        val candidate = select(saved, raw, oldInstallId, matchingReceipt = {
            RedemptionManager.matchingBoundReceipt(loaded, it) != null
        })
        if (saved == null && RedemptionManager.isBogusAndroidId(raw)) {
            val restored = File(appContext.noBackupFilesDir, "garnemex-restore").exists()
            val upgraded = runCatching {
                val pm = appContext.packageManager
                val info = pm.getPackageInfo(appContext.packageName, 0)
                info.firstInstallTime < info.lastUpdateTime
            }.getOrDefault(false)
            legacyBridge(loaded, candidate, raw, upgraded, restored)?.let { installId ->
                pinned = installId; return installId
            }
        }
        // A fresh install whose VIP2 receipt is bound to another code pins the candidate
        // without writing the device-owned files.
        if (saved == null && !File(appContext.noBackupFilesDir, "garnemex-restore").exists() &&
            shouldDeferFirstPin(loaded, candidate)) {
            return candidate.also { pinned = it }
        }
        // Rewrite every file that does not already hold the selected value.
        val writeResults = files.map { file ->
            if (readStored(file) == candidate) true else runCatching {
                val stream = file.startWrite()
                try {
                    stream.write(encoded(candidate)); file.finishWrite(stream)
                } catch (error: Exception) { file.failWrite(stream); throw error }
                readStored(file) == candidate
            }.getOrDefault(false)
        }
        durable = writeResults.any { it }
        return candidate.also { pinned = it }
    }
}
