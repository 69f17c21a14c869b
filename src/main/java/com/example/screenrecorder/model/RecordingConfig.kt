/*
 * Holds every recording setting as one immutable, serializable value object whose parameters all
 * have defaults, so callers can build it directly or derive variants with the data-class copy. It
 * also exposes bitrates converted to bits per second and a rough storage estimate. The companion
 * factory swaps in the device's real width and height.
 */
package com.example.screenrecorder.model

import android.content.Context
import com.example.screenrecorder.engine.UniversalCodecHelper
import java.io.Serializable

/**
 * Pure-Kotlin recording configuration.
 * Every field has a sensible default so RecordingConfig() works out of the box.
 */
data class RecordingConfig(

    // ── Video ─────────────────────────────────────────────────────────────────
    val width:     Int   = 1080,
    val height:    Int   = 2400,
    val useDeviceResolution: Boolean = true,
    val fps:       Int   = 60,
    val videoBitrateMbps: Float = 16.0f,
    val iFrameIntervalSec: Int = 2,
    val codec:     VideoCodec = VideoCodec.H264,
    val bitrateMode: BitrateMode = BitrateMode.VBR,
    val isConstantFrameRate: Boolean = true,

    // ── Audio ─────────────────────────────────────────────────────────────────
    val audioSource: AudioSource = AudioSource.defaultSupportedSource,
    val audioSampleRateHz: Int = 48000,
    val audioBitrateKbps: Int = 192,
    val audioChannels: Int = 2,
    val audioEncoder: AudioEncoder = AudioEncoder.AAC,
    val internalVolumeGain: Float = 1.0f,
    val micVolumeGain: Float = 1.0f,
    val isAutoDuckingEnabled: Boolean = false,
    val duckingLevel: Float = 0.3f,

    // ── Timing ────────────────────────────────────────────────────────────────
    val countdownSec: Int = 3,

    // ── Features ──────────────────────────────────────────────────────────────
    val isReplayBufferEnabled: Boolean = false,
    val replayDurationSec: Int = 60,
    val showFloatingControls: Boolean = true,

    // ── Storage ───────────────────────────────────────────────────────────────
    val customStorageTreeUri: String? = null,
    val customStorageLabel: String? = null,
    val autoSplitFileSizeMb: Int = 0,
    val isAsyncAudioVideoFix: Boolean = false,
    val fileNamePattern: String = "yyyy_MM_dd_HH_mm_ss",

    // ── View & UI ─────────────────────────────────────────────────────────────
    val orientation: VideoOrientation = VideoOrientation.AUTO,
    val stopOption: StopOption = StopOption.NOTIFICATION_OR_FLOAT,
    val pauseOnScreenOff: Boolean = false,
    val recordingEngine: RecordingEngine = RecordingEngine.ADVANCED,
    val screenshotFormat: ScreenshotFormat = ScreenshotFormat.JPG,
    val screenshotQuality: Int = 90,

    // ── Theme & Locale ────────────────────────────────────────────────────────
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val languageCode: String = "system",

) : Serializable {
    // Converts megabits to bits per second, with toInt truncating any fraction; for example, the
    // default 16.0f becomes 16,000,000.
    val videoBitrateBps: Int get() = (videoBitrateMbps * 1_000_000).toInt()
    // Converts kilobits to bits per second; for example, the default 192 becomes 192,000.
    val audioBitrateBps: Int get() = audioBitrateKbps * 1_000
    
    // Gives decimal megabytes per minute from the configured bitrates alone, so container overhead
    // and the effect of the bitrate mode are not counted.
    fun estimateMbPerMinute(): Float {
        // Bitrate times 60 seconds, divided by 8 bits per byte; the default of 16 Mbps gives 120
        // MB.
        val videoMB = (videoBitrateMbps * 60f) / 8f
        // Audio adds nothing when the source is NONE; otherwise the default of 192 kbps gives 1.44
        // MB, for a total of 121.44 MB.
        val audioMB = if (audioSource == AudioSource.NONE) 0f else (audioBitrateKbps / 1000f * 60f) / 8f
        return videoMB + audioMB
    }

    companion object {
        fun defaultForDevice(context: Context): RecordingConfig {
            // Only width and height come from the helper's pair; every other field keeps its
            // constructor default.
            val (w, h) = UniversalCodecHelper.getDeviceResolution(context)
            return RecordingConfig(
                width  = w,
                height = h
            )
        }
    }
}
