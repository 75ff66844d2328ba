/*
 * Hosts the Compose UI and handles redeem deep links, both at launch and when a new intent reaches
 * the running activity. The redemption message is written to a state flow that the content reads
 * as a banner, and it is also shown as a toast.
 */
package io.renvirio.companion.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState

import io.renvirio.companion.core.CatPreferencesRepository

import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /**
     * Starts empty and then holds the latest redemption message for the banner.
     */
    private val deepLinkBannerFlow = MutableStateFlow("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CatPreferencesRepository.init(applicationContext)
        // Only a fresh launch handles the link, because a restored state or a relaunch from
        // recents carries the old intent and would redeem the same code again.
        if (savedInstanceState == null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            handleIncomingRedeemIntent(intent)
        }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent {
            val banner = deepLinkBannerFlow.collectAsState()
            MaterialTheme(colorScheme = CleanLightScheme) {
                onCreateContent(this@MainActivity, banner)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later intent reads see it, and after handling they see the
        // copy with its data cleared.
        setIntent(intent)
        handleIncomingRedeemIntent(intent)
    }

    /** 处理 renvirio://redeem?code=… 兑换链接，处理后清除 Intent 中的 data */
    private fun handleIncomingRedeemIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "renvirio" || data.host != "redeem") return
        val code = data.getQueryParameter("code").orEmpty()
        if (code.isNotBlank()) {
            val msg = executeRedemption(applicationContext, code)
            deepLinkBannerFlow.value = msg
            Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
        }
        // This runs even for a blank code, so the redeem URI is not processed a second time from
        // this intent.
        setIntent(Intent(intent).setData(null))
    }
}
