/*
 * Holds per-vendor setup guidance text and picks the entry for the running device. detectCurrent
 * lowercases the manufacturer and brand joined by a space, then returns the first group whose
 * keywords occur in that string. The checks run in the order written, and a device that matches no
 * keyword gets AOSP.
 */
package io.renvirio.companion.ui

import android.os.Build

/**
 * step1Path is the sequence of screens for allowing restricted settings, and step1Detail explains
 * that step. step3Detail covers keeping the app running in the background.
 */
enum class OemVendor(
    val label: String,
    val step1Path: List<String>,
    val step1Detail: String,
    val step3Detail: String,
) {
    XIAOMI(
        label = "小米澎湃",
        step1Path = listOf("应用信息", "滑到底部或右上角 ⋮", "允许受限制的设置", "勾选确认"),
        step1Detail = "在小米澎湃 HyperOS / MIUI「应用信息」页向下滑到底部（或点右上角 ⋮），开启「允许受限制的设置」，弹出安全提示时勾选知晓并确认。",
        step3Detail = "建议在「应用信息 → 省电策略」选择「无限制」，开启「自启动」，并在最近任务界面下拉本应用卡片点击「加锁」。",
    ),
    HUAWEI(
        label = "华为鸿蒙",
        step1Path = listOf("应用和服务", "应用管理 → 怨种小猫", "右上角 ⋮", "允许受限制的设置"),
        step1Detail = "进入本应用详情页，点击右上角菜单「⋮」（若显示）选择「允许受限制的设置」，随后即可在辅助功能中正常开启开关。",
        step3Detail = "进入「应用启动管理」，关闭自动管理，手动开启「允许自启动」与「允许后台活动」，并在多任务界面下拉加锁。",
    ),
    OPPO(
        label = "OPPO / 一加",
        step1Path = listOf("应用详情", "右上角 ⋮", "允许受限制的设置", "验证锁屏密码"),
        step1Detail = "点击右上角「⋮ → 允许受限制的设置」。若从浏览器安装未看到该项，可在系统自带「文件管理」点击 APK 覆盖安装一次即可出现。",
        step3Detail = "在「耗电管理」中开启「允许完全后台行为」与「允许应用自启动」，并在多任务卡片点右上角菜单加锁。",
    ),
    VIVO(
        label = "vivo / iQOO",
        step1Path = listOf("应用信息", "右上角 ⋮", "允许受限制的设置", "确认开启"),
        step1Detail = "点击应用详情页右上角「⋮」，点按「允许受限制的设置」并通过锁屏验证后，无障碍列表中的灰色开关即恢复可点。",
        step3Detail = "在「权限 → 自启动」打开开关，并将「后台耗电管理」设为「允许后台高耗电」，多任务界面下拉卡片加锁。",
    ),
    AOSP(
        label = "原生 / 三星",
        step1Path = listOf("应用信息", "右上角 ⋮ 更多", "允许受限制的设置", "身份验证"),
        step1Detail = "Android 13~17 标准流程：打开本应用信息页，点按右上角「⋮」更多图标，点击「允许受限制的设置」即可解除灰色锁定。",
        step3Detail = "在「应用电池使用情况」中设为「无限制（Unrestricted）」，确保键盘伴侣随时秒级响应软键盘弹出。",
    );

    companion object {
        fun detectCurrent(): OemVendor {
            val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
            // Matching is by substring, so a keyword anywhere in either field counts, and the
            // first true branch wins.
            return when {
                "xiaomi" in m || "redmi" in m || "poco" in m -> XIAOMI
                "huawei" in m || "honor" in m -> HUAWEI
                "oppo" in m || "oneplus" in m || "realme" in m -> OPPO
                "vivo" in m || "iqoo" in m -> VIVO
                else -> AOSP
            }
        }
    }
}
