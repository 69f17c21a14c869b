/*
 * Renders the settings screen composable on its own under Robolectric and checks the config it
 * hands to its start callback. The host rule registers a bare ComponentActivity before the compose
 * rule launches one. The start callback records each config and sets the shared Compose state to
 * RECORDING, which recomposes the screen into its recording layout. The first test types
 * out-of-range values into every field and expects each to be clamped to its bound. It then checks
 * the recording status, the elapsed time and the stop button. The second test checks that odd
 * sizes are warned about and rounded down to even.
 */
package com.example.screenrecorder.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.BitrateMode
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.model.VideoCodec
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** CustomRecorderSettingsScreen composed alone: its fields build the RecordingConfig its start button hands on. */
@RunWith(RobolectricTestRunner::class)
class CustomRecorderSettingsScreenTest {
    // createComposeRule starts a bare ComponentActivity, which the app's manifest does not declare.
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        // Runs before each test and ahead of the compose rule, because of the lower order value,
        // so the activity is already registered when the compose rule starts it.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    /**
     * Order 1 puts this rule inside the host rule, so its activity launch always comes after the
     * registration.
     */
    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * Fields the tests never type keep these values, and the expected config is a copy of this
     * one, so these audio settings must come back unchanged.
     */
    private val initial = RecordingConfig(
        audioSource = AudioSource.INTERNAL_AND_MIC, internalVolumeGain = 1.5f, micVolumeGain = 0.5f,
        isAutoDuckingEnabled = true, duckingLevel = 0.2f, isReplayBufferEnabled = false
    )
    /**
     * Every config passed to onStartRecord, in call order; the tests expect exactly one per start
     * tap.
     */
    private val handed = mutableListOf<RecordingConfig>()
    /**
     * Read inside setContent, so the write in onStartRecord triggers recomposition without calling
     * show again.
     */
    private val state = mutableStateOf(RecordingState.IDLE)
    /**
     * Number of onStopRecord calls.
     */
    private var stops = 0

    private fun show() = rule.setContent {
        // A duration of 125 s is shown later as 02:05, that is 2 × 60 + 5.
        CustomRecorderSettingsScreen(
            initialConfig = initial, recordingState = state.value, recordingDurationSec = 125,
            onStartRecord = { handed += it; state.value = RecordingState.RECORDING },
            onStopRecord = { stops++ }
        )
    }

    /**
     * Matches the single editable node whose text contains the label. Matching by label works even
     * after the content is replaced. onNode fails if no node or several nodes match.
     */
    private fun field(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    private fun click(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun fieldsBuildTheClampedConfigAndStopShowsWhileRecording() {
        show()
        // The toggle indices depend on the order of toggleable nodes in the composed tree at the
        // time of the call. The "2 นาที" option that follows appears in the expected config as
        // replayDurationSec 120.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick() // replay on
        click("2 นาที")
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick() // floating bubble off
        // Each value is past a bound and is expected clamped. Width 100 rises to 240 and height
        // 9000 falls to 7680. FPS 500 becomes 240 and bitrate 300 becomes 250. The I-frame
        // interval 99 becomes 10 and the sample rate 200000 becomes 96000. Audio bitrate 1000
        // becomes 512 and the countdown 99 becomes 60.
        field("กว้าง (Width)", "100")
        field("สูง (Height)", "9000")
        field("FPS", "500")
        field("Video Bitrate (Mbps)", "300")
        field("I-Frame (วินาที)", "99")
        click("H.265 (HEVC)")
        click(BitrateMode.CBR.label)
        field("Sample Rate (Hz)", "200000")
        field("Audio Bitrate (Kbps)", "1000")
        field("นับถอยหลังก่อนเริ่ม (วินาที)", "99")
        rule.onNodeWithText("เริ่มบันทึก").performClick()

        // Typing a width and height also turns useDeviceResolution off in the expected config.
        val expected = initial.copy(
            width = 240, height = 7680, useDeviceResolution = false, fps = 240, videoBitrateMbps = 250f,
            iFrameIntervalSec = 10, codec = VideoCodec.H265, bitrateMode = BitrateMode.CBR,
            audioSampleRateHz = 96000, audioBitrateKbps = 512, countdownSec = 60,
            isReplayBufferEnabled = true, replayDurationSec = 120, showFloatingControls = false
        )
        // Comparing whole lists also fails if the start tap handed more than one config.
        assertEquals(listOf(expected), handed)

        // Now recording: the status card with the elapsed time and the stop button replace the start button.
        rule.onNodeWithText("กำลังบันทึกหน้าจอ").assertExists()
        // Shows that recordingDurationSec is formatted as minutes and seconds with two digits
        // each.
        rule.onNodeWithText("02:05").assertExists()
        rule.onNodeWithText("เริ่มบันทึก").assertDoesNotExist()
        // The stop button calls onStopRecord once and does not hand on a config.
        rule.onNodeWithText("หยุดบันทึก").performClick()
        assertEquals(1, stops)
    }

    @Test
    fun oddSizeIsWarnedAndRoundedDownToEven() {
        show()
        // Both sides are odd, so the warning text names both the typed size and the size one less
        // on each side.
        field("กว้าง (Width)", "1081")
        field("สูง (Height)", "1921")
        rule.onNodeWithText("1081x1921 เป็นเลขคี่ ตัวเข้ารหัสต้องการเลขคู่ จะบันทึกที่ 1080x1920").assertExists()
        rule.onNodeWithText("เริ่มบันทึก").performClick()
        // single() fails unless exactly one config was handed; 1081 and 1921 each drop by one to
        // the even number below.
        assertEquals(1080 to 1920, handed.single().let { it.width to it.height })
    }
}
