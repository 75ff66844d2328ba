/*
 * Renders a workshop card that previews a cat configuration and, when the preview shows a locked
 * item, offers a paid unlock. invoke draws a header row, the live preview and an optional unlock
 * banner. The preview stores its stage view in workshopViewRef. The header's test-tap chip later
 * reads that reference to fire a key at the preview, so the two parts share state only through
 * that holder.
 */
package io.renvirio.companion.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.renvirio.companion.core.CatCompanionConfig
import io.renvirio.companion.core.CatStageMode
import io.renvirio.companion.core.GrumpyBreed
import io.renvirio.companion.core.GrumpyPersona
import io.renvirio.companion.core.UnlockRule
import io.renvirio.companion.render.GrumpyCatStageView

/**
 * Trial selections and the view reference are MutableState holders, so values set elsewhere reach
 * this card and the preview's view written here is visible to the caller.
 */
internal class WorkshopSurfaceCardContent(
    private val effectivePreviewConfig: CatCompanionConfig,
    private val activeLockedRule: UnlockRule?,
    private val config: CatCompanionConfig,
    private val trialBreed: MutableState<GrumpyBreed>,
    private val trialMode: MutableState<CatStageMode>,
    private val trialPersona: MutableState<GrumpyPersona>,
    private val workshopViewRef: MutableState<GrumpyCatStageView?>,
    private val activeDays: Int,
    private val onUnlockProClick: () -> Unit,
) {
    /**
     * Reading each holder's value during composition makes this content redraw when the trial
     * breed, mode or persona changes.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 当前 / 试看的品种，以及模式 · 性情
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(Modifier.weight(1f)) {
                    // With no locked rule, the header names the applied config's breed. While a
                    // locked item is being trialled, it names the trial breed instead.
                    Text(
                        if (activeLockedRule == null) "当前生效：${config.breed.title}" else "实时试看：${trialBreed.value.title}",
                        color = InkPrimary,
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Unlike the title above, this line always shows the trial mode and persona,
                    // whether or not a locked rule is active.
                    Text(
                        "${trialMode.value.title} · ${trialPersona.value.title}",
                        color = InkSecondary,
                        fontSize = 12.sp,
                    )
                }
                // 试拍按钮：向预览视图触发一次按键
                SubtleChipBtn(
                    "试拍一下",
                    Modifier
                        .width(78.dp), "workshop_test_tap",
                    {
                        // The second argument is whether the uptime in milliseconds is even, so
                        // successive taps get either value unpredictably. The reference is null
                        // until the preview has reported its view.
                        firePreviewKey(
                            workshopViewRef.value,
                            SystemClock.uptimeMillis() % 2 == 0L,
                        )
                    }
                )
            }

            // 实时预览，并记下其舞台视图引用
            LiveCatPreviewBox(effectivePreviewConfig) { v ->
                workshopViewRef.value = v
            }

            // 试看未解锁的装扮时，显示解锁提示与买断按钮
            when (val rule = activeLockedRule) {
                // Without a locked rule, no banner is drawn.
                null -> Unit
                else -> Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(ProGoldBg)
                        .border(1.dp, ProGoldBorder, RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // For a days-based rule with activeDays 3 and requiredDays 7, the text reads
                    // 3/7 and names 7 days as the threshold.
                    Text(
                        when (rule) {
                            is UnlockRule.CompanionDays -> "🐾 已陪伴 $activeDays/${rule.requiredDays} 天，满 ${rule.requiredDays} 天自动免费解锁「${rule.itemTitle}」；不想等待也可一键买断全开！"
                            is UnlockRule.ProExclusive -> "👑 正在试看买断典藏款「${rule.itemTitle}」，一键买断即可免等待永久解锁全部装扮！"
                            // This branch yields an empty string, so the banner and its button
                            // still appear, with no message.
                            UnlockRule.FreeDayOne -> ""
                        },
                        color = ProGoldInk,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 10.dp),
                        lineHeight = 16.sp,
                    )
                    // The semantics content description holds an identifier string so the button
                    // can be found in the UI tree. A tap only forwards to onUnlockProClick.
                    PrimaryButton("一键买断", Modifier.semantics {
                        contentDescription = "btn_trial_unlock_pro"
                    }) { onUnlockProClick() }
                }
            }
        }
    }
}
