/*
 * After a restore finishes, creates an empty marker file in the no-backup files directory.
 */
package io.renvirio.companion.core

import android.app.backup.BackupAgentHelper
import java.io.File

class CompanionBackupAgent : BackupAgentHelper() {
    override fun onRestoreFinished() {
        super.onRestoreFinished()
        File(noBackupFilesDir, "garnemex-restore").createNewFile()
    }
}
