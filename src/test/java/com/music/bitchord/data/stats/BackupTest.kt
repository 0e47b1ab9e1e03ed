/*
 * Tests the backup export and import of monthly listening records through content URIs.
 * Robolectric's shadow content resolver maps each URI to a file in the cache directory. The first
 * test records plays, exports them, deletes the records file to act as a fresh install, imports,
 * and checks that the months come back equal. The second test imports a cut-off JSON file and
 * checks the failure status.
 */
package com.music.bitchord.data.stats

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.music.bitchord.ui.screens.exportBackup
import com.music.bitchord.ui.screens.importBackup
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A document the user picks in the system's file picker, kept in a file here. */
    private fun document(name: String): Pair<Uri, File> {
        // The URI is only a key that the shadow resolver maps to the suppliers below, so nothing
        // touches real external storage.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F$name")
        val file = File(app.cacheDir, name)
        // Each supplier opens a new stream on each call, so an export writes the file and a later
        // import reads the same file.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        return uri to file
    }

    /**
     * Calendar months count from 0, hence month - 1. The 15th keeps the instant well inside the
     * month.
     */
    private fun at(year: Int, month: Int) = Calendar.getInstance().apply { set(year, month - 1, 15) }.timeInMillis

    @Test
    fun anExportImportedOnAFreshInstallBringsTheMonthsBack() = runBlocking {
        ListeningRecord.add(app, 180_000, at(2025, 1))
        ListeningRecord.add(app, 200_000, at(2025, 1))
        ListeningRecord.add(app, 90_000, at(2025, 3))
        val recorded = ListeningRecord.months(app)
        // Both January plays fold into one month: count 2 and 180000 + 200000 = 380000 ms.
        assertEquals(ListeningRecord.Month(2, 380_000), recorded["2025-01"])

        val (backup) = document("backup.json")
        val status = mutableStateOf("")
        exportBackup(app, backup, status)
        // January and March give 2 months.
        assertEquals("Exported 2 months", status.value)

        // Deleting the records file leaves the months empty, as on a new install.
        File(app.filesDir, "listening_record.json").delete()
        assertTrue(ListeningRecord.months(app).isEmpty())
        importBackup(app, backup, status)
        assertEquals("Imported 2 months from robolectric", status.value)
        assertEquals(recorded, ListeningRecord.months(app))
    }

    @Test
    fun aBrokenFileGivesTheFailureText() = runBlocking {
        val (uri, file) = document("broken.json")
        // The JSON stops in the middle of a key, so parsing cannot succeed.
        file.writeText("{\"from\": \"phone\", \"mon")
        val status = mutableStateOf("")
        importBackup(app, uri, status)
        assertTrue(status.value, status.value.startsWith("Import failed: "))
        // The failed import leaves no months behind.
        assertTrue(ListeningRecord.months(app).isEmpty())
    }
}
