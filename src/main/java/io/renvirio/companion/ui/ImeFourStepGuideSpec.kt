package io.renvirio.companion.ui

/** 说明页「四步开启」引导：各输入法专属。 */
data class ImeFourStepGuideSpec(
    /** 弹窗标题简短名称，如「搜狗」「讯飞」 */
    val shortName: String,
    /** 引导开头说明中的法名，如「搜狗拼音」 */
    val imeDisplayName: String,
    val summary: String,
    val steps: List<ImeGuideStep>,
)
