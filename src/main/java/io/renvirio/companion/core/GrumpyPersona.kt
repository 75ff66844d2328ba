/*
 * Enumerates three grumpy persona variants, each with a display title and a short description.
 */
package io.renvirio.companion.core

/**
 * 毒舌生气模式的分支人设打工人枚举。
 */
enum class GrumpyPersona(val title: String, val desc: String) {
    RESIGNED(
        "认命打工人",
        "边叹气边替你按键盘，全靠冰美式吊着一口仙气"
    ),
    SNARKY(
        "毒舌臭脸王",
        "高频翻白眼与斜眼鄙视，冷面审视你的每一次敲击"
    ),
    BURNOUT(
        "躺平摆烂怪",
        "停手片刻即趴倒流口水、头顶飘出升天小猫魂魄"
    )
}
