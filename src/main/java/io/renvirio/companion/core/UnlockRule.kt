/*
 * Three closed unlock cases; two carry a title, CompanionDays also a day count.
 */
package io.renvirio.companion.core

sealed class UnlockRule {
    object FreeDayOne : UnlockRule()
    data class CompanionDays(val requiredDays: Int, val itemTitle: String) : UnlockRule()
    data class ProExclusive(val itemTitle: String) : UnlockRule()
}
