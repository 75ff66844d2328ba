/*
 * Ear shapes keyed by stored string ids. fromId returns CLASSIC for null or unknown ids.
 */
package io.renvirio.companion.core

enum class CatEarStyle(val id: String, val displayName: String) {
    CLASSIC("classic", "经典立耳"),
    FOLDED("folded", "软萌折耳"),
    MAINE_TUFTS("maine_tufts", "缅因耳簇");

    companion object {
        /** 未知 id 回退为 [CLASSIC] */
        fun fromId(id: String?) = entries.find { it.id == id } ?: CLASSIC
    }
}
