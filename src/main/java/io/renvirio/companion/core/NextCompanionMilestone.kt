/*
 * Holds the next reward target's day count, remaining days and reward summary.
 */
package io.renvirio.companion.core

data class NextCompanionMilestone(
    /** 下一奖励目标天数。 */
    val targetDays: Int,
    /** 距离目标天数的具体差额。 */
    val daysRemaining: Int,
    val rewardSummary: String
)
