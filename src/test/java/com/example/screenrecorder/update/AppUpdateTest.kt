/*
 * Runs the app's update flow under Robolectric: @Before points AppUpdateManager at this test's
 * UpdateServerStub, each test launches MainActivity, and its startup check finds version 4 and
 * shows the Compose dialog, which the tests read by its Thai texts. The server sends a
 * 300,000-byte APK, so the cached copy can be compared byte for byte. AppUpdateManager and its
 * updateState are shared by the whole process, so @After must bring them back to Idle before the
 * next test starts. The check and the download finish on other threads, so every UI expectation
 * goes through waitFor instead of a single idle wait.
 */
package com.example.screenrecorder.update

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.screenrecorder.MainActivity
import com.example.screenrecorder.R
import com.example.screenrecorder.stubs.UpdateServerStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** J7: the update check, dialog, download and install step against the HTTPS stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each byte is its index truncated to a byte, so the pattern repeats every 256 bytes and a
     * truncated or shifted download fails assertArrayEquals.
     */
    private val apk = ByteArray(300_000) { it.toByte() }
    private val server = UpdateServerStub(apk).apply { trustItsCertificate() }
    private val newVersion = "มีเวอร์ชันใหม่พร้อมใช้งาน"

    @Before
    fun pointAtStandIn() {
        // Set before any launch so the automatic check MainActivity runs at startup reaches this
        // test's server.
        AppUpdateManager.updateJsonUrl = server.versionUrl
    }

    @After
    fun backToIdle() {
        // AppUpdateManager is process-wide: a manual check that finds nothing newer leaves it idle.
        server.status = 200
        server.latestVersionCode = 3
        // Status goes back to 200 first, so a test that set 500 cannot make this cleanup check
        // fail. Version 3 installed against latest 3 is not newer, so the check ends Idle even if
        // a test left a dialog or a finished download open.
        runBlocking { AppUpdateManager.checkForUpdate(app, 3, isManualCheck = true) }
        server.close()
    }

    /**
     * Returns false on zero matches, unlike assertExists, and accepts several matches, so it can
     * be polled in either direction.
     */
    private fun shows(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls every 20 ms and lets Compose settle after each sleep. The deadline is checked before
     * sleeping, so a condition that is already true returns at once, and one never met fails with
     * "timed out" after about 15 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            ui.waitForIdle()
        }
    }

    /** Launches MainActivity, whose automatic check finds version 4 on the server. */
    private fun launchToUpdateDialog() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { waitFor { shows(newVersion) } }

    @Test
    fun laterKeepsTheAutomaticCheckQuietWhileAManualCheckShowsIt() {
        val activity = launchToUpdateDialog()
        // Dismiss the update without installing. Waiting until the text is gone keeps the final
        // waitFor from matching this first dialog.
        ui.onNodeWithText("ไว้ทีหลัง").performClick()
        waitFor { !shows(newVersion) }
        // MainActivity's automatic check passes over the dismissed version...
        assertNull(runBlocking { AppUpdateManager.checkForUpdate(activity, 3, isManualCheck = false) })
        assertEquals(UpdateUiState.Idle, AppUpdateManager.updateState.value)
        // ...while the support card's manual check shows it again.
        ui.onNodeWithContentDescription(activity.getString(R.string.tab_support)).performClick()
        // performScrollTo brings the item into the visible part of the list before the click.
        ui.onNodeWithText(activity.getString(R.string.support_item_check_update_title)).performScrollTo().performClick()
        waitFor { shows(newVersion) }
    }

    @Test
    fun aForcedUpdateCannotBeDismissed() {
        // Set before the launch because the automatic check runs during setup() and reads the flag
        // there.
        server.isForceUpdate = true
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { shows("จำเป็นต้องอัปเดตแอป") }
        // The forced dialog offers no dismiss button.
        assertFalse(shows("ไว้ทีหลัง"))
        // Back goes to the platform dialog that hosts the Compose content. A forced dialog has to
        // ignore it, so the same text must still be shown after idling.
        ShadowDialog.getLatestDialog().onBackPressed()
        ui.waitForIdle()
        assertTrue(shows("จำเป็นต้องอัปเดตแอป"))
    }

    @Test
    fun updateDownloadsIntoCacheWithProgressAndReachesTheInstaller() {
        // Reports that the app may install packages, so the flow continues to the installer intent
        // checked below.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = launchToUpdateDialog()
        val progress = mutableListOf<Float>()
        // Dispatchers.Unconfined resumes the collector on the emitting thread, so Downloading
        // values are recorded as they are set. A StateFlow can still conflate fast updates, so
        // only the first value (0) and the last value (1) are asserted.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            AppUpdateManager.updateState.collect { if (it is UpdateUiState.Downloading) progress += it.progress }
        }
        ui.onNodeWithText("อัปเดตเลย").performClick()
        waitFor { shows("ดาวน์โหลดสำเร็จแล้ว!") }
        watch.cancel()
        assertEquals(0f, progress.first())
        assertEquals(1f, progress.last())
        // The file name is built from version 4 and kept in cacheDir/updates.
        assertArrayEquals(apk, File(activity.cacheDir, "updates/z_recorder_v4.apk").readBytes())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer receives a content URI from the app's FileProvider authority, not a file
        // path.
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        // Not forced: back closes the finished-download dialog.
        ShadowDialog.getLatestDialog().onBackPressed()
        waitFor { !shows("ดาวน์โหลดสำเร็จแล้ว!") }
        assertEquals(UpdateUiState.Idle, AppUpdateManager.updateState.value)
    }

    @Test
    fun anHttpApkUrlEndsInTheErrorDialog() {
        // Only the APK link becomes plain HTTP and the version JSON URL keeps HTTPS, so the check
        // succeeds and the failure happens at the download step.
        server.apkUrl = server.apkUrl.replace("https:", "http:")
        val activity = launchToUpdateDialog()
        ui.onNodeWithText("อัปเดตเลย").performClick()
        waitFor { shows("ลิงก์ดาวน์โหลดไม่ถูกต้อง") }
        // The link is refused before any file work, so the updates folder is never created.
        assertFalse(File(activity.cacheDir, "updates").exists())
        ui.onNodeWithText("ปิด").performClick()
        waitFor { !shows("อัปเดตไม่สำเร็จ") }
    }

    @Test
    fun aServerErrorEndsInTheErrorDialog() {
        launchToUpdateDialog()
        // Set after the launch so the version check still gets 200 and only the APK request gets
        // 500.
        server.status = 500
        ui.onNodeWithText("อัปเดตเลย").performClick()
        waitFor { shows("ดาวน์โหลดไม่สำเร็จ (HTTP 500)") }
    }
}
