/*
 * Checks whether a newer build exists for this device. fetchVersionCheckBlocking builds a query
 * URL from the anonymous CP- ID, version code and version name, performs one GET, and passes the
 * body to parseVersionResponse, which reads it with the private MiniJsonParser. A targeted entry
 * for this ID is weighed first and the general latest entry second, and an update is offered only
 * when the versionCode is strictly higher and the apkUrl is not blank. Network and parse failures
 * come back as an UpdateDecision rather than as exceptions, and optional calibration percentages
 * ride along on the release or on the UpToDate result. The object also holds the static changelog
 * list and a check for whether the package requests the INTERNET permission.
 */
package io.renvirio.companion.core

import android.content.Context
import android.content.pm.PackageManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 版本检查：按匿名 ID CP-XXXXXX 判定可用更新。
 * 1. 全量升级 (latest)：面向全员的常规版本；
 * 2. 定向 ID 热修 (targeted)：命中当前 CP-ID 且版本号高于当前版本时优先返回；
 * 3. 云端版本不高于当前版本时维持现状。
 */
object UpdateManager {

    // 版本查询 API 端点
    const val API_VERSION_ENDPOINT = "https://updates.example/api/version"

    // 网页更新门户
    const val WEB_UPDATE_PORTAL = "https://updates.example/pawkey/update"

    /** 单条迭代日志条目 */
    data class ChangelogEntry(
        val versionName: String,
        val versionCode: Int,
        val date: String,
        val subtitle: String,
        val highlights: List<String>
    )

