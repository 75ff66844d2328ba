/*
 * Lists cat accessories, each with a stored id and a display label.
 */
package io.renvirio.companion.core

enum class CatAccessory(val id: String, val displayName: String) {
    NONE("none", "无配饰"),
    RED_TIE("red_tie", "红领带"),
    ICED_COFFEE("iced_coffee", "冰美式"),
    WORK_BADGE("work_badge", "打工牌"),
    MONOCLE("monocle", "单边镜"),
    PINK_BOW("pink_bow", "蝴蝶结"),
    BELL_COLLAR("bell_collar", "金铃铛"),
    CROWN("crown", "小皇冠"),
    BEANIE("beanie", "毛线帽");

    companion object {
        /**
         * An unknown or null id falls back to NONE.
         */
        fun fromId(id: String?): CatAccessory = entries.firstOrNull { it.id == id } ?: NONE
    }
}
