/*
 * Builds the app's main Compose UI: onCreateContent collects the repository flows, takes a
 * snapshot of system status and holds the dialog flags, then passes all of them with callbacks to
 * the root scaffold content and draws the bottom tab bar and two dialogs. The tab screens below
 * take plain values and callbacks and read the shared CatCompanionConfig. They write changes back
 * through CatPreferencesRepository.update, except sliders, which call updateInMemory while
 * dragging and persistCurrent when released. A redemption from the dialog or the clipboard runs
 * through executeRedemption, and its message goes to both the status banner and the dialog hint.
 * Accessibility, battery and IME state are read at start and read again on every resume, and the
 * IME name also follows a settings observer.
 */
package io.renvirio.companion.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import io.renvirio.companion.BuildConfig
import io.renvirio.companion.core.CatCompanionConfig
import io.renvirio.companion.core.CatPreferencesRepository
import io.renvirio.companion.core.CatPropStyle
import io.renvirio.companion.core.CatStageMode
import io.renvirio.companion.core.CompanionProgression
import io.renvirio.companion.core.CustomCatProfile
import io.renvirio.companion.core.FeedbackDraft
import io.renvirio.companion.core.FeedbackIssue
import io.renvirio.companion.core.FieldDiagRecorder
import io.renvirio.companion.core.GrumpyBreed
import io.renvirio.companion.core.GrumpyPersona
import io.renvirio.companion.core.KeyHitDiagnostic
import io.renvirio.companion.core.KeySoundEngine
import io.renvirio.companion.core.KeySoundProfile
import io.renvirio.companion.core.KeyboardLayoutMode
import io.renvirio.companion.core.RedemptionManager
import io.renvirio.companion.core.UnlockRule
import io.renvirio.companion.core.UpdateManager
import io.renvirio.companion.overlay.CatCompanionAccessibilityService
import io.renvirio.companion.render.GrumpyCatStageView
import kotlin.math.roundToInt

/**
 * The setting is a separator-joined list of enabled service component names, or null. Null becomes
 * an empty string, so the check returns false. A match on this service's class name anywhere in
 * the string counts as enabled.
 */
private fun isA11yServiceEnabled(context: Context): Boolean =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        .orEmpty().contains(CatCompanionAccessibilityService::class.java.name)

/**
 * True only when the system exempts this package from battery optimizations. The home and guide
 * screens show this as the background-running status, and each self-check tick passes it along.
 */
