/*
 * Shows a full-screen dialog for editing a working copy of a CustomCatProfile through chip rows
 * and color swatches. Each pick replaces that copy with one that changes a single field. On every
 * recomposition the current profile is pushed into a GrumpyCatStageView hosted through
 * AndroidView, so the preview follows each edit. Mood chips instead call setMood on the stage
 * directly and never touch the profile. Only the save button hands the edited profile to the
 * caller; DiyStudioCard frames each section, and DiyChipRow and DiyColorPaletteRow draw the
 * options and tag them with contentDescription strings.
 */
package io.renvirio.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import io.renvirio.companion.core.CustomCatProfile
import io.renvirio.companion.core.GrumpyMood
import io.renvirio.companion.render.GrumpyCatStageView

/**
 * Label-to-mood pairs for the preview card, in chip order. The card flips each pair to (mood,
 * label) because DiyChipRow expects the value first and the display text second.
 */
private val StudioMoodPreviews: List<Pair<String, GrumpyMood>> = listOf(
    "🙄 白眼" to GrumpyMood.EYE_ROLL_SIGH,
    "😒 斜睨" to GrumpyMood.SIDE_EYE_JUDGE,
    "☕ 喝美式" to GrumpyMood.SIP_AMERICANO,
    "💢 亮爪" to GrumpyMood.DELETE_RAGE_SWAT,
    "😴 躺平" to GrumpyMood.SOUL_OUT_NAP,
    "🎧 听语音" to GrumpyMood.VOICE_LISTENING,
)

/**
 * DIY 定制猫工作台 Dialog：编辑外观并在舞台上预览，保存时回传 [CustomCatProfile]。
 *
 * 各选项通过 [DiyChipRow] / [DiyColorPaletteRow] 的 `contentDescription` 暴露给读屏与测试。
 */
