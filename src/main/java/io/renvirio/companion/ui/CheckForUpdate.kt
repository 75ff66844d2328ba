/*
 * Runs an update check for this build on the IO dispatcher and turns the returned decision into
 * Compose state. A found release is stored in pendingRelease, an up-to-date result sets a toast
 * message, and an error opens the browser update page built from the user id and build version.
 * checkingUpdate is set to false once a decision returns, whatever its kind.
 */
package io.renvirio.companion.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import io.renvirio.companion.BuildConfig
import io.renvirio.companion.core.UpdateManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UpdateManager.checkForLatestRelease(
    anonymousUserId: String,
    checkingUpdate: MutableState<Boolean>,
    uidCopyToast: MutableState<String>,
    pendingRelease: MutableState<UpdateManager.ReleasePayload?>,
    context: Context
) {
    // Execution resumes on the caller's dispatcher after the blocking fetch, so the state writes
    // below happen there.
    val decision = withContext(Dispatchers.IO) { resolveUpdateDecision(anonymousUserId) }
    checkingUpdate.value = false
    when (decision) {
        is UpdateManager.UpdateDecision.TargetedUpdateAvailable -> {
            // Clears any earlier toast text before the release is exposed.
            uidCopyToast.value = ""
            pendingRelease.value = decision.release
        }
        is UpdateManager.UpdateDecision.FullUpdateAvailable -> {
            // Handled the same way as a targeted update.
            uidCopyToast.value = ""
            pendingRelease.value = decision.release
        }
        is UpdateManager.UpdateDecision.UpToDate -> {
            uidCopyToast.value = "✓ 当前已是最新版本（v1.2.0）"
        }
        is UpdateManager.UpdateDecision.Error -> {
            // When the check fails, open the update page in the browser instead.
            val browserUrl = UpdateManager.buildBrowserUpdateUrl(
                anonymousUserId,
                BuildConfig.VERSION_CODE,
                BuildConfig.VERSION_NAME
            )
            // runCatching drops any exception from startActivity, such as no app being able to
            // open the URL, so a failed fallback ends silently.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl)))
            }
        }
    }
}

/** Asks the version endpoint about this build. */
internal fun resolveUpdateDecision(anonymousUserId: String): UpdateManager.UpdateDecision =
    UpdateManager.fetchVersionCheckBlocking(anonymousUserId, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
