/*
 * Coat patterns keyed by stored string ids. fromId matches ids exactly and returns CALICO
 * otherwise. SIAMESE alone sets CatAppearance.hasDarkMask.
 */
package io.renvirio.companion.core

enum class CatPattern(val id: String, val displayName: String) {
    SOLID("solid", "纯色"),
    TABBY("tabby", "狸花/虎斑"),
    CALICO("calico", "三花"),
    RAGDOLL("ragdoll", "布偶双色"),
    TUXEDO("tuxedo", "奶牛"),
    /** 口鼻与耳梢带深色面罩 */
    SIAMESE("siamese", "重点暹罗");

    companion object {
        /** 未知 id 回退为 [CALICO] */
        fun fromId(id: String?) = entries.find { it.id == id } ?: CALICO
    }
}
