/*
 * Enumerates fifteen cat moods, each holding only a Chinese display label; declaration order fixes
 * each mood's ordinal.
 */
package io.renvirio.companion.core

enum class GrumpyMood(val label: String) {
    DEADPAN_IDLE("班味死鱼眼待命"),
    EYE_ROLL_SIGH("翻白眼叹气"),
    SIDE_EYE_JUDGE("斜眼鄙视"),
    SIP_AMERICANO("猛吸冰美式续命"),
    SOUL_OUT_NAP("躺平灵魂出窍"),
    SCRUFF_DRAG("被揪后颈皮挪动"),
    DELETE_RAGE_SWAT("破防亮爪拍桌"),
    OVERTIME_FRENZY("被迫加班连敲"),
    VOICE_LISTENING("竖耳歪头倾听"),
    VOICE_ANNOYED("飞机耳无奈叹气"),
    VOICE_STENO("语音听写速记"),
    PASSWORD_DISDAIN("密码框嫌弃捂眼"),
    POKE_ANNOYED("嫌弃躲闪反击"),
    DOUBLE_HANDED_KICK("双爪蹬键"),
    THINK_PAPER("托腮看稿"),
}