    /**
     * 迭代历史日志：每个版本的日期、标题与更新要点。
     */
    val CHANGELOG_HISTORY: List<ChangelogEntry> = listOf(
        ChangelogEntry(
            versionName = "1.2.0",
            versionCode = 10200,
            date = "",
            subtitle = "App 内免跳浏览器直拉支付宝秒开、安利 3 位好友免单集章与 26 键全输入法精准落点",
            highlights = listOf(
                "0 权限直拉手机支付宝收银：无需引入任何联网 SDK，在首页/解锁面板点一下即可直拉手机支付宝内嵌收银台（¥4.9 单人永久买断 / ¥8.8 工位搭子双人包），付款后自动唤醒小猫秒级解锁全套装扮，同时保留微信支付与网页兑换通道。",
                "上线「🎁 安利 3 位好友入手 · 本机免费解锁全套 Pro」：内置专属邀请链接一键复制与肉垫印章进度查询，满 3 位好友入手直接领取本机永久激活码并一键跳回解锁。",
                "双输入法 9 键 ↔ 26 键精准落点加固：自动解除旧版手动 9 键残留锁定，修复微信输入法中文 26 键抬手预编辑回声与分词符跳键问题，中英文 26 键与 9 键全程稳准跟手。"
            )
        ),
        ChangelogEntry(
            versionName = "1.1.10",
            versionCode = 10110,
            date = "",
            subtitle = "根治升级残留手动 9 键死锁与微信输入法中文 26 键抬手拉偏问题",
            highlights = listOf(
                "解除历史手动 9 键锁定并实时自愈：升级自动归位全自动识别，且一旦检测到 26 键真实键帽或左侧 A 键气泡坐标即刻纠偏为 26 键全键盘，杜绝 26 键按 A 误打 9 键 ABC 位置。",
                "根治微信输入法中文 26 键抬手跳键：保留顶栏预编辑上扩时的按键气泡签名，一次性吸收 650ms 内抬手预编辑回声并屏蔽分词符宽度伪双连击，确保中文/英文 26 键全程稳稳拍在真实按键中心。"
            )
        ),
        ChangelogEntry(
            versionName = "1.1.9",
            versionCode = 10109,
            date = "",
            subtitle = "根治 9 键切回 26 键后落点仍按 9 键计算的问题与全面屏手势气泡精准对位",
            highlights = listOf(
                "9 键 ↔ 26 键零残留实时切换：修复在微信输入法等自绘键盘中先用 9 键再切 26 键（或中英切换）时布局卡死在 9 键导致按 A 误拍 ABC 位置的问题，左栏消失 0ms 即时切回 26 键全键盘。",
                "全面屏手势按键气泡与键心校准：修复小米澎湃等无底栏根节点（rootChildCnt=2）漏检 26 键放大气泡的问题，剥离气泡悬浮文字防止污染实机键帽缓存，并精调 26 键三行横纵坐标。"
            )
        ),
        ChangelogEntry(
            versionName = "1.1.8",
            versionCode = 10108,
            date = "2026-12-04",
            subtitle = "根治小米澎湃等国产系统后台休眠延迟与软键盘偶发不出猫问题",
            highlights = listOf(
                "常驻零绘制表面防冻结：保持悬浮层 Surface 在线（键盘收起时 0 绘制指令、0fps 停转零耗电），避免小米澎湃 PowerKeeper 将无障碍进程打入休眠桶（standbyBucket=40）导致数秒唤醒延迟。",
                "硬件 VSync + 系统级 WindowInsets.Type.ime() 双保险秒出：改用硬件帧回调替代易受后台节流的 Handler 定时轮询，补齐微信已聚焦输入框二次点按（SELECTION_CHANGED）与系统级 Insets 动画直推兜底，无需进客户端刷新即可每次秒出。"
            )
        ),
        ChangelogEntry(
            versionName = "1.1.7",
            versionCode = 10107,
            date = "2026-12-04",
            subtitle = "多输入法全键位像素级对位校准、Gboard/包裹型按键打通与发光小桌台平滑触键修复",
            highlights = listOf(
                "多输入法全链路跟手：修复 Gboard 因顶栏剪贴板与底栏表情键共存被误判为非打字面板的问题；支持包裹型按键子标签提取、实机键帽中心实时缓存、Compose/WebView 文本增量追踪与九宫格音节栏兜底。",
                "像素级键心落点与全形态打磨：自动校准全面屏底部系统收起栏留白与各输入法顶栏高度（消除自绘键盘落点偏低问题），修复发光小桌台正中键不可达与收爪跳帧，补齐主流第三方与手机自带输入法特征库。",
            )
        ),
        ChangelogEntry(
            versionName = "1.1.6",
            versionCode = 10106,
            date = "2026-12-03",
            subtitle = "整段发货话术智能识码、首页首屏一键粘贴秒激活与双人包双码兼容",
            highlights = listOf(
                "整段消息直接粘贴：修复复制小红书/微信/面包多整条自动发货话术（含网址、序号、App/VIP 等字母数字后缀）时签名被尾部字符污染导致核销失败的问题，现严格按 103 位 ECDSA 签名边界精准提取，并兼容双人包双码自动识别。",
                "首屏一键粘贴解锁：首页首屏、工坊顶卡与激活弹窗同步新增「📋 一键粘贴激活码」按钮，下载安装后无需翻找、无需手动删减文字，点一下即可完成永久买断激活；官网同步支持 `?code=` 专属领养链接直跳唤醒。",
            )
        ),
        ChangelogEntry(
            versionName = "1.1.5",
            versionCode = 10105,
            date = "2026-12-03",
            subtitle = "极速快敲零掉键低耗微扫描、长句溢出滚动跟手、消除语音怪异转手与悬空长臂",
            highlights = listOf(
                "极速跟手与减负 90%：稳态打字跳过底部 82% 键区节点遍历（<1ms 顶栏微扫描），支持双手快按双键合并 48ms 连拍补偿、窄字母 i/l/t 精准捕获及长句溢出滚动零 IPC 追踪，并修复九宫格多词卡死 DEF 的问题。",
                "语音双爪贴边与磁吸限位：移除语音长说话时突兀的单手反折掏耳动作（改为双爪安稳搭边 + 飞机耳声波倾听，兼容微信输入法「松手编辑」语音页），并将挂件纵向偏移收拢磁吸至顶沿合理区间，彻底消除悬空超长竹竿手。",
            )
        ),
        ChangelogEntry(
            versionName = "1.1.4",
            versionCode = 10104,
            date = "2026-12-03",
            subtitle = "修复微信输入法 9 键与 26 键打字时猫爪不跟手按压的问题",
            highlights = listOf(
                "根治微信输入法内嵌拼音浮条（如 `ni’hao`）位于键盘触控区顶边上方及 95ms 节流补扫丢弃增量导致不伸爪的问题。",
                "修复内嵌拼音选词上屏后被误判为「流式语音持续上屏」并锁死后续单字母跟手拍键的问题，双通道对称去重确保一按一拍、连按不漏。",
            )
        ),
        ChangelogEntry(
            versionName = "1.1.3",
            versionCode = 10103,
            date = "2026-12-03",
            subtitle = "修复应用内弹出软键盘时顶边上方的空白截断带问题",
            highlights = listOf(
                "修复校准页/弹窗弹起输入法时，底部导航栏内边距与输入法高度重复叠加导致输入框下方出现一条空白带的问题，现内容区与软键盘顶沿严丝合缝贴合。",
            )
        ),
        ChangelogEntry(
            versionName = "1.1.2",
            versionCode = 10102,
            date = "2026-12-03",
            subtitle = "根治软键盘升降中途停顿问题 & 彻底移除震动反馈（全包 0 权限）",
            highlights = listOf(
                "升降零停顿：软键盘收起首帧 0ms 原地瞬隐（不再跟着半截键盘下滑卡顿），软键盘弹出等待顶沿停稳后原地柔和淡入（不再从下方滑一半停住再跳）。",
                "彻底移除震动：移除拍键/拖拽震动代码与设置项，并删除 AndroidManifest 中的 VIBRATE 权限，实现真正全包 0 系统权限声明。",
            )
        ),
        ChangelogEntry(
            versionName = "1.1.1",
            versionCode = 10101,
            date = "2026-12-03",
            subtitle = "密码框全链路隐私加固、候选选词与捂眼状态修复及低功耗帧率优化",
            highlights = listOf(
                "隐私与权限精简：封堵密码框直接键帽点击与预编辑通道的字符读取，移除冗余「显示在其他应用上层」权限声明。",
                "状态机与防挡键修复：修复点选候选词偶发误触发语音姿态、手动演示「密码捂眼」不自动复位、键盘收起后密码态滞留及水印模式把柄挡键问题。",
                "激活与粘贴容错升级：修复「获取兑换码」设备码参数被锚点吞掉的问题，支持微信/全角/带前缀兑换码一键清洗粘贴与旋转屏幕防重复核销报错。",
                "高刷屏与续航优化：打盹与捂眼态自动降频至 22fps、App 退后台自动暂停预览绘制，按真实帧间隔统一 60Hz/120Hz 动画速度。",
            )
        ),
        ChangelogEntry(
            versionName = "1.1.0",
            versionCode = 10100,
            date = "2026-12-03",
            subtitle = "四栏消费级 UI 重构、语音双阶段姿态与陪伴养成大版本升级",
            highlights = listOf(
                "全新四栏界面：重构为浅色卡片四栏架构，支持应用内查看历代版本更新日志与一键检查更新。",
                "双模触键手感：默认升级为「肩宽腕窄立体猫前臂 + 粉肉垫山竹掌」单爪精准按压；工坊新增「仅按键爪印」清爽模式一键切换。",
                "语音输入专属姿态：兼容收音面板与流式语音上屏——前 3.5s 歪头竖右耳声波倾听，超 3.5s 翻白眼抬爪嫌弃掏耳朵，全程零乱敲。",
                "陪伴天数免费养成：上线 30 天活跃免费解锁体系（满 3/7/14/15/21/30 天依次免费解锁冰美式、大橘、工牌、潜伏猫、毒舌、暹罗与发光小桌台），同时支持一键永久买断。",
                "离线安全与公钥验签：开启无障碍前新增「0 联网权限纯单机运行」定心丸弹窗；买断激活升级为 ECDSA P-256 非对称公钥离线验签。",
            )
        ),
        ChangelogEntry(
            versionName = "1.0.1",
            versionCode = 10001,
            date = "2026-12-03",
            subtitle = "26 键 / 9 键精准对位与非字符按键静默修复",
            highlights = listOf(
                "单爪互斥与过渡裁剪：修复软键盘弹出/收起瞬间小猫前臂拉丝残留与偶发双爪同伸问题，引入严格单爪互斥锁。",
                "输入白名单过滤：修复按退格删除键、回车发送键及切换输入法设置面板时误触发拍键的问题，仅对字母、数字、标点与空格响应。",
                "双键盘布局校准：补齐中文拼音 9 键（ABC ~ WXYZ）与全键盘 26 键真实键帽中心坐标映射。",
            )
        ),
        ChangelogEntry(
            versionName = "1.0.0",
            versionCode = 100,
            date = "2026-12-03",
            subtitle = "首发基础版上线",
            highlights = listOf(
                "跨输入法伴随引擎：无需更换原输入法，支持在微信输入法、讯飞、豆包、搜狗、百度与手机自带键盘顶沿自动伴随唤醒。",
                "4 款打工猫外观：首发早八黑猫、营业大橘、挖煤暹罗、冷漠甲方白猫及拎后颈皮自由拖拽挪位。",
                "零联网与密码保护：APK 零 INTERNET 网络权限声明，识别到密码输入框自动捂眼回避。",
            )
        )
    )