private fun isBatteryUnrestricted(context: Context): Boolean =
    (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

/**
 * Every system screen and link in this file opens through here. NEW_TASK lets the start work from
 * any Context. If no activity handles the intent, runCatching swallows the failure and nothing is
 * shown.
 */
private fun startSafely(context: Context, intent: Intent) {
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** The main screen: a bottom bar of [MainTab]s over the selected tab, and the dialogs it opens. */
@Composable
fun onCreateContent(activity: ComponentActivity, banner: State<String>) {
    // Each collectAsState recomposes this screen when its flow emits, so the values passed down
    // below are always the latest the repository holds.
    val config = CatPreferencesRepository.configFlow.collectAsState()
    val imeVisible = CatPreferencesRepository.imeVisibleFlow.collectAsState()
    val detectedLayout = CatPreferencesRepository.detectedLayoutFlow.collectAsState()
    val keyDiagnostic = CatPreferencesRepository.keyDiagnosticFlow.collectAsState()
    // The short code is computed once per composition of this screen and reused for the referral
    // card and the user ID.
    val deviceShortCode = remember { RedemptionManager.getDeviceShortCode(activity) }
    val currentTab = remember { mutableStateOf(MainTab.HOME) }
    val showPreA11yPrompt = remember { mutableStateOf(false) }
    val showRedeemDialog = remember { mutableStateOf(false) }
    val redeemDialogHint = remember { mutableStateOf("") }
    val redeemStatusBanner = remember { mutableStateOf<String?>(null) }
    // These three start as a snapshot taken at first composition. The resume observer below
    // refreshes them, and the IME observer also updates detectedIme.
    val detectedIme = remember { mutableStateOf(currentSystemImeName(activity)) }
    val a11yEnabled = remember { mutableStateOf(isA11yServiceEnabled(activity)) }
    val batteryUnrestricted = remember { mutableStateOf(isBatteryUnrestricted(activity)) }
    // Read once: the flag is true only when the manifest declares no internet permission, and the
    // privacy section shows it.
    val zeroNetworkVerified = remember { !UpdateManager.hasInternetPermissionDeclared(activity) }

    // Only a non-blank banner replaces the status message. A blank banner leaves the last
    // redemption message on screen.
    LaunchedEffect(banner.value) { if (banner.value.isNotBlank()) redeemStatusBanner.value = banner.value }
    // Settings changed outside the app are read again whenever the app comes back.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Accessibility and battery state can only change in system settings, so ON_RESUME is the
    // point where returning from there is noticed. The returned disposable receives the owner and
    // the observer.
    DisposableEffect(lifecycleOwner) {
        // Every resume reads the three values again, so after enabling the service and coming back
        // the home status line turns to the checked mark without a restart.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                a11yEnabled.value = isA11yServiceEnabled(activity)
                batteryUnrestricted.value = isBatteryUnrestricted(activity)
                detectedIme.value = currentSystemImeName(activity)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // The observer watches only the default-IME secure setting URI. notifyForDescendants is false,
    // so only that exact URI triggers it. Its callback runs on the main looper and writes
    // detectedIme directly.
    DisposableEffect(activity) {
        val observer = ImeObserver(activity) { detectedIme.value = it }
        activity.contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), false, observer,
        )
        // The returned disposable receives this effect scope, the activity and the observer, and
        // handles the registration's end when the effect leaves.
        ImeObserverDisposable(this, activity, observer)
    }

    // Runs the whole redemption synchronously on the calling thread. The same message goes to the
    // banner on the tabs and to the hint inside the dialog. The dialog is not closed here, so the
    // user reads the result in place.
    fun redeem(code: String) {
        val message = executeRedemption(activity, code)
        redeemStatusBanner.value = message
        redeemDialogHint.value = message
    }

    // The bottom inset of the on-screen keyboard, converted to dp with the current density. It is
    // zero while no keyboard insets apply, and it is passed to the root content.
    val imeBottomDp = with(LocalDensity.current) { WindowInsets.ime.asPaddingValues(this).calculateBottomPadding() }
    // The result is called as content(innerPadding) inside the Scaffold below. State holders are
    // passed as delegates so the content can read and set them, while plain values are passed for
    // read-only display.
    val content = RenviRioAppRootScaffoldContent(
        imeBottomDp = imeBottomDp,
        deviceShortCode = deviceShortCode,
        a11yEnabled = a11yEnabled.value,
        shownImeName = detectedIme.value,
        currentTabDelegate = currentTab,
        showPreA11yPromptDelegate = showPreA11yPrompt,
        onOpenAppDetailsSettings = {
            startSafely(activity, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
        },
        onShowImePicker = {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showInputMethodPicker()
        },
        context = activity,
        handleQuickPasteRedeem = {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val text = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(activity)?.toString().orEmpty()
            // Text that the reader can't read counts as refused, as executeRedemption counts it.
            if (runCatching { RedemptionManager.containsCompleteCode(text) }.getOrDefault(true)) {
                // The whole clipboard text goes to redemption, not just the code inside it. If the
                // completeness check itself throws, getOrDefault(true) still routes the text here,
                // and executeRedemption then reports it as invalid.
                redeem(text)
            } else {
                // The clipboard had no complete code, possibly because it was empty. In that case
                // the manual dialog opens with this hint already filled in.
                redeemDialogHint.value = "剪贴板里没有完整的兑换码，请手动粘贴"
                showRedeemDialog.value = true
            }
        },
        redeemDialogHintDelegate = redeemDialogHint,
        showRedeemDialogDelegate = showRedeemDialog,
        zeroNetworkVerified = zeroNetworkVerified,
        onOpenAccessibilitySettings = { startSafely(activity, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
        configDelegate = config,
        batteryUnrestrictedDelegate = batteryUnrestricted,
        imeVisibleDelegate = imeVisible,
        detectedLayoutDelegate = detectedLayout,
        redeemStatusBannerDelegate = redeemStatusBanner,
        detectedImeDelegate = detectedIme,
        keyDiagnosticDelegate = keyDiagnostic,
    )
    // The bottom bar and the tab content share one Scaffold, so the content receives padding that
    // keeps it clear of the navigation bar.
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Tabs appear in MainTab declaration order. Each item gets its tag for UI tests,
                // and tapping one only changes currentTab.
                MainTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = currentTab.value == tab,
                        onClick = { currentTab.value = tab },
                        icon = {},
                        label = { Text(tab.label) },
                        modifier = Modifier.testTag(tab.tag),
                    )
                }
            }
        },
    ) { innerPadding -> content(innerPadding) }

    // The code field's state is remembered inside this branch. Closing the dialog drops it from
    // composition, so each reopening starts with an empty field, while the hint persists.
    if (showRedeemDialog.value) {
        val code = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showRedeemDialog.value = false },
            title = { Text("输入兑换码") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each keystroke passes through sanitizeTyping. If it throws, the raw input is
                    // kept unchanged rather than lost.
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = runCatching { RedemptionManager.sanitizeTyping(it) }.getOrDefault(it) },
                        modifier = Modifier.fillMaxWidth().testTag("redeem_code_field"),
                        label = { Text("兑换码") },
                    )
                    // This shows either the blank-field warning, the clipboard notice or the last
                    // redemption result, whichever was written most recently.
                    if (redeemDialogHint.value.isNotBlank()) Text(redeemDialogHint.value, color = BrandAmber, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(modifier = Modifier.testTag("redeem_confirm"), onClick = {
                    if (code.value.isBlank()) redeemDialogHint.value = "请先输入兑换码" else redeem(code.value)
                }) { Text("兑换") }
            },
            dismissButton = { TextButton(onClick = { showRedeemDialog.value = false }) { Text("取消") } },
        )
    }
    // The explanation is shown before the user is sent to accessibility settings. Confirming
    // closes the prompt first and then opens settings, while "later" only closes it.
    if (showPreA11yPrompt.value) {
        AlertDialog(
            onDismissRequest = { showPreA11yPrompt.value = false },
            title = { Text("开启无障碍服务") },
            text = { Text("猫猫需要无障碍服务来感知键盘位置与按键。它不读取输入内容，识别到密码框时自动回避。") },
            confirmButton = {
                TextButton(onClick = {
                    showPreA11yPrompt.value = false
                    startSafely(activity, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                }) { Text("去开启") }
            },
            dismissButton = { TextButton(onClick = { showPreA11yPrompt.value = false }) { Text("稍后") } },
        )
    }
}

