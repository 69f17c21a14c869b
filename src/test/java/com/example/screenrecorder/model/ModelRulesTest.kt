/*
 * Checks model rules that depend on the platform level or on arithmetic. These are which
 * AudioSource values and default exist per SDK, a RecordingConfig's MB-per-minute estimate, and
 * the unit switching of size texts for videos and screenshots.
 */
package com.example.screenrecorder.model

import android.os.Build
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {

    @Test
    fun audioSourcesOfferInternalCaptureFromAndroid10On() {
        // Under the default Robolectric SDK every source is supported, and internal plus
        // microphone is the default.
        assertEquals(AudioSource.entries, AudioSource.supportedEntries)
        assertEquals(AudioSource.INTERNAL_AND_MIC, AudioSource.defaultSupportedSource)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field shared by later tests in the process. It is therefore lowered
        // to Android 9 only inside try and restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            assertEquals(listOf(AudioSource.NONE, AudioSource.MIC), AudioSource.supportedEntries)
            assertEquals(AudioSource.MIC, AudioSource.defaultSupportedSource)
            // RecordingConfig's default source follows the SDK when the config is built, giving
            // MIC here.
            assertEquals(AudioSource.MIC, RecordingConfig().audioSource)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun estimateCountsVideoAndAudioUnlessSilent() {
        assertEquals(121.44f, RecordingConfig(audioSource = AudioSource.MIC).estimateMbPerMinute(), 0.001f)
        // 8 Mbps for 60 s is 480 Mbit, or 60 MB, and audio NONE adds nothing. In the line above, a
        // 16 Mbps video makes 120 MB, so the extra 1.44 MB is audio at 192 kbps.
        assertEquals(60f, RecordingConfig(videoBitrateMbps = 8f, audioSource = AudioSource.NONE).estimateMbPerMinute(), 0.001f)
    }

    @Test
    fun sizeTextsSwitchUnits() {
        val mb = 1024L * 1024L
        assertEquals("5.0 MB", RecordedVideo(File("a.mp4"), sizeBytes = 5 * mb).formattedSize)
        // Sizes use 1024-based units. 1000 MiB is 0.977 GiB, shown as 0.98 GB, so GB is used
        // already below 1024 MB.
        assertEquals("0.98 GB", RecordedVideo(File("a.mp4"), sizeBytes = 1000 * mb).formattedSize)
        // Screenshots print whole KB, so 2048 bytes is 2 KB. 1_536_000 bytes is 1.46 MiB, rounded
        // to 1.5 MB.
        assertEquals("2 KB", RecordedScreenshot(File("a.png"), sizeBytes = 2048).formattedSize)
        assertEquals("1.5 MB", RecordedScreenshot(File("a.png"), sizeBytes = 1_536_000).formattedSize)
    }
}