    /**
     * 根据设备短码生成当前匿名 ID
     */
    fun getAnonymousUserId(context: Context): String {
        // The ID is derived from the device short code on every call rather than stored, so it
        // changes only if that short code changes.
        val shortCode6 = RedemptionManager.getDeviceShortCode(context)
        return formatUserIdFromShortCode(shortCode6)
    }

    /**
     * UID 格式化为 CP-XXXXXX 纯大写
     */
    fun formatUserIdFromShortCode(shortCode6: String): String {
        // Trimming and uppercasing first makes the prefix check case-insensitive. " ab12cd "
        // becomes "CP-AB12CD", and "cp-ab12cd" is already prefixed once uppercased, so the prefix
        // is not doubled.
        val clean = shortCode6.trim().uppercase()
        // An empty short code still yields "CP-", so callers get a prefixed value in every case.
        return if (clean.startsWith("CP-")) clean else "CP-$clean"
    }

    /**
     * 检测本 APK 清单中是否声明了 android.permission.INTERNET 联网权限。
     */
    fun hasInternetPermissionDeclared(context: Context): Boolean {
        // The lookup is wrapped so that a failure, such as the package not being found, becomes
        // null and the method answers false instead of throwing.
        val info = runCatching {
            // This uses the Int-flag overload, which is deprecated on newer API levels; hence the
            // suppression.
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            )
        }.getOrNull()
        // requestedPermissions is null when the manifest requests no permissions, so it falls back
        // to an empty array and the result is false.
        val requested = info?.requestedPermissions ?: emptyArray()
        // Only the exact permission name is matched.
        return requested.contains("android.permission.INTERNET")
    }

    /**
     * 构造浏览器打开的网页更新 URL。
     * - uid: 匿名用户 ID
     * - v:   当前版本号 versionCode
     * - vn:  当前版本名称 versionName
     */
    fun buildBrowserUpdateUrl(userId: String, versionCode: Int, versionName: String): String {
        // This uses the same normalization as the API URL, so both links carry an identical uid
        // whatever casing the caller used.
        val uid = userId.trim().uppercase()
        // URLEncoder uses form encoding: letters, digits and '-' pass through, so "CP-AB12CD"
        // stays as it is, while a space would become '+'.
        val encodedUid = URLEncoder.encode(uid, "UTF-8")
        val encodedName = URLEncoder.encode(versionName.trim(), "UTF-8")
        // versionCode is an Int and is inserted unencoded. For example, ("cp-ab12cd", 10200,
        // "1.2.0") gives the portal followed by ?uid=CP-AB12CD&v=10200&vn=1.2.0.
        return "$WEB_UPDATE_PORTAL?uid=$encodedUid&v=$versionCode&vn=$encodedName"
    }

    /**
     * 构造版本查询 API URL
     */
    fun buildApiVersionUrl(userId: String, versionCode: Int, versionName: String): String {
        // parseVersionResponse normalizes the same ID again on its own side, so the raw caller
        // value suits both.
        val uid = userId.trim().uppercase()
        val encodedUid = URLEncoder.encode(uid, "UTF-8")
        val encodedName = URLEncoder.encode(versionName.trim(), "UTF-8")
        // The system property renvirio.update.endpoint points the check at another server, such as
        // the local stand-in in stubs/update-server.
        val endpoint = System.getProperty("renvirio.update.endpoint") ?: API_VERSION_ENDPOINT
        // The property is read on every call, so setting or clearing it takes effect on the next
        // check. When it is unset, the constant endpoint is used. The query parameters match the
        // browser URL: uid, v and vn.
        return "$endpoint?uid=$encodedUid&v=$versionCode&vn=$encodedName"
    }

    /**
     * 解析版本查询接口返回的 JSON。
     * 支持：
     * - latest (最新稳定全量)
     * - targeted (针对指定的 CP-... 补丁热修)
     */
    fun parseVersionResponse(rawJson: String, currentUserId: String, currentVersionCode: Int, currentVersionName: String = "1.0.0"): UpdateDecision {
        // An empty or whitespace-only body is rejected before any parser is created.
        if (rawJson.isBlank()) return UpdateDecision.Error("版本响应为空")
        // Everything below runs inside runCatching, so any exception thrown by the parser or a
        // cast becomes an Error carrying the exception message.
        return runCatching {
            // A new parser is created per call because its cursor is never reset. A top-level
            // array, string or number fails this cast and returns the format error through the
            // labelled return.
            val root = MiniJsonParser(rawJson).parseValue() as? Map<String, Any?>
                ?: return@runCatching UpdateDecision.Error("版本数据格式无效")

            // Server entries may use either form of the ID, so both are kept. For example,
            // "cp-ab12cd" gives normUid "CP-AB12CD" and bareUid "AB12CD".
            val normUid = currentUserId.trim().uppercase()
            val bareUid = normUid.removePrefix("CP-")

            // 1. 抽取远程标定参数 (calibration)
            val calibration = root["calibration"] as? Map<String, Any?>
            // The parser yields Long or Double, so Number.toInt truncates: 12.7 becomes 12. A
            // missing or non-numeric value stays null.
            val remoteTop = (calibration?.get("topToolbarRatioPercent") as? Number)?.toInt()
            // The same rule applies here. Both values are attached to every decision except Error.
            val remoteBottom = (calibration?.get("bottomInsetRatioPercent") as? Number)?.toInt()

            // -------------------------------------------------------------------------
            // 2. 定向 ID 热修检测（优先）：命中当前 CP-ID 且版本号高于当前版本时返回定向更新
            // -------------------------------------------------------------------------
            val targetedRaw = root["targeted"]
            // This holds the single targeted release chosen below, or null when no entry applies
            // to this ID.
            var hitTargeted: Map<String, Any?>? = null
            if (targetedRaw != null) {
                // Two shapes are accepted, a map and a list. Any other type is ignored, and the
                // check falls through to latest.
                when (targetedRaw) {
                    is Map<*, *> -> {
                        @Suppress("UNCHECKED_CAST")
                        val targetedMap = targetedRaw as Map<String, Any?>
                        // A map keyed by ID is tried with the prefixed key first, then the bare
                        // key. An entry found this way is used without checking its own uid
                        // constraints.
                        val directHit = targetedMap[normUid] as? Map<String, Any?>
                            ?: targetedMap[bareUid] as? Map<String, Any?>
                        // If no key matches, the map itself is treated as one release when it has
                        // versionCode and apkUrl and its uid, uids or targetUids allow this
                        // device.
                        hitTargeted = directHit
                            ?: if (targetedMap.containsKey("versionCode") &&
                                targetedMap.containsKey("apkUrl") &&
                                matchesUidConstraint(targetedMap, normUid, bareUid)) {
                                targetedMap
                            } else null
                    }
                    is List<*> -> {
                        // List entries are scanned in order, and the first one with a versionCode
                        // and a matching constraint is taken. Later entries are not weighed, even
                        // if they carry a higher version.
                        for (item in targetedRaw) {
                            // Non-object elements are skipped instead of failing the whole
                            // response.
                            val patchMap = item as? Map<String, Any?> ?: continue
                            if (!patchMap.containsKey("versionCode")) continue
                            if (!matchesUidConstraint(patchMap, normUid, bareUid)) continue
                            hitTargeted = patchMap
                            break
                        }
                    }
                    else -> {}
                }
            }

            // A targeted release wins only if it is strictly newer and downloadable. With current
            // 10200, a targeted 10201 with a non-blank apkUrl returns TargetedUpdateAvailable,
            // while 10200 or a blank apkUrl falls through to latest.
            if (hitTargeted != null) {
                // A missing or non-numeric versionCode counts as 0, which is never newer than a
                // positive current version.
                val targetedVer = (hitTargeted["versionCode"] as? Number)?.toInt() ?: 0
                if (targetedVer > currentVersionCode) {
                    val targetedRelease = mapToRelease(hitTargeted, isTargeted = true, remoteTop, remoteBottom)
                    if (targetedRelease.apkUrl.isNotBlank()) {
                        return@runCatching UpdateDecision.TargetedUpdateAvailable(targetedRelease)
                    }
                }
            }

            // -------------------------------------------------------------------------
            // 3. 最新全量版本检测
            // -------------------------------------------------------------------------
            val latestMap = root["latest"] as? Map<String, Any?>
                ?: if (root.containsKey("versionCode")) root else null

            // latest may be a nested object, or the root itself when the root carries versionCode
            // directly, so a flat {"versionCode":10201,"apkUrl":"..."} body also works.
            if (latestMap != null) {
                val latestRelease = mapToRelease(latestMap, isTargeted = false, remoteTop, remoteBottom)
                // Equal or lower versions, and releases without an apkUrl, fall through to
                // UpToDate.
                if (latestRelease.versionCode > currentVersionCode && latestRelease.apkUrl.isNotBlank()) {
                    return@runCatching UpdateDecision.FullUpdateAvailable(latestRelease)
                }
            }

            // -------------------------------------------------------------------------
            // 4. 云端版本不高于当前版本时维持现状
            // -------------------------------------------------------------------------
            UpdateDecision.UpToDate(currentVersionName, remoteTop, remoteBottom)
        }.getOrElse { e ->
            UpdateDecision.Error("解析版本响应失败：${e.message ?: "syntax error"}")
        }
    }

    /**
     * 检查发布条目的 uid / uids / targetUids 约束是否命中当前 ID
     */
    private fun matchesUidConstraint(map: Map<String, Any?>, normUid: String, bareUid: String): Boolean {
        // A non-string uid reads as empty and does not count as a constraint.
        val singleUid = (map["uid"] as? String)?.trim()?.uppercase().orEmpty()
        // A single uid decides alone and overrides any list. "*" opens the entry to every device,
        // and the comparison accepts either form of the ID.
        if (singleUid.isNotEmpty()) return singleUid == normUid || singleUid == bareUid || singleUid == "*"

        // uids is used when it is present as a list; targetUids is consulted only when uids is
        // absent or is not a list.
        val uidList = (map["uids"] as? List<*>) ?: (map["targetUids"] as? List<*>)
        if (uidList != null) {
            // An explicit empty list matches no device, unlike a missing constraint, which matches
            // every device.
            if (uidList.isEmpty()) return false
            // Any one match is enough. ["ab12cd"] matches "CP-AB12CD" through bareUid after
            // uppercasing, while non-string items normalize to empty and match nothing.
            return uidList.any { u ->
                val matchUid = (u as? String)?.trim()?.uppercase().orEmpty()
                matchUid == normUid || matchUid == bareUid || matchUid == "*"
            }
        }
        // 无限定 ID 约束，默认对该设备开放
        return true
    }

    /**
     * Turns a raw JSON object into a ReleasePayload with defaults for absent or mistyped fields:
     * versionCode becomes 0 and strings become empty. Callers therefore test values rather than
     * nulls.
     */
    private fun mapToRelease(map: Map<String, Any?>, isTargeted: Boolean, remoteTop: Int?, remoteBottom: Int?): ReleasePayload {
        val code = (map["versionCode"] as? Number)?.toInt() ?: 0
        val name = (map["versionName"] as? String).orEmpty()
        val url = (map["apkUrl"] as? String).orEmpty()
        // A blank changelog is replaced by a default whose text depends on whether the release
        // came through the targeted path.
        val changelog = (map["changelog"] as? String).orEmpty()
        val defaultChangelog = if (isTargeted) "针对您专属 ID 推送的定向修复版本" else "体验优化与问题修复"
        // forceUpdate counts only a JSON boolean true; a string "true" or a missing value gives
        // false. The calibration values are copied onto every release.
        return ReleasePayload(
            versionCode = code,
            versionName = name,
            apkUrl = url,
            changelog = changelog.ifBlank { defaultChangelog },
            forceUpdate = (map["forceUpdate"] as? Boolean) ?: false,
            isTargetedHotfix = isTargeted,
            remoteTopToolbarRatio = remoteTop,
            remoteBottomInsetRatio = remoteBottom
        )
    }

    /**
     * 同步阻塞执行版本查询
     */
    fun fetchVersionCheckBlocking(userId: String, versionCode: Int, versionName: String): UpdateDecision {
        // This blocks the calling thread on network I/O, so it belongs off Android's main thread.
        // There, the platform rejects network calls by default, and the rejection would surface
        // here as an Error.
        val fullUrl = buildApiVersionUrl(userId, versionCode, versionName)
        return runCatching {
            // A non-HTTP endpoint, for instance one set through the override property, fails this
            // cast and is reported as an Error by the surrounding runCatching.
            val conn = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Connect and read are each capped at 6 s, so an unresponsive server ends as an
                // Error rather than hanging.
                connectTimeout = 6000
                readTimeout = 6000
                setRequestProperty("Accept", "application/json")
            }
            try {
                // Reading responseCode sends the request. Any status outside 200–299 returns an
                // Error naming the code, and the body is not read.
                when (val code = conn.responseCode) {
                    in 200..299 -> {
                        // The body is decoded as UTF-8 whatever charset the server declares, and
                        // use closes the reader even if reading fails.
                        val text = BufferedReader(
                            InputStreamReader(conn.inputStream, Charsets.UTF_8)
                        ).use { it.readText() }
                        // The raw userId is passed on as given, because parseVersionResponse
                        // normalizes it itself.
                        parseVersionResponse(text, userId, versionCode, versionName)
                    }
                    else -> UpdateDecision.Error("服务器状态码 $code")
                }
            } finally {
                // This sits in finally so the connection is released on success, on an error
                // status and when reading or parsing throws.
                conn.disconnect()
            }
        }.getOrElse { e -> UpdateDecision.Error("联网检查未完成：${e.message ?: "network unavailable"}") }
    }

    // 版本发布信息
    data class ReleasePayload(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val changelog: String,
        val forceUpdate: Boolean = false,
        val isTargetedHotfix: Boolean = false,
        val remoteTopToolbarRatio: Int? = null,
        val remoteBottomInsetRatio: Int? = null
    )

    /**
     * There are four outcomes. Only UpToDate and the release inside the two update cases carry
     * calibration, and Error carries only a readable message.
     */
    sealed class UpdateDecision {
        /**
         * currentVersionName echoes the value the caller passed, not anything from the server.
         */
        data class UpToDate(val currentVersionName: String, val remoteTopToolbarRatio: Int? = null, val remoteBottomInsetRatio: Int? = null) : UpdateDecision()
        data class FullUpdateAvailable(val release: ReleasePayload) : UpdateDecision()
        /**
         * This is kept separate from FullUpdateAvailable so callers can tell a per-ID release from
         * the general one; both wrap the same payload type.
         */
        data class TargetedUpdateAvailable(val release: ReleasePayload) : UpdateDecision()
        data class Error(val message: String) : UpdateDecision()
    }

    // ------------------------------------------------------------------
    // 迷你 JSON 解析器
    // ------------------------------------------------------------------
    private class MiniJsonParser(private val src: String) {
        /**
         * This cursor into src is shared by every method. Each method leaves it just past the text
         * it consumed, which lets parseObject and parseArray continue after a nested value.
         */
        private var pos = 0

        /**
         * Dispatches on the first non-whitespace character. Objects and arrays recurse back here
         * for nested values.
         */
        fun parseValue(): Any? {
            skipWs()
            if (pos >= src.length) throw IllegalArgumentException("Unexpected end of JSON")
            return when (val c = src[pos]) {
                '{' -> parseObject()
                '[' -> parseArray()
                '"' -> parseString()
                't', 'f' -> parseBoolean()
                'n' -> parseNull()
                else -> {
                    // JSON numbers start with '-' or a digit, so anything else, such as a bare
                    // word, is rejected here.
                    if (c != '-' && c !in '0'..'9') throw IllegalArgumentException("Unexpected char '$c' at $pos")
                    parseNumber()
                }
            }
        }

        /**
         * Expects pos on '{'. A later duplicate of a key overwrites the earlier value.
         */
        private fun parseObject(): Map<String, Any?> {
            pos++ // '{'
            val m = mutableMapOf<String, Any?>()
            skipWs()
            // Handles "{}" and "{ }" without entering the loop.
            if (pos < src.length && src[pos] == '}') { pos++; return m }
            // The loop leaves only by returning on '}' or by throwing; running out of input falls
            // through to the unterminated error.
            while (pos < src.length) {
                // Keys must be quoted strings, and parseString throws on anything else.
                skipWs(); val k = parseString(); skipWs()
                if (pos >= src.length || src[pos] != ':') throw IllegalArgumentException("Expected ':' at $pos")
                pos++; val v = parseValue(); m[k] = v; skipWs()
                if (pos < src.length && src[pos] == ',') { pos++; continue }
                if (pos < src.length && src[pos] == '}') { pos++; return m }
                throw IllegalArgumentException("Expected ',' or '}' at $pos")
            }
            throw IllegalArgumentException("Unterminated JSON object")
        }

        /**
         * Expects pos on '['. Elements keep their order and may be of mixed types.
         */
        private fun parseArray(): List<Any?> {
            pos++ // '['
            val list = mutableListOf<Any?>()
            skipWs()
            if (pos < src.length && src[pos] == ']') { pos++; return list }
            while (pos < src.length) {
                list.add(parseValue()); skipWs()
                if (pos < src.length && src[pos] == ',') { pos++; continue }
                if (pos < src.length && src[pos] == ']') { pos++; return list }
                throw IllegalArgumentException("Expected ',' or ']' at $pos")
            }
            throw IllegalArgumentException("Unterminated JSON array")
        }

        /**
         * Returns the unescaped text and leaves pos just after the closing quote.
         */
        private fun parseString(): String {
            if (src[pos] != '"') throw IllegalArgumentException("Expected '\"' at $pos")
            pos++
            val sb = StringBuilder()
            while (pos < src.length) {
                val c = src[pos++]
                if (c == '"') return sb.toString()
                if (c == '\\' && pos < src.length) {
                    when (val e = src[pos++]) {
                        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                        'u' -> {
                            val hex = src.substring(pos, minOf(pos + 4, src.length))
                            sb.append(hex.toInt(16).toChar()); pos += 4
                        }
                        else -> sb.append(e) // \" \\ \/
                    }
                } else sb.append(c)
            }
            // Reached when the input ends before a closing quote.
            throw IllegalArgumentException("Unterminated string")
        }

        /**
         * Scans a run of digits and number symbols, then picks the result type from what it saw.
         */
        private fun parseNumber(): Number {
            val s = pos; if (src[pos] == '-') pos++
            var isFloat = false
            while (pos < src.length && (src[pos].isDigit() || ".eE+-".contains(src[pos]))) {
                if (".eE".contains(src[pos])) isFloat = true
                pos++
            }
            val text = src.substring(s, pos)
            // "10200" becomes Long 10200, while "12.5" or "1e3" becomes Double 12.5 or 1000.0.
            // Callers convert with Number.toInt.
            return if (isFloat) text.toDouble() else text.toLong()
        }

        private fun parseBoolean(): Boolean {
            // The whole literal must match at pos, so "tru" or "fals" reaches the error.
            if (src.startsWith("true", pos)) { pos += 4; return true }
            if (src.startsWith("false", pos)) { pos += 5; return false }
            throw IllegalArgumentException("Invalid boolean at $pos")
        }

        private fun parseNull(): Any? {
            // A JSON null becomes a Kotlin null, which the callers' safe casts treat as an absent
            // field.
            if (src.startsWith("null", pos)) { pos += 4; return null }
            throw IllegalArgumentException("Invalid null at $pos")
        }

        private fun skipWs() {
            // Char.isWhitespace also accepts Unicode spaces beyond JSON's four whitespace
            // characters.
            while (pos < src.length && src[pos].isWhitespace()) pos++
        }
    }

}
