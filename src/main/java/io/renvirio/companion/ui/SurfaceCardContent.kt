/*
 * Renders the settings card that shows the anonymous user ID, the current version, an update-check
 * action and a collapsible changelog. All of its state lives in MutableState holders passed into
 * the constructor and owned by the caller. The composable reads them to decide what to show and
 * writes them from click handlers, so changes trigger recomposition. The copy-status text serves
 * as a single status line for both copying and update checks. The update button either starts an
 * in-app check on the supplied coroutine scope when internet permission is declared, or opens a
 * browser page, falling back to the clipboard.
 */
package io.renvirio.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.renvirio.companion.BuildConfig
import io.renvirio.companion.core.UpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 设置卡片级独立组件。
 *
 * 所属卡片：「关于 · 当前版本 / 更新检查」
 * 负责：展示匿名专属 ID、当前版本、检查更新按钮及历代版本更新日志。
 */
class SurfaceCardContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val anonymousUserId: String,
    private val uidCopyToast: MutableState<String>,
    private val checkingUpdate: MutableState<Boolean>,
    private val pendingRelease: MutableState<UpdateManager.ReleasePayload?>,
    private val showChangelogExpanded: MutableState<Boolean>,
) {
    /**
     * Declared on ColumnScope, so it must be called inside a Column; it emits three children into
     * that column in order: the padded info block, CardDivider, and the changelog block.
     */
    @Composable
    fun ColumnScope.Content() {
        // remember keeps one interaction source per slot across recompositions; both are paired
        // with indication = null below, so taps on those areas show no ripple.
        val checkButtonInteraction = remember { MutableInteractionSource() }
        val changelogInteraction = remember { MutableInteractionSource() }

    Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // 匿名专属 ID 展示区
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(11.dp))
                .background(Color(0xFFF8FAFC))
                .border(0.8.dp, CardBorder, RoundedCornerShape(11.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label and ID all width left after the copy button, so a long ID
            // wraps here instead of squeezing the button.
            Column(modifier = Modifier.weight(1f).padding(end = 10.dp)) {
                Text("我的专属 ID（免注册 · 重装不变）", color = InkSecondary, fontSize = 11.2.sp)
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = anonymousUserId,
                    modifier = Modifier.semantics { contentDescription = "txt_anonymous_uid" },
                    color = InkPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
            }
            // Puts the raw ID on the clipboard under the label renvirio_uid and reports it through
            // the shared status text; nothing in this class clears that text afterwards.
            PrimaryButton(
                text = "复制 ID",
                modifier = Modifier.semantics { contentDescription = "btn_copy_uid" },
                onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("renvirio_uid", anonymousUserId))
                    uidCopyToast.value = "✓ 已复制 $anonymousUserId（反馈 Bug 附上此 ID 可接收专属修复包）"
                }
            )
        }

        // 复制 ID / 检查更新的状态提示
        if (uidCopyToast.value.isNotBlank()) {
            // Shown only while the status text is non-blank, so an empty or whitespace-only value
            // hides the line entirely.
            Text(
                text = uidCopyToast.value,
                modifier = Modifier.semantics { contentDescription = "txt_uid_toast" },
                color = StatusGreen, fontSize = 11.8.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.5.sp
            )
        }

        // 当前版本显示信息
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "当前版本：v1.2.0 (Build 10200)",
                modifier = Modifier.semantics { contentDescription = "txt_current_version" },
                color = InkPrimary, fontSize = 12.8.sp, fontWeight = FontWeight.Bold
            )
            FreeTierBadge("当前版本")
        }

        // 功能描述说明文本
        Text(
            text = "支持全量正式版更新及按专属 ID 定向推送修复包（保持 0 联网权限，跳转浏览器核验下载）。",
            color = InkSecondary, fontSize = 11.6.sp, lineHeight = 16.5.sp
        )

        // 检查更新触发按钮
        Box(
            modifier = Modifier.fillMaxWidth().height(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF3F4F6))
                .semantics { contentDescription = "btn_check_update" }
                .clickable(interactionSource = checkButtonInteraction, indication = null) {
                    // Chooses the path by whether the app declares internet permission: in-app
                    // check when it does, browser hand-off when it does not.
                    if (UpdateManager.hasInternetPermissionDeclared(context)) {
                        // Re-entry guard: the flag is set synchronously before launching, so a
                        // second tap arriving before the coroutine runs is still rejected. Nothing
                        // in this handler clears the flag again.
                        if (checkingUpdate.value) return@clickable
                        checkingUpdate.value = true
                        uidCopyToast.value = "正在检查版本更新…"
                        scope.launch {
                            // Receives the same state holders, so the check writes status text,
                            // the found release and the checking flag directly rather than
                            // returning a value here.
                            UpdateManager.checkForLatestRelease(anonymousUserId, checkingUpdate, uidCopyToast, pendingRelease, context)
                        }
                    } else {
                        // The URL is built from the anonymous ID plus the build's version code and
                        // name, so the page can tell which build is asking.
                        val browserUrl = UpdateManager.buildBrowserUpdateUrl(
                            anonymousUserId, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME
                        )
                        // runCatching turns any exception from startActivity, such as no activity
                        // able to handle ACTION_VIEW, into opened = false instead of a crash.
                        val opened = runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl)))
                        }.isSuccess
                        uidCopyToast.value =
                            if (opened) "已携带专属 ID ($anonymousUserId) 打开更新页面"
                            else {
                                // Fallback copies the update URL under its own clip label,
                                // replacing whatever the user had on the clipboard, including a
                                // previously copied ID.
                                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("update_url", browserUrl))
                                "未找到可用浏览器，已复制更新页网址，请粘贴到浏览器打开（ID：$anonymousUserId）"
                            }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The label follows checkingUpdate, so it switches to the checking text on the same
            // tap that sets the flag.
            Text(
                text = if (checkingUpdate.value) "正在检查更新…" else "检查新版本 / 获取专属修复包",
                color = InkPrimary, fontSize = 12.8.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }

    // Separates the info block from the changelog block within the caller's column.
    CardDivider()

    // 完整版本更新日志面板
    Column(
        modifier = Modifier.fillMaxWidth()
            .semantics { contentDescription = "btn_toggle_changelog" }
            .clickable(interactionSource = changelogInteraction, indication = null) {
                // The whole changelog column, header and entries included, is the click target, so
                // tapping any entry while expanded collapses the list.
                showChangelogExpanded.value = !showChangelogExpanded.value
            }
            .padding(horizontal = 15.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Treats the first history entry as the newest version for the range label; first()
            // throws NoSuchElementException if the history list is empty.
            Text("📋 历代版本更新日志（v${UpdateManager.CHANGELOG_HISTORY.first().versionName} ~ v1.0.0）", color = InkPrimary, fontSize = 13.2.sp, fontWeight = FontWeight.SemiBold)
            Text(if (showChangelogExpanded.value) "收起 ⌃" else "展开 ⌄", color = BrandAmber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        if (showChangelogExpanded.value) {
            // Dividers are drawn only before entries after the first, so three entries get two
            // dividers. Index 0 is styled amber and tagged as the current release.
            UpdateManager.CHANGELOG_HISTORY.forEachIndexed { idx, entry ->
                if (idx > 0) HorizontalDivider(thickness = 0.7.dp, color = DividerHairline)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("v${entry.versionName} (${entry.versionCode})", color = if (idx == 0) BrandAmber else InkPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        if (idx == 0) Text("当前正式版", color = BrandAmber, fontSize = 11.2.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Text(entry.subtitle, color = InkPrimary, fontSize = 11.8.sp, fontWeight = FontWeight.SemiBold)
                    // Each highlight becomes its own bulleted Text. An entry with no highlights
                    // shows only its version row and subtitle.
                    entry.highlights.forEach { line ->
                        Text("• $line", color = InkSecondary, fontSize = 11.5.sp, lineHeight = 16.5.sp)
                    }
                }
            }
        }
    }
    }

}
