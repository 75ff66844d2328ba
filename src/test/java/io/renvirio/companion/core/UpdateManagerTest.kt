/*
 * Runs UpdateManager's blocking version check against a local UpdateServer. The server serves a
 * properties file that the test rewrites between checks, and the endpoint reaches UpdateManager
 * through a system property.
 */
package io.renvirio.companion.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

class UpdateManagerTest {
    private val versionFile = Files.createTempFile("versions", ".properties")
    /**
     * Port 0 lets the server take any free port, and the endpoint is built from the port it got.
     */
    private val server = UpdateServer.start(versionFile, 0).also {
        System.setProperty("renvirio.update.endpoint", "http://127.0.0.1:${it.address.port}${UpdateServer.PATH}")
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("renvirio.update.endpoint")
    }

    private fun release(code: Int, name: String) = Files.writeString(
        versionFile, "versionCode=$code\nversionName=$name\napkUrl=https://updates.example/$name.apk\n",
    )

    @Test
    fun aNewerReleaseIsOfferedAndTheSameOneIsNot() {
        release(10300, "1.3.0")
        // 10300 is above the installed 10200, so a full update is offered; the id is given in
        // lower case here and in upper case below.
        val newer = UpdateManager.fetchVersionCheckBlocking("cp-abcdef", 10200, "1.2.0")
        assertTrue(newer is UpdateManager.UpdateDecision.FullUpdateAvailable)
        assertEquals("1.3.0", (newer as UpdateManager.UpdateDecision.FullUpdateAvailable).release.versionName)

        release(10200, "1.2.0")
        // An equal version code yields UpToDate carrying the installed name.
        assertEquals(
            UpdateManager.UpdateDecision.UpToDate("1.2.0"),
            UpdateManager.fetchVersionCheckBlocking("CP-ABCDEF", 10200, "1.2.0"),
        )
    }

    @Test
    fun aServerErrorIsAnErrorDecision() {
        // A path the server does not serve becomes an Error decision.
        System.setProperty("renvirio.update.endpoint", "http://127.0.0.1:${server.address.port}/missing")
        assertTrue(UpdateManager.fetchVersionCheckBlocking("CP-ABCDEF", 10200, "1.2.0") is UpdateManager.UpdateDecision.Error)
    }
}
