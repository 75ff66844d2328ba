/*
 * Exchanges a pairing ticket between two sibling apps whose package names map to each other. The
 * requesting side reaches the peer through request (content provider) or buildVerifyIntent
 * (activity for result). The answering side runs answer or answerActivity, which check the
 * caller's uid and signature with trusted, fetch a receipt and pass it to open to decrypt the
 * packet. The requester then records the ticket with paired, which keeps hashed evidence in two
 * AtomicFile copies under a lock.
 */
package io.garnemex.pairing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object BundlePair {
    const val EXTRA_CODE = "code"
    const val EXTRA_FOR = "for"
    const val EXTRA_TICKET = "ticket"
    const val ACTION_VERIFY = "io.garnemex.pairing.ACTION_VERIFY_BUNDLE_V1"
    private const val METHOD = "open-pair-v1"
    private const val IME = "io.garnemex.ime"
    private const val COMPANION = "io.renvirio.companion"
    /**
     * The 296 hex digits decode to 148 bytes: a 12-byte GCM nonce, then 136 bytes of ciphertext
     * whose last 16 are the tag, leaving 120 plaintext bytes, the ticket length paired requires.
     */
    private val packet = Regex("PAIR1-[0-9a-f]{296}")
    private val dev = Regex("[2-9A-HJ-NP-Z]{6}")

    /**
     * Any package other than the two known ones throws, and the runCatching wrappers in the public
     * methods turn that into null.
     */
    private fun other(pkg: String) = when (pkg) {
        IME -> COMPANION
        COMPANION -> IME
        else -> error("Unsupported application")
    }
    private fun prefix(pkg: String) = if (pkg == IME) "IME2" else "VIP2"
    private fun sha(text: String) = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
    /**
     * Accepts a uid only if it is the peer package's uid, no other package shares it, and it is
     * signed with the same certificates as this app.
     */
    private fun trusted(ctx: Context, uid: Int): Boolean {
        val peer = other(ctx.packageName)
        val pm = ctx.packageManager
        if (pm.getApplicationInfo(peer, 0).uid != uid) return false
        val peerPackages = pm.getPackagesForUid(uid) ?: return false
        if (peerPackages.singleOrNull() != peer) return false
        return pm.checkSignatures(Process.myUid(), uid) ==
            PackageManager.SIGNATURE_MATCH
    }
    /**
     * Returns null on malformed input, an unresolved or untrusted provider, or any exception;
     * otherwise returns the ticket from the peer provider's reply.
     */
    fun request(ctx: Context, code: String, local: String): String? = runCatching {
        if (!packet.matches(code) || !dev.matches(local)) return@runCatching null
        val peer = other(ctx.packageName)
        val auth = "$peer.bundle.v1"
        val provider = ctx.packageManager.resolveContentProvider(auth, 0)
            ?: return@runCatching null
        // Checking the owning package and uid before call keeps the packet from going to a
        // provider that another app declared under the same authority.
        if (provider.packageName != peer ||
            !trusted(ctx, provider.applicationInfo.uid)) return@runCatching null
        ctx.contentResolver.call(Uri.parse("content://$auth"), METHOD, code,
            Bundle().apply { putString(EXTRA_FOR, local) })?.getString(EXTRA_TICKET)
    }.getOrNull()

    fun buildVerifyIntent(ctx: Context, code: String, local: String): Intent? = runCatching {
        if (!packet.matches(code) || !dev.matches(local)) return@runCatching null
        val peer = other(ctx.packageName)
        val launch = Intent(ACTION_VERIFY).setClassName(
            peer,
            "io.garnemex.pairing.BundleVerifyActivity"
        ).putExtra(EXTRA_CODE, code).putExtra(EXTRA_FOR, local)
        // Resolving first confirms that the explicit component exists and belongs to the signed
        // peer before the intent is handed back for launch.
        val activity = ctx.packageManager.resolveActivity(launch, 0)
            ?: return@runCatching null
        val activityInfo = activity.activityInfo ?: return@runCatching null
        if (activityInfo.packageName != peer ||
            !trusted(ctx, activityInfo.applicationInfo.uid)) return@runCatching null
        launch
    }.getOrNull()

    fun answerActivity(activity: Activity, receipt: () -> String?): String? = runCatching {
        // callingActivity is only set when the activity was started for a result, so a plain
        // startActivity launch is refused.
        val caller = activity.callingActivity?.packageName ?: return@runCatching null
        if (caller != other(activity.packageName)) return@runCatching null
        if (!trusted(
                activity,
                activity.packageManager.getApplicationInfo(caller, 0).uid
            )
        ) return@runCatching null
        val code = activity.intent?.getStringExtra(EXTRA_CODE) ?: return@runCatching null
        val local = activity.intent?.getStringExtra(EXTRA_FOR) ?: return@runCatching null
        if (!packet.matches(code) || !dev.matches(local)) return@runCatching null
        val supplied = receipt() ?: return@runCatching null
        open(code, local, activity.packageName, supplied)
    }.getOrNull()

    fun answer(
        ctx: Context,
        method: String,
        code: String?,
        local: String?,
        receipt: () -> String?
    ): Bundle? = runCatching {
        // getCallingUid names the IPC caller only while inside a binder call such as a provider's
        // call method.
        if (method != METHOD || code == null || !packet.matches(code) || local == null ||
            !dev.matches(local) || !trusted(ctx, Binder.getCallingUid())
        ) return@runCatching null
        // The identity is cleared so receipt runs as this app rather than the caller, and it is
        // restored in finally even if receipt throws.
        val supplied =
            Binder.clearCallingIdentity().let {
                try {
                    receipt()
                } finally { Binder.restoreCallingIdentity(it) }
            } ?: return@runCatching null
        val plain =
            open(code, local, ctx.packageName, supplied)
                ?: return@runCatching null
        Bundle().apply { putString(EXTRA_TICKET, plain) }
    }.getOrNull()

    /** Decrypts the pairing packet with a key derived from the receipt and returns the peer's ticket. */
    internal fun open(code: String, local: String, pkg: String, source: String): String? =
        runCatching {
            if (!packet.matches(code) || !dev.matches(local)) return@runCatching null
            // source has the form prefix-payer-..., with the prefix chosen by pkg; for the IME,
            // "IME2-ABCDEF-..." gives payer ABCDEF.
            if (!source.startsWith("${prefix(pkg)}-")) return@runCatching null
            val payer = source.split('-')[1]
            // A payer equal to the local device code is rejected, so a device cannot pair with
            // itself.
            if (!dev.matches(payer) || payer == local) return@runCatching null
            val peer = other(pkg)
            val bytes = code.drop(6).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            // The key is SHA-256 of the receipt behind a fixed label, 32 bytes and so AES-256;
            // only a holder of the same receipt can decrypt.
            val key = SecretKeySpec(sha("GarneMexPair1|$source"), "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
            // The associated data binds the packet to the peer role and the local device code; any
            // mismatch makes doFinal throw, which yields null.
            cipher.updateAAD("GarneMexPair1|${if (peer == IME) "ime" else "companion"}|$local".toByteArray(Charsets.UTF_8))
            val result = String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.US_ASCII)
            // The plaintext must carry the peer's prefix and the same payer, so a ticket naming
            // another payer is dropped.
            result.takeIf { it.startsWith("${prefix(peer)}-$payer-") }
        }.getOrNull()

    /**
     * Synchronized so concurrent calls cannot interleave writes to the two evidence files.
     */
    @Synchronized
    fun paired(ctx: Context, local: String, ticket: String, save: Boolean = false): Boolean {
        // The ticket must be exactly 120 characters and carry this app's own prefix.
        if (!dev.matches(local) ||
            ticket.length != 120 ||
            !ticket.startsWith("${prefix(ctx.packageName)}-")
        )
            return false
        val evidence =
            sha("local-pair-v1|${ctx.packageName}|$local|$ticket")
        // Every copy is checked (and written when saving) before deciding.
        return listOf("garnemex-pair-v1", "garnemex-pair-v1.copy").map {
            val stored =
                AtomicFile(File(ctx.noBackupFilesDir, it))
            pairedMatches(stored, evidence) ||
                save &&
                    runCatching {
                        val output =
                            stored.startWrite()
                        // On a failed write, failWrite discards the temporary file and keeps the
                        // prior content; the rethrown error becomes false through getOrDefault.
                        try {
                            output.write(evidence)
                            stored.finishWrite(output)
                        } catch (error: Exception) {
                            stored.failWrite(output)
                            throw error
                        }
                        pairedMatches(stored, evidence)
                    }
                        .getOrDefault(false)
        }.any { it }
    }

    /**
     * A missing or unreadable file counts as no match.
     */
    private fun pairedMatches(stored: AtomicFile, evidence: ByteArray): Boolean =
        runCatching { stored.readFully().contentEquals(evidence) }
            .getOrDefault(false)
}