/**
 * Every tab body scrolls vertically inside this column with 14dp padding and 12dp between
 * sections.
 */
@Composable
private fun TabColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * A white rounded card with a thin border and a bold title, holding one group of controls.
 */
@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(0.8.dp, CardBorder, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = InkPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * A checked mark in green when ok is true, otherwise an empty circle in grey, followed by
 * "label：detail".
 */
@Composable
private fun StatusLine(label: String, ok: Boolean, detail: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(if (ok) "✓" else "○", color = if (ok) StatusGreen else InkSecondary, fontSize = 13.sp)
        Text("$label：$detail", color = InkPrimary, fontSize = 13.sp)
    }
}

/**
 * All status values and actions come in from the caller. The local state here covers only the
 * about card, the update notice and the referral notice.
 */
@Composable
internal fun HomeTabScreen(
    config: CatCompanionConfig,
    deviceShortCode: String,
    a11yEnabled: Boolean,
    batteryUnrestricted: Boolean,
    shownImeName: String,
    imeVisible: Boolean,
    detectedLayout: String?,
    redeemStatusBanner: String?,
    onSelectTab: (MainTab) -> Unit,
    onShowPreA11yPrompt: () -> Unit,
    onOpenAppDetailsSettings: () -> Unit,
    onShowImePicker: () -> Unit,
    onQuickPasteRedeem: () -> Unit,
    onOpenRedeemDialog: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uidCopyToast = remember { mutableStateOf("") }
    val checkingUpdate = remember { mutableStateOf(false) }
    val pendingRelease = remember { mutableStateOf<UpdateManager.ReleasePayload?>(null) }
    val showChangelog = remember { mutableStateOf(false) }
    val referralNotice = remember { mutableStateOf("") }
    TabColumn {
        SectionCard("🐱 键盘猫伴") {
            StatusLine("无障碍服务", a11yEnabled, if (a11yEnabled) "已开启" else "未开启")
            // The IME counts as ok only while the keyboard is on screen, so a detected IME with
            // the keyboard hidden still shows the empty circle.
            StatusLine("输入法", imeVisible, "${localizedImeName(shownImeName)}${if (imeVisible) " · 键盘已弹出" else ""}")
            // A null layout means none has been detected. It is shown through localizedLayout of
            // an empty string with the empty circle.
            StatusLine("键盘布局", detectedLayout != null, localizedLayout(detectedLayout.orEmpty()))
            StatusLine("后台运行", batteryUnrestricted, if (batteryUnrestricted) "不受限" else "可能被系统限制")
            StatusLine("完整版", config.isProUnlocked, if (config.isProUnlocked) "已解锁" else "免费版")
            redeemStatusBanner?.let { Text(it, color = BrandAmber, fontSize = 12.5.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The enable button appears only while the service is off. It opens the
                // explanation prompt, not settings directly.
                if (!a11yEnabled) PrimaryButton("开启猫猫", Modifier.testTag("btn_enable_a11y"), onShowPreA11yPrompt)
                SubtleChipBtn("切换输入法", tag = "btn_ime_picker", onClick = onShowImePicker)
                SubtleChipBtn("应用信息", tag = "btn_app_details", onClick = onOpenAppDetailsSettings)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SubtleChipBtn("粘贴兑换", tag = "btn_quick_paste_redeem", onClick = onQuickPasteRedeem)
                SubtleChipBtn("输入兑换码", tag = "btn_open_redeem", onClick = onOpenRedeemDialog)
                SubtleChipBtn("去工坊", tag = "btn_go_workshop") { onSelectTab(MainTab.WORKSHOP) }
            }
            // Each switch writes straight to the saved config, and its checked state comes back
            // from config on the next recomposition.
            SettingSwitch("显示猫猫", "switch_enabled", config.enabled) { on -> CatPreferencesRepository.update { it.copy(enabled = on) } }
            SettingSwitch("密码框遮眼", "switch_privacy_eye_cover", config.privacyEyeCover) { on -> CatPreferencesRepository.update { it.copy(privacyEyeCover = on) } }
            SettingSwitch("触摸穿透（不可拖动）", "switch_touch_lock", config.touchLockPassThrough) { on -> CatPreferencesRepository.update { it.copy(touchLockPassThrough = on) } }
            SettingSwitch("横屏紧凑", "switch_landscape_compact", config.landscapeCompact) { on -> CatPreferencesRepository.update { it.copy(landscapeCompact = on) } }
        }
        // The referral card is offered only on the free version and disappears as soon as
        // isProUnlocked turns true.
        if (!config.isProUnlocked) {
            SectionCard("🎁 好友助力") {
                ReferralFreeUnlockCardContent(context, false, deviceShortCode, "home", null, referralNotice).Content()
            }
        }
        SectionCard("ℹ️ 关于") {
            // The user ID shown is derived from the device short code. The state holders are
            // passed in so the card shares them with the update notice below.
            with(SurfaceCardContent(context, scope, UpdateManager.formatUserIdFromShortCode(deviceShortCode), uidCopyToast, checkingUpdate, pendingRelease, showChangelog)) {
                Content()
            }
            // When pendingRelease holds a release, its version and changelog are shown, and the
            // download button opens its apkUrl.
            pendingRelease.value?.let { release ->
                Text("发现新版本 v${release.versionName}：${release.changelog}", color = BrandAmber, fontSize = 12.5.sp)
                PrimaryButton("下载更新", Modifier.testTag("btn_download_update")) {
                    startSafely(context, Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl)))
                }
            }
        }
    }
}

