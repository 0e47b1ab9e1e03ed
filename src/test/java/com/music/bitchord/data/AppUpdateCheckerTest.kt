/*
 * Checks the in-app update path from start to finish. With StandInServer running,
 * downloadUpdateApk must save the feed's APK bytes under the app's files directory and then start
 * the system installer on that file. The test reads the saved file back and inspects the intent
 * that Robolectric recorded as started.
 */
package com.music.bitchord.data

import android.content.Intent
import com.music.bitchord.downloadUpdateApk
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer
import stubs.server.UpdateFeedStandIn

@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckerTest {
    @Test
    fun theUpdateDownloadLeavesTheApkInStorageForTheInstaller() = runBlocking {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        downloadUpdateApk(app)

        // The APK is expected at filesDir/updates/<apkName>, so moving where downloadUpdateApk
        // writes breaks this lookup.
        val apk = File(app.filesDir, "updates/${UpdateFeedStandIn.apkName}")
        assertArrayEquals(UpdateFeedStandIn.apk, apk.readBytes())
        // nextStartedActivity takes the next intent recorded as started; if none was started, the
        // action check below fails on null.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // A content scheme means the installer gets a content URI for the file rather than a plain
        // file path.
        assertEquals("content", install.data!!.scheme)
    }
}
