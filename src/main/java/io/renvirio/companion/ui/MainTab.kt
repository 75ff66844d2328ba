/*
 * Lists the four main tabs, each with a shown label and a tag string.
 */
package io.renvirio.companion.ui

enum class MainTab(val label: String, val tag: String) {
    HOME("首页", "nav_tab_home"),
    WORKSHOP("工坊", "nav_tab_workshop"),
    CALIBRATE("校准", "nav_tab_calibrate"),
    GUIDE("向导", "nav_tab_guide"),
}