/**
 * Look choices here are trials: they change only the preview until "apply" saves them, and items
 * that are not unlocked can still be previewed.
 */
@Composable
internal fun WorkshopTabScreen(
    config: CatCompanionConfig,
    deviceShortCode: String,
    redeemStatusBanner: String?,
    onQuickPasteRedeem: () -> Unit,
    onOpenRedeemDialog: () -> Unit,
) {
    val context = LocalContext.current
    // The trial values are seeded once from the saved config. Later config changes do not reset
    // them while this screen stays composed.
    val trialBreed = remember { mutableStateOf(config.breed) }
    val trialMode = remember { mutableStateOf(config.stageMode) }
    val trialPersona = remember { mutableStateOf(config.persona) }
    val workshopView = remember { mutableStateOf<GrumpyCatStageView?>(null) }
    val profile = remember { mutableStateOf(config.customCatProfile) }
    val showStudio = remember { mutableStateOf(false) }
    val referralNotice = remember { mutableStateOf("") }
    // Checks breed, stage mode and persona in that order and yields the rule of the first one
    // still locked. For example, an unlocked breed with a locked mode yields the mode's rule. The
    // result is null when all three are unlocked.
    val lockedRule = listOf(
        CompanionProgression.ruleForBreed(trialBreed.value) to config.isBreedUnlocked(trialBreed.value),
        CompanionProgression.ruleForStageMode(trialMode.value) to config.isStageModeUnlocked(trialMode.value),
        CompanionProgression.ruleForPersona(trialPersona.value) to config.isPersonaUnlocked(trialPersona.value),
    ).firstOrNull { !it.second }?.first
    // The saved config with only the three trial choices swapped in, so the preview shows the
    // trial look with every other setting as saved.
    val previewConfig = config.copy(breed = trialBreed.value, stageMode = trialMode.value, persona = trialPersona.value)
    TabColumn {
        SectionCard("🎨 装扮工坊") {
            // The preview card returns a ColumnScope content function, which is invoked here with
            // this card's scope.
            WorkshopSurfaceCardContent(
                previewConfig, lockedRule, config, trialBreed, trialMode, trialPersona, workshopView,
                config.activeDaysCount, onOpenRedeemDialog,
            )(this)
            // These rows change only the trial state, which recomputes lockedRule and
            // previewConfig on the next recomposition.
            DiyChipRow(GrumpyBreed.entries.map { it to it.title }, trialBreed.value) { trialBreed.value = it }
            DiyChipRow(CatStageMode.entries.map { it to it.title }, trialMode.value) { trialMode.value = it }
            DiyChipRow(GrumpyPersona.entries.map { it to it.title }, trialPersona.value) { trialPersona.value = it }
            // Apply is offered only when nothing in the trial look is locked. Applying also turns
            // off the custom cat so the chosen look is what shows.
            if (lockedRule == null) {
                PrimaryButton("使用此装扮", Modifier.testTag("btn_apply_look")) {
                    CatPreferencesRepository.update {
                        it.copy(breed = trialBreed.value, stageMode = trialMode.value, persona = trialPersona.value, useCustomCat = false)
                    }
                }
            }
            redeemStatusBanner?.let { Text(it, color = BrandAmber, fontSize = 12.5.sp) }
            SubtleChipBtn("粘贴兑换", tag = "btn_workshop_paste_redeem", onClick = onQuickPasteRedeem)
        }
        SectionCard("🎀 道具与表情") {
            val propNotice = remember { mutableStateOf("") }
            // Props are not trialled: an unlocked prop is saved at once, while a locked one only
            // sets a notice and leaves the config unchanged.
            DiyChipRow(CatPropStyle.entries.map { it to it.title }, config.propStyle) { prop ->
                if (config.isPropUnlocked(prop)) {
                    propNotice.value = ""
                    CatPreferencesRepository.update { it.copy(propStyle = prop) }
                } else {
                    // A days-based rule names its threshold, so a rule with requiredDays 7
                    // produces a notice naming 7 days and the item's title. Any other rule kind
                    // falls back to a generic locked notice.
                    propNotice.value = when (val rule = CompanionProgression.ruleForProp(prop)) {
                        is UnlockRule.CompanionDays -> "🔒 陪伴满 ${rule.requiredDays} 天解锁「${rule.itemTitle}」"
                        else -> "🔒「${prop.title}」尚未解锁"
                    }
                }
            }
            if (propNotice.value.isNotBlank()) Text(propNotice.value, color = BrandAmber, fontSize = 12.sp)
            // The backdrop alpha is limited to 12–55 percent. A timed interval of 0 is the low end
            // of its 0–60 second range.
            SettingSlider("水印背景透明度", "slider_backdrop_alpha", config.backdropAlphaPercent, 12..55) { c, v -> c.copy(backdropAlphaPercent = v) }
            SettingSlider("定时表情间隔（秒）", "slider_timed_expression", config.timedExpressionSec, 0..60) { c, v -> c.copy(timedExpressionSec = v) }
        }
        SectionCard("🔊 按键音") { KeySoundContent(config) }
        // The DIY sections edit only the local profile. Nothing reaches the saved config until
        // "use custom cat" or the studio's save.
        SectionCard("🧶 DIY 定制猫") {
            DiyStudioPresetRow(profile)
            DiyStudioNameField(profile)
            with(DiyCatStudioShapeSection(profile)) { Content() }
            with(DiyCatStudioColorSection(profile)) { Content() }
            with(DiyCatStudioAccessorySection(profile)) { Content() }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Applying saves the edited profile and switches the cat over to it.
                PrimaryButton("使用定制猫", Modifier.testTag("btn_apply_diy")) {
                    CatPreferencesRepository.update { it.copy(customCatProfile = profile.value, useCustomCat = true) }
                }
                SubtleChipBtn("打开工作台", tag = "btn_open_studio") { showStudio.value = true }
            }
        }
        if (!config.isProUnlocked) {
            SectionCard("🎁 好友助力") {
                ReferralFreeUnlockCardContent(context, true, deviceShortCode, "workshop", null, referralNotice).Content()
            }
        }
    }
    // Saving from the studio updates the local profile, so the inline sections show the saved
    // result, and also writes it to the config with the custom cat enabled.
    if (showStudio.value) {
        DiyCatStudioDialog(
            initialProfile = profile.value,
            onDismiss = { showStudio.value = false },
            onSave = { saved ->
                profile.value = saved
                CatPreferencesRepository.update { it.copy(customCatProfile = saved, useCustomCat = true) }
                showStudio.value = false
            },
        )
    }
}

