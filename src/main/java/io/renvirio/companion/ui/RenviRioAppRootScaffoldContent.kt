/*
 * Builds the root scaffold's body: a full-size Box padded for the top bar and for the larger of
 * the bottom bar and keyboard inset, showing one screen for the selected MainTab. State reaches it
 * through State and MutableState holders, so reading .value here recomposes when they change. The
 * lambdas given to each tab screen write back into those holders to switch tabs, open the redeem
 * dialog or raise the accessibility prompt.
 */
package io.renvirio.companion.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import io.renvirio.companion.core.CatCompanionConfig
import io.renvirio.companion.core.KeyHitDiagnostic

/**
 * Parameters ending in Delegate are state holders read or written during composition; the other
 * parameters are fixed values and callbacks taken when the instance is built.
 */
internal class RenviRioAppRootScaffoldContent(
    private val imeBottomDp: Dp,
    private val deviceShortCode: String,
    private val a11yEnabled: Boolean,
    private val shownImeName: String,
    private val currentTabDelegate: MutableState<MainTab>,
    private val showPreA11yPromptDelegate: MutableState<Boolean>,
    private val onOpenAppDetailsSettings: () -> Unit,
    private val onShowImePicker: () -> Unit,
    private val context: Context,
    private val handleQuickPasteRedeem: () -> Unit,
    private val redeemDialogHintDelegate: MutableState<String>,
    private val showRedeemDialogDelegate: MutableState<Boolean>,
    private val zeroNetworkVerified: Boolean,
    private val onOpenAccessibilitySettings: () -> Unit,
    private val configDelegate: State<CatCompanionConfig>,
    private val batteryUnrestrictedDelegate: MutableState<Boolean>,
    private val imeVisibleDelegate: State<Boolean>,
    private val detectedLayoutDelegate: State<String?>,
    private val redeemStatusBannerDelegate: MutableState<String?>,
    private val detectedImeDelegate: MutableState<String>,
    private val keyDiagnosticDelegate: State<KeyHitDiagnostic?>,
) {

    /**
     * Example: 56.dp of scaffold bottom padding with a 300.dp keyboard inset gives 300.dp; with
     * the keyboard hidden (0.dp), 56.dp is kept.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Keep the content clear of both the scaffold bar and the on-screen keyboard.
        val bottomPadding = maxOf(innerPadding.calculateBottomPadding(), imeBottomDp)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = innerPadding.calculateTopPadding(), bottom = bottomPadding)
        ) {
            // Only the selected tab's screen is composed; when the tab changes, the previous
            // screen leaves composition and loses its remembered state.
            when (currentTabDelegate.value) {
                // Home gets the widest set of inputs; its tab lambda writes currentTabDelegate,
                // which reruns the when above with the new tab.
                MainTab.HOME -> HomeTabScreen(
                    configDelegate.value,
                    deviceShortCode,
                    a11yEnabled,
                    batteryUnrestrictedDelegate.value,
                    shownImeName,
                    imeVisibleDelegate.value,
                    detectedLayoutDelegate.value,
                    redeemStatusBannerDelegate.value,
                    { tab: MainTab -> currentTabDelegate.value = tab },
                    { showPreA11yPromptDelegate.value = true },
                    onOpenAppDetailsSettings,
                    {
                        // The IME name is re-read as soon as onShowImePicker returns, storing
                        // whatever currentSystemImeName reports at that moment.
                        onShowImePicker()
                        detectedImeDelegate.value = currentSystemImeName(context)
                    },
                    handleQuickPasteRedeem,
                    {
                        // The hint is cleared before the dialog opens, so a hint set earlier is
                        // not shown again.
                        redeemDialogHintDelegate.value = ""
                        showRedeemDialogDelegate.value = true
                    },
                )

                // Workshop gets the same quick-paste callback and the same hint-clearing dialog
                // opener as Home.
                MainTab.WORKSHOP -> WorkshopTabScreen(
                    configDelegate.value,
                    deviceShortCode,
                    redeemStatusBannerDelegate.value,
                    handleQuickPasteRedeem,
                    {
                        redeemDialogHintDelegate.value = ""
                        showRedeemDialogDelegate.value = true
                    },
                )

                // Calibrate uses the same picker-then-reread callback as Home.
                MainTab.CALIBRATE -> CalibrateTabScreen(
                    configDelegate.value,
                    shownImeName,
                    detectedLayoutDelegate.value,
                    keyDiagnosticDelegate.value,
                    {
                        onShowImePicker()
                        detectedImeDelegate.value = currentSystemImeName(context)
                    },
                )

                // Unlike Home and Workshop, Guide's redeem lambda opens the dialog without
                // clearing redeemDialogHintDelegate, so any earlier hint stays.
                MainTab.GUIDE -> GuideAndAboutTabScreen(
                    configDelegate.value,
                    a11yEnabled,
                    zeroNetworkVerified,
                    onOpenAppDetailsSettings,
                    onOpenAccessibilitySettings,
                    { showPreA11yPromptDelegate.value = true },
                    { showRedeemDialogDelegate.value = true },
                )
            }
        }
    }
}
