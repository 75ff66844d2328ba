/*
 * Activity endpoint of the pairing handshake: it sets RESULT_OK with the ticket, or
 * RESULT_CANCELED, then finishes at once without a transition animation.
 */
package io.garnemex.pairing

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Answers a verification request from the peer app with a pairing ticket. */
class BundleVerifyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receipt lambda runs only after answerActivity has checked the caller and the extras.
        BundlePair.answerActivity(this) { readDirectReceipt(applicationContext) }
            ?.let { setResult(RESULT_OK, Intent().putExtra(BundlePair.EXTRA_TICKET, it)) }
            ?: setResult(RESULT_CANCELED)
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }
}
