/*
 * Robolectric checks of the device short code and of what a FieldDiagRecorder report counts.
 */
package io.renvirio.companion.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceAndDiagnosticsTest {
    @Test
    fun theDeviceCodeIsStableAndNamesTheAnonymousId() {
        val context = RuntimeEnvironment.getApplication()
        val code = RedemptionManager.getDeviceShortCode(context)
        // Two calls give the same six-character code, and the anonymous user id is that code
        // prefixed with CP-.
        assertEquals(code, RedemptionManager.getDeviceShortCode(context))
        assertEquals(6, code.length)
        assertEquals("CP-$code", UpdateManager.getAnonymousUserId(context))
    }

    @Test
    fun aRecordingCountsWhatHappenedDuringIt() {
        // This dispatch comes before recording starts and is not counted, so the report shows
        // sound:1 for the one made during recording.
        FieldDiagRecorder.recordSoundDispatched()
        FieldDiagRecorder.startRecording()
        FieldDiagRecorder.recordSoundDispatched()
        val report = FieldDiagRecorder.stopAndBuildReport("1.2.0", true, true, CatCompanionConfig())
        assertTrue(report, report.contains("sound:1"))
        FieldDiagRecorder.startRecording()
        // A new recording starts empty: with nothing dispatched, no sound: entry appears.
        assertFalse(FieldDiagRecorder.stopAndBuildReport("1.2.0", true, true, CatCompanionConfig()).contains("sound:"))
    }
}