/**
 * Calibration settings write to the config directly, with no trial step.
 */
@Composable
internal fun CalibrateTabScreen(
    config: CatCompanionConfig,
    shownImeName: String,
    detectedLayout: String?,
    keyDiagnostic: KeyHitDiagnostic?,
    onShowImePicker: () -> Unit,
) {
    TabColumn {
        SectionCard("🎯 落点校准") {
            Text("输入法：${localizedImeName(shownImeName)}", color = InkPrimary, fontSize = 13.sp)
            Text("当前布局：${localizedLayout(detectedLayout.orEmpty())}", color = InkPrimary, fontSize = 13.sp)
            // Choosing a layout mode saves it at once, and its description is shown beneath.
            DiyChipRow(KeyboardLayoutMode.entries.map { it to it.title }, config.keyboardLayoutMode) { mode ->
                CatPreferencesRepository.update { it.copy(keyboardLayoutMode = mode) }
            }
            Text(config.keyboardLayoutMode.desc, color = InkSecondary, fontSize = 12.sp)
            // With no diagnostic yet, a default KeyHitDiagnostic is formatted, so the text always
            // appears for the test tag.
            Text(
                localizedDiagnostic(keyDiagnostic ?: KeyHitDiagnostic()),
                color = InkPrimary,
                fontSize = 12.5.sp,
                modifier = Modifier.testTag("key_diagnostic"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SubtleChipBtn("切换输入法", tag = "btn_calibrate_ime_picker", onClick = onShowImePicker)
                // Resetting goes through the repository, and the sliders below follow because they
                // read their values from config.
                SubtleChipBtn("恢复默认", tag = "btn_reset_calibration") { CatPreferencesRepository.resetCalibrationDefaults() }
            }
            // Scale is limited to 60–140 percent and arm reach to 60–130 percent. The toolbar and
            // bottom ratios are limited to 8–28 and 0–20 percent.
            SettingSlider("猫猫大小（%）", "slider_scale", config.scalePercent, 60..140) { c, v -> c.copy(scalePercent = v) }
            SettingSlider("伸爪距离（%）", "slider_arm_reach", config.armReachPercent, 60..130) { c, v -> c.copy(armReachPercent = v) }
            SettingSlider("顶部候选栏（%）", "slider_top_toolbar", config.topToolbarRatioPercent, 8..28) { c, v -> c.copy(topToolbarRatioPercent = v) }
            SettingSlider("底部留白（%）", "slider_bottom_inset", config.bottomInsetRatioPercent, 0..20) { c, v -> c.copy(bottomInsetRatioPercent = v) }
            SettingSwitch("短爪模式（只留爪印）", "switch_short_paw", config.shortPawMode) { on -> CatPreferencesRepository.update { it.copy(shortPawMode = on) } }
            SettingSwitch("吐槽气泡", "switch_speech_bubble", config.showSpeechBubble) { on -> CatPreferencesRepository.update { it.copy(showSpeechBubble = on) } }
            SettingSwitch("爪印", "switch_paw_stamps", config.showPawStamps) { on -> CatPreferencesRepository.update { it.copy(showPawStamps = on) } }
        }
        SectionCard("🩺 30 秒自检") { SelfCheckContent(config) }
    }
}

@Composable
private fun SettingSwitch(label: String, tag: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = InkPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}

/** A slider that moves the cat live while dragged and saves the setting when let go. */
@Composable
private fun SettingSlider(label: String, tag: String, value: Int, range: IntRange, change: (CatCompanionConfig, Int) -> CatCompanionConfig) {
    Text("$label：$value", color = InkPrimary, fontSize = 13.sp)
    // Each drag step rounds the float, so 37.6 becomes 38, and changes only the in-memory config,
    // which moves the cat live. The config is persisted once when the drag ends. The slider's
    // value is read back from config, so the thumb follows the in-memory state.
    Slider(
        value = value.toFloat(),
        onValueChange = { v -> CatPreferencesRepository.updateInMemory { change(it, v.roundToInt()) } },
        onValueChangeFinished = { CatPreferencesRepository.persistCurrent() },
        valueRange = range.first.toFloat()..range.last.toFloat(),
        modifier = Modifier.testTag(tag),
    )
}

/** Key sounds: on or off, the three profiles with a preview on a tap, and the volume. */
@Composable
private fun KeySoundContent(config: CatCompanionConfig) {
    val context = LocalContext.current
    // One engine per composition of this section is used for previews while the settings screen
    // shows it.
    val engine = remember { KeySoundEngine(context) }
    // Keyed on the enabled flag: each toggle disposes the previous effect, calling release, and
    // runs it again with the new flag.
    DisposableEffect(config.keySoundEnabled) {
        engine.notifySettingsPreviewActive(true, config.keySoundEnabled)
        onDispose { engine.release() }
    }
    SettingSwitch("按键音", "switch_key_sound", config.keySoundEnabled) { on -> CatPreferencesRepository.update { it.copy(keySoundEnabled = on) } }
    // Choosing a profile saves it and immediately plays that profile at the current volume.
    DiyChipRow(KeySoundProfile.entries.map { it to stringResource(it.title) }, config.keySoundProfile) { profile ->
        CatPreferencesRepository.update { it.copy(keySoundProfile = profile) }
        engine.playPreview(profile, config.keySoundVolumePercent)
    }
    Text(stringResource(config.keySoundProfile.desc), color = InkSecondary, fontSize = 12.sp)
    // Volume is limited to 0–100 percent and follows the same live-then-persist path as every
    // slider.
    SettingSlider("音量（%）", "slider_key_sound_volume", config.keySoundVolumePercent, 0..100) { c, v -> c.copy(keySoundVolumePercent = v) }
}

/** The 30-second self-check: pick what went wrong, record while typing, then send or discard the draft. */
@Composable
private fun SelfCheckContent(config: CatCompanionConfig) {
    val context = LocalContext.current
    // The recorder's state drives everything here: whether a round is running, the remaining
    // seconds and the draft built afterwards.
    val snapshot = FieldDiagRecorder.state.collectAsState().value
    // The chosen issue defaults to AIM and is passed to the recorder when a round starts.
    val issue = remember { mutableStateOf(FeedbackIssue.AIM) }
    if (snapshot.recording) {
        // Ticks each second on the main looper until the recorder ends the round and builds its report.
        DisposableEffect(Unit) {
            val handler = Handler(Looper.getMainLooper())
            val tick = object : Runnable {
                override fun run() {
                    // Each tick passes the current version, accessibility, service, config and
                    // battery status, so the recorder works from live values rather than a
                    // start-time snapshot.
                    FieldDiagRecorder.tickIfNeeded(
                        BuildConfig.VERSION_NAME, isA11yServiceEnabled(context), CatPreferencesRepository.serviceRunningFlow.value,
                        CatPreferencesRepository.configFlow.value, BuildConfig.VERSION_CODE, isBatteryUnrestricted(context),
                    )
                    // The tick reschedules itself only while the recorder still reports recording,
                    // so the final tick stops the loop.
                    if (FieldDiagRecorder.state.value.recording) handler.postDelayed(this, 1000L)
                }
            }
            // The first tick waits one second, like every later one, so ticks arrive at 1s, 2s, 3s
            // and so on.
            handler.postDelayed(tick, 1000L)
            onDispose { handler.removeCallbacks(tick) }
        }
        Text("自检中，请照常打字… 剩余 ${snapshot.remainingSec} 秒", color = BrandAmber, fontSize = 13.sp, modifier = Modifier.testTag("self_check_countdown"))
    } else {
        DiyChipRow(FeedbackIssue.entries.map { it to it.label }, issue.value) { issue.value = it }
        // Starting a round passes only the chosen issue, and the recorder's state flips this
        // section into the countdown branch.
        PrimaryButton("开始 30 秒自检", Modifier.testTag("btn_start_self_check")) { FieldDiagRecorder.startRecording(issue.value) }
    }
    // The draft and its buttons show whenever the snapshot yields text, independent of the branch
    // above.
    FeedbackDraft.text(snapshot)?.let { draft ->
        Text(draft, color = InkPrimary, fontSize = 11.5.sp, modifier = Modifier.testTag("self_check_draft"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SubtleChipBtn("发送反馈", tag = "btn_send_feedback") {
                // When the snapshot yields no link, sending does nothing. Otherwise the link opens
                // as a view intent.
                FeedbackDraft.link(snapshot)?.let { startSafely(context, Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            }
            SubtleChipBtn("丢弃", tag = "btn_discard_report") { FieldDiagRecorder.discardReport() }
        }
    }
}

@Composable
internal fun GuideAndAboutTabScreen(
    config: CatCompanionConfig,
    a11yEnabled: Boolean,
    zeroNetworkVerified: Boolean,
    onOpenAppDetailsSettings: () -> Unit,
    onOpenAccessibilitySettings: () -> Unit,
    onShowPreA11yPrompt: () -> Unit,
    onOpenRedeemDialog: () -> Unit,
) {
    val context = LocalContext.current
    // The vendor is detected once, and its label and step texts shape the setup guide.
    val vendor = remember { OemVendor.detectCurrent() }
    TabColumn {
        // Step 1 joins the vendor's settings path with arrows. Step 2 reuses the live
        // accessibility status, and step 3 is vendor text only.
        SectionCard("🧭 开启向导 · ${vendor.label}") {
            Text("1. ${vendor.step1Path.joinToString(" → ")}", color = InkPrimary, fontSize = 13.sp)
            Text(vendor.step1Detail, color = InkSecondary, fontSize = 12.sp)
            SubtleChipBtn("打开应用信息", tag = "btn_guide_app_details", onClick = onOpenAppDetailsSettings)
            StatusLine("2. 无障碍服务", a11yEnabled, if (a11yEnabled) "已开启" else "未开启")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SubtleChipBtn("说明", tag = "btn_guide_a11y_prompt", onClick = onShowPreA11yPrompt)
                SubtleChipBtn("打开无障碍设置", tag = "btn_guide_a11y_settings", onClick = onOpenAccessibilitySettings)
            }
            Text("3. ${vendor.step3Detail}", color = InkSecondary, fontSize = 12.sp)
        }
        SectionCard("🔒 隐私") {
            // This shows the manifest check from startup: the checked mark appears only when no
            // internet permission is declared.
            StatusLine("零联网权限", zeroNetworkVerified, if (zeroNetworkVerified) "本应用未声明联网权限" else "本应用声明了联网权限")
            SubtleChipBtn("完整使用说明", tag = "btn_open_guide") {
                // The guide URL comes from config and opens in whatever handles the view intent.
                // If nothing does, it fails silently.
                startSafely(context, Intent(Intent.ACTION_VIEW, Uri.parse(config.guideWebUrl)))
            }
            SubtleChipBtn("输入兑换码", tag = "btn_guide_redeem", onClick = onOpenRedeemDialog)
        }
    }
}