@Composable
fun DiyCatStudioDialog(
    initialProfile: CustomCatProfile,
    onDismiss: () -> Unit,
    onSave: (CustomCatProfile) -> Unit,
) {
    // The working copy is seeded only once from initialProfile. Because remember has no key, a
    // different initialProfile passed while the dialog stays composed is ignored until the dialog
    // leaves composition and is shown again.
    var profile by remember { mutableStateOf(initialProfile) }
    // 预览舞台 View 的引用，用于切换心情。
    var stageRef by remember { mutableStateOf<GrumpyCatStageView?>(null) }

    // usePlatformDefaultWidth = false lets the Surface fill the whole screen.
    // decorFitsSystemWindows = false lets content draw under the system bars, which is why the
    // header row adds statusBarsPadding itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // 对话框窗口背景是浅色：让状态栏与导航栏使用深色图标。
        val view = LocalView.current
        // Keyed on view, so the lambda is built once per host view. The Window is reached only
        // when the view's parent is a DialogWindowProvider; otherwise the lambda does nothing and
        // the bar icons keep their default appearance.
        val applyLightBars = remember(view) {
            {
                val parent = view.parent
                val window = (parent as? DialogWindowProvider)?.window
                if (window != null) {
                    val controller = WindowCompat.getInsetsController(window, view)
                    controller.isAppearanceLightStatusBars = true
                    controller.isAppearanceLightNavigationBars = true
                }
            }
        }
        // SideEffect runs after every successful composition, so the light-bar flags are reapplied
        // each time rather than set once.
        SideEffect(applyLightBars)
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFFF3F4F8),
        ) {
            // 心情预览只作用于舞台，不写入 profile。
            var previewMood by remember { mutableStateOf<GrumpyMood?>(null) }
            // Stacks the header row, the 260 dp preview stage and the weighted options area top to
            // bottom, with 10 dp between them.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // 顶栏：对话框不让出系统栏 inset，用 statusBarsPadding 避开状态栏。
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFE1EAE1))
                        .statusBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The title is display text only and carries no contentDescription tag, unlike
                    // the buttons beside it.
                    Text("DIY 描猫帽", color = Color(0xFF2F3E36), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Cancel only calls onDismiss. The edited profile is not passed back and
                        // is discarded with the dialog's composition.
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier
                                .semantics { contentDescription = "diy_cancel" }
                                .clickable { onDismiss() },
                        ) {
                            Text("取消", color = Color(0xFF4A5748), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                        }
                        // Save passes the profile as it stands at tap time. Nothing here closes
                        // the dialog, so hiding it after onSave is up to the caller.
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = Color(0xFF6887A4),
                            modifier = Modifier
                                .semantics { contentDescription = "diy_save" }
                                .clickable { onSave(profile) },
                        ) {
                            Text("保存", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                        }
                    }
                }

                // The factory runs once per view instance. The update block runs after creation
                // and again whenever the profile state it reads changes, so any single field edit
                // re-applies the whole profile to the stage.
                AndroidView(
                    factory = { context ->
                        GrumpyCatStageView(context).apply {
                            // Writing the view into state here is what lets the mood card, which
                            // lives outside this AndroidView, reach the stage later.
                            stageRef = this
                            // 摸头：点击与长按都触发 petHead。
                            setOnLongClickListener { petHead(); true }
                            // Tap and long press both call petHead. The long-press listener
                            // returns true to consume the event, so a long press does not also
                            // fire the click listener.
                            setOnClickListener { petHead() }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(260.dp)
                        .testTag("diy_preview_stage"),
                    update = { stage -> stage.applyProfile(profile) },
                )

                // weight(1f) gives the options list whatever height is left after the header and
                // the fixed 260 dp stage. The LazyColumn then scrolls inside that space instead of
                // pushing the stage off screen.
                Column(Modifier.weight(1f)) {
                    LazyColumn(
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 4.dp),
                    ) {
                        item {
                            DiyStudioCard("🎭 外观") {
                                // In these string rows the first element of each pair is the value
                                // written into the profile field. The second element is what the
                                // chip shows and what follows "diy_chip_" in its tag. For example,
                                // tapping the first chip stores "緑白" in furVariant.
                                DiyChipRow(
                                    list = listOf("緑白" to "TABBY_GREENWHITE", "銀三" to "TABBY_SILVER", "楢二" to "TABBY_OAKBROWN"),
                                    selected = profile.furVariant,
                                    onSelect = { v -> profile = profile.copy(furVariant = v) },
                                )
                                Spacer(Modifier.height(10.dp))
                                // Same pattern as the row above, writing the chosen first element
                                // into eyeVariant.
                                DiyChipRow(
                                    list = listOf("緑白" to "EYE_GREENWHITE", "白" to "EYE_BLUE", "緑" to "EYE_GREEN", "茶" to "EYE_BROWN", "黄" to "EYE_GOLDEN"),
                                    selected = profile.eyeVariant,
                                    onSelect = { v -> profile = profile.copy(eyeVariant = v) },
                                )
                                Spacer(Modifier.height(10.dp))
                                // Swatch values are ARGB Ints. toInt() turns each 0xFF… Long
                                // literal into a signed Int, which is negative whenever the top
                                // bit is set. These Ints are compared with obiColor by plain
                                // equality.
                                DiyColorPaletteRow(
                                    title = "棚成色",
                                    colors = listOf(
                                        "自然橙" to 0xFFE9A86A.toInt(),
                                        "証磨" to 0xFF8FB8D9.toInt(),
                                        "草毛色" to 0xFFC9A9DB.toInt(),
                                        "焦粉" to 0xFFA0C5B4.toInt(),
                                        "橙灯" to 0xFFF6AEA8.toInt(),
                                    ),
                                    selected = profile.obiColor,
                                    onSelect = { c -> profile = profile.copy(obiColor = c) },
                                )
                            }
                        }

                        // Two palettes set navBg and badgeBg independently. Each tap copies the
                        // profile with one of them changed.
                        item {
                            DiyStudioCard("🎨 导航栏") {
                                DiyColorPaletteRow(
                                    title = "胶囊底色",
                                    colors = listOf(
                                        "奶油白" to 0xFFFDF7E9.toInt(),
                                        "栗子" to 0xFFD8B98A.toInt(),
                                        "薄荷" to 0xFF8FD1BB.toInt(),
                                        "薄樱" to 0xFFE8A7B8.toInt(),
                                    ),
                                    selected = profile.navBg,
                                    onSelect = { c -> profile = profile.copy(navBg = c) },
                                )
                                Spacer(Modifier.height(10.dp))
                                DiyColorPaletteRow(
                                    title = "徽章背景",
                                    colors = listOf(
                                        "玫瑰红" to 0xFFD86A6A.toInt(),
                                        "金叶子" to 0xFFC8A24A.toInt(),
                                        "橙" to 0xFFFF8A5A.toInt(),
                                    ),
                                    selected = profile.badgeBg,
                                    onSelect = { c -> profile = profile.copy(badgeBg = c) },
                                )
                            }
                        }

                        // previewMood starts as null, so no chip is highlighted until the first
                        // tap. For this row T is inferred as GrumpyMood?, which lets the null
                        // initial value be passed as selected.
                        item {
                            DiyStudioCard("😼 心情预览") {
                                // The flipped pairs make each mood the chip value and the text its
                                // label. A tap records the mood for highlighting and sends it to
                                // the stage right away, whether or not the profile changes.
                                DiyChipRow(
                                    list = StudioMoodPreviews.map { (label, mood) -> mood to label },
                                    selected = previewMood,
                                    onSelect = { mood ->
                                        previewMood = mood
                                        mood?.let { stageRef?.setMood(it) }
                                    },
                                )
                            }
                        }

                        item {
                            DiyStudioCard("🧶 围巾") {
                                // The first string of the chosen pair is stored in scarf. The
                                // separate palette below sets scarfColor, so a color can stay
                                // selected while the scarf chip changes.
                                DiyChipRow(
                                    list = listOf("無" to "NONE", "桃" to "PINK", "白" to "WHITE", "蓝" to "BLUE", "緑" to "GREEN", "黄" to "GOLDEN"),
                                    selected = profile.scarf,
                                    onSelect = { v -> profile = profile.copy(scarf = v) },
                                )
                                Spacer(Modifier.height(10.dp))
                                DiyColorPaletteRow(
                                    title = "围巾主色",
                                    colors = listOf(
                                        "柴犬米" to 0xFFE9A86A.toInt(),
                                        "奶牛黑" to 0xFF8FB8D9.toInt(),
                                        "贝壳蓝" to 0xFFC9A9DB.toInt(),
                                        "焦粉" to 0xFFA0C5B4.toInt(),
                                        "橙灯" to 0xFFF6AEA8.toInt(),
                                    ),
                                    selected = profile.scarfColor,
                                    onSelect = { c -> profile = profile.copy(scarfColor = c) },
                                )
                            }
                        }

                        item {
                            DiyStudioCard("🎩 配饰") {
                                // The first string of the chosen pair is stored in hat, and the
                                // palette below writes accessoryColor. Both follow the same
                                // copy-on-select pattern as the other cards.
                                DiyChipRow(
                                    list = listOf("无佳" to "HAT_NONE", "帽子" to "BERET", "頭帯" to "HEADBAND", "戴助" to "STRAW_HAT"),
                                    selected = profile.hat,
                                    onSelect = { v -> profile = profile.copy(hat = v) },
                                )
                                Spacer(Modifier.height(10.dp))
                                DiyColorPaletteRow(
                                    title = "配件色",
                                    colors = listOf(
                                        "自然橙" to 0xFFE9A86A.toInt(),
                                        "証磨" to 0xFF8FB8D9.toInt(),
                                        "草毛色" to 0xFFC9A9DB.toInt(),
                                        "焦粉" to 0xFFA0C5B4.toInt(),
                                        "橙灯" to 0xFFF6AEA8.toInt(),
                                    ),
                                    selected = profile.accessoryColor,
                                    onSelect = { c -> profile = profile.copy(accessoryColor = c) },
                                )
                            }
                        }
                        // The trailing spacer leaves room below the last card so it can scroll
                        // fully clear of the list's bottom edge.
                        item { Spacer(Modifier.height(20.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * Draws a white rounded card with a bold title, a 10 dp gap and then the caller's content. The
 * content runs inside a padded Column, so the rows it emits stack vertically in the ColumnScope it
 * receives.
 */
@Composable
private fun DiyStudioCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(title, color = Color(0xFF111827), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}

/**
 * Draws a horizontally scrolling row of chips, one per pair of value and label. A chip counts as
 * selected when its value == selected. If nothing matches, no chip is highlighted, and if values
 * repeat, every matching chip is highlighted. A tap only reports the value through onSelect; the
 * highlight changes once the caller's state changes and recomposes this row.
 */
@Composable
internal fun <T> DiyChipRow(list: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Pairs are destructured as (value, label). The label is both the visible text and the tag
        // suffix, so two chips with the same label in one row get identical tags.
        list.forEach { (value, label) ->
            val isSel = value == selected
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSel) Color(0xFF2563EB) else Color(0xFFF1F5F9))
                    // 读屏与测试定位：contentDescription = "diy_chip_" + 标签；点击即选中。
                    .semantics { contentDescription = "diy_chip_$label" }
                    .clickable { onSelect(value) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            ) {
                Text(
                    label,
                    color = if (isSel) Color.White else Color(0xFF334155),
                    fontSize = 13.sp,
                    fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * Draws a titled, horizontally scrolling row of round swatches, each named below its circle and
 * tagged "diy_color_<title>_<name>". Selection is exact Int equality with selected. A stored color
 * that is missing from the list leaves every swatch unmarked, and a repeated ARGB value marks each
 * entry that has it.
 */
@Composable
internal fun DiyColorPaletteRow(title: String, colors: List<Pair<String, Int>>, selected: Int, onSelect: (Int) -> Unit) {
    Column {
        Text(title, color = Color(0xFF6B7280), fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            colors.forEach { (name, argb) ->
                val isSel = argb == selected
                // The tag and click handler sit on the whole column, so the circle and its name
                // act as one target that reports the swatch's ARGB value.
                Column(
                    modifier = Modifier
                        .semantics { contentDescription = "diy_color_${title}_$name" }
                        .clickable { onSelect(argb) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Selection shows as a thicker border (2.5 dp instead of 1 dp) in the same
                    // color used for a selected chip's background. Clipping before background
                    // keeps the fill inside the circle.
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(Color(argb))
                            .border(
                                width = if (isSel) 2.5.dp else 1.dp,
                                color = if (isSel) Color(0xFF2563EB) else Color(0xFFCBD5E1),
                                shape = CircleShape,
                            ),
                    )
                    Spacer(Modifier.height(3.dp))
                    // The name text takes the selected color too, so the choice stays visible even
                    // when the swatch fill is close to the border color.
                    Text(
                        name,
                        color = if (isSel) Color(0xFF2563EB) else Color(0xFF64748B),
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}
