/*
 * Lists the three ways the cat can be staged over the keyboard, each with a display title and a
 * description.
 */
package io.renvirio.companion.core

enum class CatStageMode(
    val title: String,
    val desc: String,
) {
    ROOF_PERCH(
        title = "键盘顶沿趴趴猫",
        desc = "趴在输入法上沿安全位，单只圆润猫爪真实伸向目标按键拍下再回弹",
    ),
    BONGO_DESK(
        title = "PC 经典发光小桌台",
        desc = "斜视迷你办公桌板与发光机械键帽，单爪在桌台上分区跟拍",
    ),
    WATERMARK_BACKDROP(
        title = "键底半透潜伏猫",
        desc = "半透明丧猫潜伏在键盘底层（全穿透零阻挡），按键精准伸爪浮现肉垫印",
    ),
}
