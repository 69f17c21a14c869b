/*
 * Runs MainActivity against files written in the app's external Recordings directory, with
 * shadowed media extraction and muxing. The Videos tests create files of known size and modified
 * time, then check the list order, the storage total, preview, share and delete. The trimmer tests
 * register one video and one audio track whose sample bytes encode their index. They then move the
 * range slider through its semantics actions and save. The clip's bytes and sample timestamps are
 * compared with the exact samples expected, and output files are recognised by TRIMMED_PREFIX.
 */
package com.example.screenrecorder.ui

import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.screenrecorder.MainActivity
import com.example.screenrecorder.R
import com.example.screenrecorder.stubs.StandInMuxer
import com.example.screenrecorder.stubs.TimedMediaExtractorShadow
import com.example.screenrecorder.update.AppUpdateManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** J2 (Videos tab) and J3 (Trimmer tab) through MainActivity, on recordings made here. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedMediaExtractorShadow::class, StandInMuxer::class])
class VideosTrimmerTest {
    @get:Rule
    val ui = createEmptyComposeRule()

    @Before
    fun noUpdateServer() {
        AppUpdateManager.updateJsonUrl = "https://localhost:1/version.json"
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Created when the test instance is built, so every test can write its recordings before the
     * activity starts.
     */
    private val dir = File(context.getExternalFilesDir(null), "Recordings").apply { mkdirs() }
    private fun str(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Each file is size zero bytes, dated age milliseconds before a fixed instant, so a smaller
     * age makes a newer file.
     */
    private fun record(name: String, size: Int, age: Long) = File(dir, name).apply {
        writeBytes(ByteArray(size))
        setLastModified(1_700_000_000_000 - age)
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun topOf(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun videosNewestFirstWithBadgesAndActions() {
        // The sizes are 1 MiB, 2 MiB and 0.5 MiB, which total 3.5 MiB and are shown as "3.5 MB".
        record("REC_old.mp4", 1 shl 20, 3000)
        record("HIGHLIGHT_mid.mp4", 2 shl 20, 2000)
        record("${TRIMMED_PREFIX}new.mp4", 1 shl 19, 1000)
        val activity = start()
        ui.onNodeWithText(str(R.string.videos_storage_used, "3.5 MB")).assertExists()
        // Index 0 is the newest card, the trimmed file with the smallest age.
        ui.onAllNodesWithContentDescription(str(R.string.dialog_preview))[0].performClick()
        // Preview starts a chooser, so the VIEW intent is read from its EXTRA_INTENT extra.
        val play = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertTrue(play.data.toString().endsWith("${TRIMMED_PREFIX}new.mp4"))
        ui.onAllNodesWithContentDescription(str(R.string.notif_action_share))[0].performClick()
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString().endsWith("new.mp4"))

        // Two cards fit the test screen: scroll each to the top, check its badge beside its name and
        // the next recording below it.
        val names = listOf("${TRIMMED_PREFIX}new.mp4", "HIGHLIGHT_mid.mp4", "REC_old.mp4")
        val badges = listOf(R.string.videos_badge_trimmed, R.string.videos_badge_highlight, R.string.videos_badge_recording)
        names.indices.forEach { i ->
            ui.onNode(hasScrollToIndexAction()).performScrollToIndex(i)
            // The name and its badge must share a row within 40 px of each other.
            assertEquals(topOf(names[i]), topOf(str(badges[i])), 40f)
            // The last card has no card after it, so only the first two are compared with the next
            // one down.
            if (i < 2) assertTrue(topOf(names[i]) < topOf(names[i + 1]))
        }
    }

    @Test
    fun deleteAsksThenRemovesTheFile() {
        // The file to be deleted is newer, so its delete button is the first one.
        val kept = record("REC_kept.mp4", 10, 2000)
        val gone = record("REC_gone.mp4", 10, 1000)
        start()
        ui.onAllNodesWithContentDescription(str(R.string.notif_action_delete))[0].performClick()
        ui.onNodeWithText(str(R.string.videos_dialog_delete_confirm, gone.name)).assertExists()
        ui.onNodeWithText(str(R.string.dialog_cancel)).performClick()
        assertTrue(gone.exists())

        ui.onAllNodesWithContentDescription(str(R.string.notif_action_delete))[0].performClick()
        // This confirms through the dialog button, which carries the same delete label as the
        // icon.
        ui.onNodeWithText(str(R.string.notif_action_delete)).performClick()
        assertFalse(gone.exists())
        assertTrue(kept.exists())
        ui.onNodeWithText(gone.name).assertDoesNotExist()
        ui.onNodeWithText(kept.name).assertExists()
    }

    // A recording of 5 s: video at 10 frames/s with a key frame each second (4 bytes a frame: its
    // index), audio at 20 samples/s (2 bytes a sample: 100 + its index). Its metadata says [durationMs].
    private fun video(n: Int) = ByteArray(4) { n.toByte() }
    /**
     * Audio bytes start at 100, so no audio sample can be mistaken for a video frame.
     */
    private fun audio(n: Int) = ByteArray(2) { (100 + n).toByte() }

    private fun openTrimmerOnRecording(durationMs: Int): File {
        val source = record("REC_source.mp4", 600, 1000)
        val data = DataSource.toDataSource(source.absolutePath)
        // The video track is 50 frames of 4 bytes, 5 s at 10 frames/s, with a key frame every 10
        // frames.
        ShadowMediaExtractor.addTrack(data, MediaFormat.createVideoFormat("video/avc", 320, 240).apply {
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4)
            setInteger(MediaFormat.KEY_FRAME_RATE, 10)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }, (0 until 50).flatMap { video(it).toList() }.toByteArray())
        // The audio track is 100 samples of 2 bytes, 5 s at 20 samples/s.
        ShadowMediaExtractor.addTrack(data, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1).apply {
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2)
            setInteger(MediaFormat.KEY_FRAME_RATE, 20)
        }, (0 until 100).flatMap { audio(it).toList() }.toByteArray())
        // The duration metadata is set separately from the track lengths, so a test can claim 6 s
        // over 5 s of samples.
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
        start()
        ui.onAllNodesWithContentDescription(str(R.string.notif_action_trim))[0].performClick()
        // The expected label is built as 0:0S.0, which only holds for whole-second durations under
        // 10 s.
        ui.onNodeWithText(str(R.string.trimmer_clip_duration, "0:0${durationMs / 1000}.0")).assertExists()
        return source
    }

