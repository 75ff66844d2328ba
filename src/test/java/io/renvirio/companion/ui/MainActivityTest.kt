package io.renvirio.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import io.renvirio.companion.core.CatPreferencesRepository
import io.renvirio.companion.core.resetRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun freshStore() = resetRepository()

    @Test
    fun eachTabShowsItsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.text(activity).let { assertTrue(it, it.contains("btn_open_redeem")) }
        Screen.click(activity, "nav_tab_workshop")
        assertTrue(Screen.text(activity).contains("btn_apply_look"))
        Screen.click(activity, "nav_tab_calibrate")
        assertTrue(Screen.text(activity).contains("key_diagnostic"))
        Screen.click(activity, "nav_tab_guide")
        assertFalse(Screen.text(activity).contains("key_diagnostic"))
        Screen.click(activity, "nav_tab_home")
        assertTrue(Screen.text(activity).contains("btn_open_redeem"))
    }

    @Test
    fun theRedeemDialogRefusesEmptyAndWrongCodes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.click(activity, "btn_open_redeem")
        Screen.click(activity, "redeem_confirm")
        assertTrue(Screen.text(activity).contains("请先输入兑换码"))
        Screen.type(activity, "redeem_code_field", "VIP2-ABCDEF-123456")
        Screen.click(activity, "redeem_confirm")
        assertFalse(Screen.text(activity).contains("请先输入兑换码"))
        assertFalse(CatPreferencesRepository.configFlow.value.isProUnlocked)
    }

    @Test
    fun aRedeemLinkIsAnsweredAndConsumed() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("renvirio://redeem?code=VIP2-ABCDEF-123456"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        assertTrue(ShadowToast.getTextOfLatestToast().isNotBlank())
        assertNull(activity.intent.data)
        assertFalse(CatPreferencesRepository.configFlow.value.isProUnlocked)
    }

    @Test
    fun pasteRedeemRefusesUnreadableTextAndHintsOnAnEmptyClipboard() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("", "VIP2-ABCDEF-123456"))
        Screen.click(activity, "btn_quick_paste_redeem")
        assertTrue(Screen.text(activity).contains("兑换码无效"))
        assertFalse(CatPreferencesRepository.configFlow.value.isProUnlocked)
        clipboard.clearPrimaryClip()
        Screen.click(activity, "nav_tab_workshop")
        Screen.click(activity, "btn_workshop_paste_redeem")
        assertTrue(Screen.text(activity).contains("剪贴板里没有完整的兑换码，请手动粘贴"))
    }

    @Test
    fun homeNoticesShowOnceEach() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.click(activity, "btn_copy_uid")
        Screen.click(activity, "homebtn_copy_referral_link")
        val text = Screen.text(activity)
        assertEquals(1, text.split("✓ 已复制").size - 1)
        assertEquals(1, text.split("已复制专属分享文案").size - 1)
    }
}
