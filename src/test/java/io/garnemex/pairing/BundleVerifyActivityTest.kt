/*
 * Robolectric tests of the answer BundleVerifyActivity gives. answerFrom builds a verify request,
 * names the given package as the calling activity, creates the activity and returns the result
 * code it set.
 */
package io.garnemex.pairing

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import io.renvirio.companion.core.resetRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BundleVerifyActivityTest {
    /**
     * "PAIR1-" followed by 148 repeats of "ab", which is 296 characters.
     */
    private val code = "PAIR1-" + "ab".repeat(148)

    private fun answerFrom(caller: String): Int {
        // The peer app is a stand-in package known to the package manager.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
            PackageInfo().apply { packageName = "io.garnemex.ime" },
        )
        val intent = Intent(BundlePair.ACTION_VERIFY)
            .putExtra(BundlePair.EXTRA_CODE, code).putExtra(BundlePair.EXTRA_FOR, "ABCDEF")
        val controller = Robolectric.buildActivity(BundleVerifyActivity::class.java, intent)
        // The caller is set before create() runs, because the result code read next is whatever
        // onCreate left.
        shadowOf(controller.get()).setCallingActivity(ComponentName(caller, "$caller.Main"))
        return shadowOf(controller.create().get()).resultCode
    }

    @Test
    fun anUntrustedCallerIsRefused() {
        assertEquals(Activity.RESULT_CANCELED, answerFrom("com.example.other"))
    }

    @Test
    fun withoutAnUnlockNoTicketIsGiven() {
        // With the store reset, no receipt exists, so even the known package gets RESULT_CANCELED.
        resetRepository()
        assertNull(readDirectReceipt(RuntimeEnvironment.getApplication()))
        assertEquals(Activity.RESULT_CANCELED, answerFrom("io.garnemex.ime"))
    }
}
