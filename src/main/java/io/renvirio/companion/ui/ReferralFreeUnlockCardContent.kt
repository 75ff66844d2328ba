/*
 * Renders a referral promotion card as a Compose column with a bold title, an explanatory
 * paragraph, two tappable buttons and an optional inline notice. Each button passes the context
 * and device short code to a helper that returns a message string. That string is written into the
 * shared localNotice state and, when it is set, also passed to onFeedback. compactStack chooses
 * between a vertical stack of full-width buttons and a side-by-side row. The inline notice is
 * drawn only when there is no onFeedback callback, so the caller either receives messages through
 * the callback or lets the card show them itself.
 */
package io.renvirio.companion.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds every input Content needs and computes nothing at construction. localNotice belongs to the
 * caller, so the last message outlives this object and the caller can read or clear it. tagPrefix
 * is put in front of every contentDescription the card sets.
 */
internal class ReferralFreeUnlockCardContent(
    private val context: Context,
    private val compactStack: Boolean,
    private val deviceShortCode: String,
    private val tagPrefix: String,
    private val onFeedback: ((String) -> Unit)?,
    private val localNotice: MutableState<String>
) {
    /**
     * Must be called from a composable scope. It reads compactStack on each composition to pick
     * the button layout and reads localNotice.value, so any write to that state, including the
     * ones the click handlers make, recomposes the card.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Title and explanation are always shown, above whichever button layout is chosen.
            Text(
                text = "🎁 安利 3 位好友入手 · 本机免费解锁全套 Pro",
                color = Color(0xFF92400E),
                fontSize = 13.4.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 18.5.sp
            )
            Text(
                text = "每有 1 位好友通过你的专属链接入手，点亮 1 枚肉垫印章；集满 3 枚直接领本机永久激活码",
                color = Color(0xFF78350F),
                fontSize = 11.5.sp,
                lineHeight = 16.5.sp
            )
            // The stacked layout gives each button the full width and sets no ellipsis. The row
            // layout splits the width, clips overflowing labels with an ellipsis and uses slightly
            // smaller fonts so both labels fit.
            if (compactStack) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // Modifier order matters here. clip comes before background so the fill is
                    // rounded. The description set by semantics is identical in both layouts, so a
                    // lookup by that description finds the copy button whichever branch is drawn.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(38.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(BrandAmber)
                            .semantics { contentDescription = "${tagPrefix}btn_copy_referral_link" }
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // The helper's return value is the only feedback. It is stored
                                // first so the inline notice can show it, then forwarded to
                                // onFeedback when one is set. Because indication is null above,
                                // taps show no ripple.
                                val notice = copyReferralShareToClipboard(context, deviceShortCode)
                                localNotice.value = notice
                                onFeedback?.invoke(notice)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "一键复制专属安利链接",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                    // Secondary button with a white fill and a thin border. In this stacked layout
                    // it is 2dp shorter than the copy button above it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.White)
                            .border(0.9.dp, Color(0xFFE5C494), RoundedCornerShape(10.dp))
                            .semantics { contentDescription = "${tagPrefix}btn_open_referral_progress" }
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // Same two-step feedback as the copy button: store the returned
                                // message in localNotice, then forward it to onFeedback if one
                                // exists.
                                val message = openReferralInviteProgress(context, deviceShortCode)
                                localNotice.value = message
                                onFeedback?.invoke(message)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "查看集章进度 / 领取免单码",
                            color = Color(0xFF92400E),
                            fontSize = 11.6.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                    }
                }
            } else {
                // Both buttons sit at the top of a single row separated by 8dp. In this branch
                // they share the same 38dp height.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The weights split the row width left after spacing in the ratio 1.08 to 1.
                    // For example, a 300dp row leaves 292dp, so this button gets about 151.6dp and
                    // the next about 140.4dp. The padding follows clickable, so the whole box
                    // stays the tap target and the padding only insets the label.
                    Box(
                        modifier = Modifier
                            .weight(1.08f)
                            .height(38.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(BrandAmber)
                            .semantics { contentDescription = "${tagPrefix}btn_copy_referral_link" }
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                val notice = copyReferralShareToClipboard(context, deviceShortCode)
                                localNotice.value = notice
                                onFeedback?.invoke(notice)
                            }
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "一键复制专属安利链接",
                            color = Color.White,
                            fontSize = 11.8.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Uses the same border and description as the stacked variant but slightly
                    // less horizontal padding than the copy button.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(38.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.White)
                            .border(0.9.dp, Color(0xFFE5C494), RoundedCornerShape(10.dp))
                            .semantics { contentDescription = "${tagPrefix}btn_open_referral_progress" }
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // Same as the stacked handler, so both layouts give the same
                                // feedback for this action.
                                val message = openReferralInviteProgress(context, deviceShortCode)
                                localNotice.value = message
                                onFeedback?.invoke(message)
                            }
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "查看集章进度 / 领取免单码",
                            color = Color(0xFF92400E),
                            fontSize = 11.2.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            // Shown inline only when no feedback callback takes the message.
            val notice = localNotice.value
            // A blank value, including the empty string, hides the notice. When onFeedback is set,
            // the message is still stored in localNotice but is never drawn here.
            if (notice.isNotBlank() && onFeedback == null) {
                // Tagged with tagPrefix like the buttons, so the notice can be found by its
                // description.
                Text(
                    text = notice,
                    modifier = Modifier.semantics { contentDescription = "${tagPrefix}txt_referral_notice" },
                    color = StatusGreen,
                    fontSize = 11.4.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 16.sp
                )
            }
        }
    }
}
