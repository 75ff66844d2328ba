/*
 * Eye styles keyed by stored string ids. fromId falls back to ROUND_CUTE for null or unmatched
 * ids.
 */
package io.renvirio.companion.core

enum class CatEyeStyle(val id: String, val displayName: String) {
    GRUMPY("grumpy", "班味厌世眼"),
    ROUND_CUTE("round_cute", "圆溜溜萌眼");

    companion object {
        /** 未知 id 回退为 [ROUND_CUTE] */
        fun fromId(id: String?) = entries.find { it.id == id } ?: ROUND_CUTE
    }
}
