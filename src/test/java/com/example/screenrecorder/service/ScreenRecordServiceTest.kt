/*
 * Runs ScreenRecordService end to end under Robolectric, with the shadows listed in @Config and
 * DeviceStandIns for the screen, encoders, audio and capture grant. Frames come from real encoder
 * threads while the main looper is stepped by hand. Tests start the service with a START intent
 * carrying a grant and a config. Later commands go through send, as the notification, capsule and
 * app would deliver them. Results are read from recordingState, the files under Recordings and
 * Screenshots, and StandInMuxer's record of tracks and samples. Notifications, toasts and
 * MediaStore inserts are checked too. run and waitFor move real time and the looper together,
 * since both the timers and the encoder output depend on it.
 */
package com.example.screenrecorder.service

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.example.screenrecorder.MainActivity
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingEngine
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.model.ScreenshotFormat
import com.example.screenrecorder.model.StopOption
import com.example.screenrecorder.stubs.DeviceStandIns
import com.example.screenrecorder.stubs.StandInAudioService
import com.example.screenrecorder.stubs.StandInEncoder
import com.example.screenrecorder.stubs.StandInFolderProvider
import com.example.screenrecorder.stubs.StandInMediaRecorder
import com.example.screenrecorder.stubs.StandInMuxer
import com.example.screenrecorder.stubs.StandInScreen
import com.example.screenrecorder.stubs.StandInVirtualDisplay
import com.example.screenrecorder.update.AppUpdateManager
import com.example.screenrecorder.util.AppPreferences
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** J9-J12 through the device stand-ins of stubs/ (screen, encoders, microphone, capture grant). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInEncoder::class, StandInMuxer::class, StandInMediaRecorder::class, StandInVirtualDisplay::class, StandInAudioService::class])
class ScreenRecordServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, since each test has its own external files folder.
     */
    private val recordings get() = File(app.getExternalFilesDir(null), "Recordings")
    /**
     * A small 320 by 480 frame with a key frame every second and no countdown, so recording starts
     * at once. Tests copy this config and vary it.
     */
    private val config = RecordingConfig(width = 320, height = 480, fps = 30, iFrameIntervalSec = 1, countdownSec = 0,
        audioSource = AudioSource.MIC, recordingEngine = RecordingEngine.ADVANCED)
    private var service: ServiceController<ScreenRecordService>? = null
    private var main: ActivityController<MainActivity>? = null
    /**
     * The state flow lives in ScreenRecordService's companion, so it shows whichever service ran
     * last.
     */
    private val state get() = ScreenRecordService.recordingState.value

    @Before
    fun setUp() {
        // Installs DeviceStandIns for the application before any service or activity is built.
        DeviceStandIns.install(app)
        // Both permissions are granted, so neither the activity nor the service stops to ask.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        AppUpdateManager.updateJsonUrl = "http://localhost:1/version.json"
        // FileProvider keeps its roots in a static cache, while every test has its own files folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun tearDown() {
        service?.destroy()
        // A live MainActivity would go on composing the service's state in later tests.
        main?.destroy()
    }

    /** Real time for the encoder threads, with the main looper's clock moving along. */
    private fun run(ms: Long) {
        val start = System.nanoTime()
        var done = 0L
        // Sleeps in 10 ms steps and idles the main looper by the real time passed, capped at ms.
        // Both clocks have moved exactly ms once the loop ends; for example, run(25) idles about
        // 10, 10 and 5 ms.
        while (done < ms) {
            Thread.sleep(10)
            val now = minOf(ms, (System.nanoTime() - start) / 1_000_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done))
            done = now
        }
    }

    private fun waitFor(what: () -> Boolean) {
        // At least 500 rounds of 20 ms, about ten seconds, before the test fails as timed out.
        repeat(500) { if (what()) return else run(20) }
        throw AssertionError("timed out")
    }

    private fun start(c: RecordingConfig = config, intent: Intent = Intent(app, ScreenRecordService::class.java)
        .setAction(ScreenRecordService.ACTION_START).putExtra(ScreenRecordService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
        .putExtra(ScreenRecordService.EXTRA_RESULT_DATA, DeviceStandIns.grant()).putExtra(ScreenRecordService.EXTRA_CONFIG, c)) {
        // Start id 1. send uses 2 for every later command.
        service = Robolectric.buildService(ScreenRecordService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * ACTION_TRIGGER_RECORD makes MainActivity ask for capture consent on launch. The controller
     * is kept so tearDown can destroy it.
     */
    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_TRIGGER_RECORD)).also { main = it }.setup().get()

    /** As the notification's buttons, the capsule and the app deliver it. */
    private fun send(intent: Intent) = service!!.get().onStartCommand(intent, 0, 2)
    /**
     * Builds an intent that has only the action set.
     */
    private fun send(action: String) = send(Intent(action))

    private fun stopAndWait(): List<File> {
        send(ScreenRecordService.ACTION_STOP)
        waitFor { state == RecordingState.IDLE }
        // Sorted by name, so parts come out in a stable order.
        return recordings.listFiles().orEmpty().sortedBy { it.name }
    }

    /**
     * The latest posted notification whose title starts with the prefix. Titles that carry a
     * running timer are matched by their first word.
     */
    private fun notification(title: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .lastOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith(title) }

    /**
     * Throws a NullPointerException if StandInMuxer holds no record for the file.
     */
    private fun videoOf(file: File) = StandInMuxer.of(file)!!.samplesOf("video/")

    @Test
    fun recordFromTheAppStopSaveExportAndNotify() {
        // A size past the encoder's 3840x2176: START carries the config the codec check gave.
        val big = config.copy(useDeviceResolution = false, width = 4320, height = 7680)
        // Saved as preferences, since the activity reads the config from there.
        AppPreferences.saveConfig(app, big)
        val activity = startMain()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, DeviceStandIns.grant())
        main!!.pause().stop() // moveTaskToBack: the app leaves the screen while it records
        // Taken before recording, so the later check sees a new event rather than one left by an
        // earlier test.
        val savedEvent = ScreenRecordService.newVideoSavedEvent.value
        val startIntent = shadowOf(app).nextStartedService
        @Suppress("DEPRECATION")
        assertEquals(big.copy(width = 2160, height = 3840), startIntent.getSerializableExtra(ScreenRecordService.EXTRA_CONFIG))
        start(intent = startIntent)
        waitFor { state == RecordingState.RECORDING }
        // Two spaces separate the state from the mm:ss timer.
        assertEquals("Recording  00:00", notification("Recording")!!.extras.getString(Notification.EXTRA_TITLE))
        run(1500)
        // stopRecordingService starts the service with a stop intent, which send then hands to the
        // running instance.
        activity.stopRecordingService()
        send(shadowOf(app).nextStartedService)
        waitFor { state == RecordingState.IDLE }

        val file = recordings.listFiles()!!.single()
        val muxed = StandInMuxer.of(file)!!
        assertTrue(muxed.stopped)
        assertEquals(listOf("video/avc", "audio/mp4a-latm"), muxed.tracks.map { it.getString("mime") })
        assertEquals(2160, muxed.tracks[0].getInteger("width"))
        val video = videoOf(file)
        // 1.5 s at 30 fps is 45 frames, so 25 leaves room for a slow start.
        assertTrue(video.size >= 25)
        assertTrue(video.first().flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
        // Audio runs past one second, so the microphone track kept pace with the video.
        assertTrue(muxed.samplesOf("audio/").last().ptsUs > 1_000_000)
        // The file's length equals the sum of sample sizes, so only sample bytes are in it.
        assertEquals(muxed.samples.sumOf { it.size.toLong() }, file.length())

        // Exported to MediaStore under Movies/ScreenRecorder.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(file.name, insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Movies/ScreenRecorder", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        // The app is told to reload; the saved notification trims, shares and deletes.
        assertTrue(ScreenRecordService.newVideoSavedEvent.value != savedEvent)
        val saved = notification("Video saved")!!
        // The action order is fixed, and the trim, share and delete lookups below index into it.
        assertEquals(listOf("Share", "Delete", "Trim"), saved.actions.map { it.title.toString() })
        val trim = shadowOf(saved.actions[2].actionIntent).savedIntent
        assertEquals(MainActivity.ACTION_OPEN_TRIMMER, trim.action)
        assertEquals(file.absolutePath, trim.getStringExtra(MainActivity.EXTRA_VIDEO_PATH))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(saved.actions[0].actionIntent).savedIntent.action)
        // Delete is delivered to the service, which removes the file and toasts.
        send(shadowOf(saved.actions[1].actionIntent).savedIntent)
        assertFalse(file.exists())
        assertEquals("Video deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun consentRefusedStartsNothing() {
        val activity = startMain()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled consent shows this fixed text and sends no START.
        assertEquals("ยกเลิกการอนุญาตบันทึกหน้าจอ", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(RecordingState.IDLE, state)
    }

    @Test
    fun recreatedActivityDoesNotAskForCaptureAgain() {
        startMain()
        assertTrue(shadowOf(app).nextStartedActivity != null) // the consent
        main!!.recreate() // e.g. a system theme switch
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun replayBufferSavesTheLastSecondsAsHighlight() {
        start(config.copy(isReplayBufferEnabled = true, replayDurationSec = 2))
        // Replay mode reports REPLAY_BUFFERING instead of RECORDING.
        waitFor { state == RecordingState.REPLAY_BUFFERING }
        run(3500)
        send(ScreenRecordService.ACTION_SAVE_REPLAY)
        // The save ends with this toast, so the test polls for it.
        waitFor { ShadowToast.getTextOfLatestToast() == "Highlight saved" }
        val highlight = recordings.listFiles()!!.single()
        assertTrue(highlight.name.startsWith("HIGHLIGHT_"))
        val video = videoOf(highlight)
        assertTrue(video.first().flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
        // Kept: at most the last two seconds, from a key frame (one a second), not the 3.5 s recorded.
        assertTrue(video.last().ptsUs in 900_000..2_100_000)
        assertTrue(StandInMuxer.of(highlight)!!.samplesOf("audio/").isNotEmpty())
        assertEquals(RecordingState.REPLAY_BUFFERING, state)
        // Stopping adds no full recording, so the highlight is the only file.
        assertEquals(listOf(highlight), stopAndWait())
    }

    @Test
    fun screenshotsArePngOrJpgOfTheScreen() {
        // A 3 s countdown means nothing is captured yet, so a screenshot sent at once fails with a
        // notification.
        start(config.copy(countdownSec = 3))
        send(ScreenRecordService.ACTION_SCREENSHOT)
        assertEquals("Could not take the screenshot", notification("Could")!!.extras.getString(Notification.EXTRA_TITLE))
        service!!.destroy()
        val shots = File(app.getExternalFilesDir(null), "Screenshots")
        // A solid colour for the screen, whose channels 0x20, 0x40 and 0xC0 are checked below.
        StandInScreen.color = 0xFF2040C0.toInt()
        for (format in ScreenshotFormat.entries) {
            // Only recordings are cleared. The Screenshots folder keeps one file per format, hence
            // the count of ordinal + 1.
            recordings.deleteRecursively()
            start(config.copy(screenshotFormat = format, screenshotQuality = 80))
            run(800)
            send(ScreenRecordService.ACTION_SCREENSHOT)
            waitFor { shots.listFiles().orEmpty().size == format.ordinal + 1 }
            val framesAtShot = videoOf(recordings.listFiles()!!.single()).size
            run(800)
            // The recording goes on after the shot.
            assertTrue(videoOf(recordings.listFiles()!!.single()).size > framesAtShot + 10)
            stopAndWait()
            // The extension is the format's name in lower case.
            val file = shots.listFiles()!!.single { it.extension == format.name.lowercase() }
            // Native graphics mode lets BitmapFactory decode the real PNG or JPEG bytes and return
            // their actual pixels.
            val bitmap = BitmapFactory.decodeByteArray(file.readBytes(), 0, file.length().toInt())
            // Screenshots have the recorded size, 320 by 480.
            assertEquals(320 to 480, bitmap.width to bitmap.height)
            val px = bitmap.getPixel(100, 100)
            // Each channel must be within 4 of the source, which leaves room for JPEG loss at
            // quality 80.
            assertTrue(Integer.toHexString(px), listOf(px shr 16 and 255, px shr 8 and 255, px and 255)
                .zip(listOf(0x20, 0x40, 0xC0)).all { (a, b) -> kotlin.math.abs(a - b) <= 4 })
        }
        // The saved-screenshot event is published for the app.
        assertTrue(ScreenRecordService.newScreenshotSavedEvent.value != null)
    }

    @Test
    fun countdownCanBeCancelled() {
        start(config.copy(countdownSec = 3))
        // The start command sets the countdown state at once.
        assertEquals(RecordingState.COUNTDOWN, state)
        assertEquals("Starting… 3", notification("Starting")!!.extras.getString(Notification.EXTRA_TITLE))
        run(1000)
        // One second of main looper time lowers the title from 3 to 2.
        assertEquals("Starting… 2", notification("Starting")!!.extras.getString(Notification.EXTRA_TITLE))
        send(ScreenRecordService.ACTION_CANCEL_COUNTDOWN)
        assertEquals("Countdown cancelled", ShadowToast.getTextOfLatestToast())
        assertEquals(RecordingState.IDLE, state)
        // Past the point where the countdown would have ended, the state is still idle and nothing
        // was recorded.
        run(3000)
        assertEquals(RecordingState.IDLE, state)
        assertTrue(recordings.listFiles().orEmpty().isEmpty())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun saveReplayWithNothingRunningEndsTheService() {
        // SAVE_REPLAY is the first command, with no buffer running.
        start(intent = Intent(app, ScreenRecordService::class.java).setAction(ScreenRecordService.ACTION_SAVE_REPLAY))
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertEquals(RecordingState.IDLE, state)
    }

    @Test
    fun pausedTimeIsNotCounted() {
        val began = System.nanoTime()
        start()
        // 1.05 s, so the paused title shows 00:01 in whole seconds.
        run(1050)
        send(ScreenRecordService.ACTION_PAUSE)
        val pausedAt = System.nanoTime()
        assertEquals(RecordingState.PAUSED, state)
        assertEquals("Paused  00:01", notification("Paused")!!.extras.getString(Notification.EXTRA_TITLE))
        run(2000)
        val pausedNs = System.nanoTime() - pausedAt
        send(ScreenRecordService.ACTION_RESUME)
        assertEquals("Recording resumed", ShadowToast.getTextOfLatestToast())
        run(1000)
        // 1.05 s + 1 s = 2.05 s counted, shown as 2, so the 2 s pause is left out.
        assertEquals(2, ScreenRecordService.durationFlow.value)
        val video = videoOf(stopAndWait().single())
        // No longer than the time from start to stopped less the pause (frames go on until the encoder ends), no hole.
        val recordedUs = (System.nanoTime() - began - pausedNs) / 1000
        assertTrue("${video.last().ptsUs} of $recordedUs", video.last().ptsUs in 1_500_000..recordedUs)
        // No step between frames reaches 0.6 s, so the 2 s pause left no gap.
        assertTrue(video.zipWithNext().all { (a, b) -> b.ptsUs - a.ptsUs < 600_000 })
    }

    @Test
    fun autoSplitStartsANewFileAtTheSizeForBothEngines() {
        for (engine in listOf(RecordingEngine.ADVANCED, RecordingEngine.DEFAULT)) {
            recordings.deleteRecursively()
            // 16 Mbps is 2 MB a second, so 1 MB parts.
            start(config.copy(recordingEngine = engine, autoSplitFileSizeMb = 1))
            // 2.6 s at about 2 MB a second is over 5 MB, enough for several parts.
            run(2600)
            val parts = stopAndWait()
            assertTrue("$engine ${parts.size}", parts.size >= 2)
            for (part in parts) assertTrue(videoOf(part).first().flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
            // Every part but the last passes 1 MiB and ends within 400_000 bytes of it. The last
            // part is whatever remained at stop.
            for (part in parts.dropLast(1)) assertTrue(part.length() in 1024 * 1024..1024 * 1024 + 400_000)
        }
    }

    @Test
    fun screenOffStopsAndSaves() {
        start(config.copy(stopOption = StopOption.SCREEN_OFF))
        run(1000)
        // With SCREEN_OFF as the stop option, this broadcast ends the recording and saves it.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitFor { state == RecordingState.IDLE }
        // 1 s at 30 fps is 30 frames, so 15 allows for start-up.
        assertTrue(videoOf(recordings.listFiles()!!.single()).size >= 15)
    }

    @Test
    fun exportGoesToTheChosenFolder() {
        val folder = File(app.cacheDir, "Movies")
        // StandInFolderProvider.install returns a tree URI for the folder, which becomes the
        // custom storage target.
        start(config.copy(customStorageTreeUri = StandInFolderProvider.install(folder).toString()))
        run(1000)
        val file = stopAndWait().single()
        assertTrue(File(folder, file.name).readBytes().contentEquals(file.readBytes()))
        // With a chosen folder, nothing goes to MediaStore.
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
    }
}
