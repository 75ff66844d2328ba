/*
 * Lists the prop choices for the cat, each with a display title.
 */
package io.renvirio.companion.core

enum class CatPropStyle(val title: String) {
    AUTO("随猫自动搭配"),
    RED_TIE("松垮红领带"),
    ICED_COFFEE("续命冰美式"),
    WORK_BADGE("已老实工牌"),
    MINIMAL("极简无道具"),
}