    private fun setRange(startMs: Float, endMs: Float) {
        // The two range-slider thumbs are the only nodes carrying progress range info; index 0 is
        // the start and index 1 is the end.
        val thumbs = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        thumbs[1].performSemanticsAction(SemanticsActions.SetProgress) { it(endMs) }
        thumbs[0].performSemanticsAction(SemanticsActions.SetProgress) { it(startMs) }
    }

    private fun saveClip(): File {
        ui.onNodeWithText(str(R.string.trimmer_btn_save)).performScrollTo().performClick()
        // The copy runs on Dispatchers.IO; idling the main looper lets its result come back.
        repeat(250) { if (ShadowToast.getTextOfLatestToast() == null) Thread.sleep(20).also { ui.waitForIdle() } }
        assertEquals(str(R.string.trimmer_success), ShadowToast.getTextOfLatestToast())
        // The output is the only file in the directory with the trimmed prefix.
        return dir.listFiles()!!.single { it.name.startsWith(TRIMMED_PREFIX) }
    }

    /**
     * Expected bytes are all chosen video frames followed by all chosen audio samples.
     */
    private fun samples(video: IntRange, audio: IntRange) =
        (video.flatMap { video(it).toList() } + audio.flatMap { audio(it).toList() }).toByteArray()

    @Test
    fun trimFromNonKeyFrameKeepsFromThePreviousKeyFrameThroughEnd() {
        openTrimmerOnRecording(5000)
        // 1500 to 3200 ms gives 1.7 s, which the duration label shows as 0:01.7.
        setRange(1500f, 3200f)
        ui.onNodeWithText(str(R.string.trimmer_clip_duration, "0:01.7")).assertExists()
        val clip = saveClip()
        // From the key frame at 1.0 s (video 10, audio 20) through 3.2 s (video 32, audio 64).
        assertArrayEquals(samples(10..32, 20..64), clip.readBytes())
        // Timestamps from zero at that key frame: 0 to 2.2 s in both tracks, the first a key frame.
        val muxed = StandInMuxer.of(clip)!!
        // Both tracks must be shifted by the same 1.0 s, so each runs from 0 to 2.2 s.
        listOf("video/", "audio/").forEach { mime ->
            assertEquals(listOf(0L, 2_200_000L), muxed.samplesOf(mime).run { listOf(first().ptsUs, last().ptsUs) })
        }
        // The first video sample keeps its key-frame flag, so the clip starts decodable.
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, muxed.samplesOf("video/").first().flags)
        // The saved clip also appears in the Videos tab under its own name.
        ui.onNodeWithContentDescription(str(R.string.tab_videos)).performClick()
        ui.onNodeWithText(clip.name).assertExists()
    }

    @Test
    fun trimEndPastTheLastSampleStopsAtIt() {
        openTrimmerOnRecording(6000)
        // The start at 2.0 s falls on a key frame, at video frame 20 and audio sample 40. The 6 s
        // end lies past the last samples, frame 49 and sample 99, so the clip stops there.
        setRange(2000f, 6000f)
        assertArrayEquals(samples(20..49, 40..99), saveClip().readBytes())
    }

    @Test
    fun endNotAfterStartCannotBeSaved() {
        openTrimmerOnRecording(5000)
        // A range whose end equals its start keeps Save disabled.
        setRange(2500f, 2500f)
        ui.onNodeWithText(str(R.string.trimmer_btn_save)).assertIsNotEnabled()
    }
}
