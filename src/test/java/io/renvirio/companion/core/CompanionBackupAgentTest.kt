package io.renvirio.companion.core

import android.app.backup.FullBackup
import android.app.backup.FullBackupDataOutput
import android.app.QueuedWork
import android.content.pm.ApplicationInfo
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompanionBackupAgentTest.TarRecorder::class])
class CompanionBackupAgentTest {
    /** Records each file that a full backup writes into its archive, in place of the native tar writer. */
    @Implements(FullBackup::class)
    class TarRecorder {
        companion object {
            val paths = mutableListOf<String>()

            @JvmStatic
            @Implementation
            fun backupToTar(pkg: String?, domain: String?, linkDomain: String?, root: String?, path: String?, output: FullBackupDataOutput?): Int {
                paths += path.orEmpty()
                return 0
            }
        }
    }

    @Test
    fun aFullBackupHoldsTheSettingsAndARestoreLeavesItsMark() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(context.applicationInfo.flags and ApplicationInfo.FLAG_FULL_BACKUP_ONLY != 0)
        resetRepository()
        CatPreferencesRepository.init(context)
        CatPreferencesRepository.update { it.copy(scalePercent = 90) }
        QueuedWork.waitToFinish()
        val agent = Robolectric.buildBackupAgent(CompanionBackupAgent::class.java).create().get()
        // On a device the app's data folder is its credential-protected storage, which the backup
        // reads; Robolectric keeps the two apart, so the saved settings are put where the backup reads.
        val storage = agent.createCredentialProtectedStorageContext().dataDir
        File(context.dataDir, "shared_prefs").copyRecursively(File(storage, "shared_prefs"), overwrite = true)
        File(storage, "no_backup/installation").apply { parentFile!!.mkdirs() }.writeText("id")
        agent.onFullBackup(FullBackupDataOutput(Long.MAX_VALUE))
        assertTrue(TarRecorder.paths.toString(), TarRecorder.paths.any { it.endsWith("shared_prefs/renvirio_companion_prefs_v1.xml") })
        assertTrue(TarRecorder.paths.none { it.contains("no_backup") })

        agent.onRestoreFinished()
        assertTrue(File(agent.noBackupFilesDir, "garnemex-restore").exists())
    }
}
