/*
 * Persists a RecordingConfig to one private SharedPreferences file and rebuilds it from there.
 * saveConfig writes every field under its own key, storing enums by name, and adds a marker key in
 * the same batch. loadConfig returns the device default until that marker exists. After that it
 * reads each key, using the matching default field as the fallback. Enum names that no longer
 * parse fall back through safeValueOf, and a stored audio source the device cannot use is swapped
 * for a supported one. Keys must match exactly in both methods, or saved values are silently
 * replaced by defaults.
 */
package com.example.screenrecorder.util

import android.content.Context
import android.content.SharedPreferences
import com.example.screenrecorder.model.AudioEncoder
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.BitrateMode
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingEngine
import com.example.screenrecorder.model.ScreenshotFormat
import com.example.screenrecorder.model.StopOption
import com.example.screenrecorder.model.ThemeMode
import com.example.screenrecorder.model.VideoCodec
import com.example.screenrecorder.model.VideoOrientation

/**
 * Helper class to read/write [RecordingConfig] to SharedPreferences.
 */
object AppPreferences {
    /**
     * Changing this file name would orphan every saved setting, so loadConfig would return
     * defaults.
     */
    private const val PREFS_NAME = "z_screen_recorder_preferences"

    /**
     * Looks the file up on each call rather than holding a reference, so any Context, including an
     * application context, can be passed in.
     */
    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Writes the whole config in one editor batch. apply() updates memory at once and disk
     * asynchronously, so a later loadConfig in the same process already sees the new values.
     */
    fun saveConfig(context: Context, config: RecordingConfig) {
        getPrefs(context).edit().apply {
            putInt("width", config.width)
            putInt("height", config.height)
            putBoolean("useDeviceResolution", config.useDeviceResolution)
            putInt("fps", config.fps)
            putFloat("videoBitrateMbps", config.videoBitrateMbps)
            putInt("iFrameIntervalSec", config.iFrameIntervalSec)
            // Enums are stored by name, so renaming or removing a constant makes loadConfig fall
            // back to the default for that field.
            putString("codec", config.codec.name)
            putString("bitrateMode", config.bitrateMode.name)
            putBoolean("isConstantFrameRate", config.isConstantFrameRate)

            putString("audioSource", config.audioSource.name)
            putInt("audioSampleRateHz", config.audioSampleRateHz)
            putInt("audioBitrateKbps", config.audioBitrateKbps)
            putInt("audioChannels", config.audioChannels)
            putString("audioEncoder", config.audioEncoder.name)
            putFloat("internalVolumeGain", config.internalVolumeGain)
            putFloat("micVolumeGain", config.micVolumeGain)
            putBoolean("isAutoDuckingEnabled", config.isAutoDuckingEnabled)
            putFloat("duckingLevel", config.duckingLevel)

            putInt("countdownSec", config.countdownSec)
            putBoolean("isReplayBufferEnabled", config.isReplayBufferEnabled)
            putInt("replayDurationSec", config.replayDurationSec)
            putBoolean("showFloatingControls", config.showFloatingControls)

            // When the value is null, putString removes the key, so loadConfig then yields the
            // default config's value for it.
            putString("customStorageTreeUri", config.customStorageTreeUri)
            putString("customStorageLabel", config.customStorageLabel)
            putInt("autoSplitFileSizeMb", config.autoSplitFileSizeMb)
            putBoolean("isAsyncAudioVideoFix", config.isAsyncAudioVideoFix)
            putString("fileNamePattern", config.fileNamePattern)

            putString("orientation", config.orientation.name)
            putString("stopOption", config.stopOption.name)
            putBoolean("pauseOnScreenOff", config.pauseOnScreenOff)

            putString("recordingEngine", config.recordingEngine.name)

            putString("screenshotFormat", config.screenshotFormat.name)
            putInt("screenshotQuality", config.screenshotQuality)

            putString("themeMode", config.themeMode.name)
            putString("languageCode", config.languageCode)

            // loadConfig checks this marker before reading any key. Because it is written in the
            // same batch, it is present exactly when the other keys were saved.
            putBoolean("has_saved_prefs", true)
            apply()
        }
    }

    /**
     * Each key is read with the matching field of the device default as its fallback, so a single
     * missing key does not fail the load; for example, an absent "fps" yields defaultConfig.fps.
     */
    fun loadConfig(context: Context): RecordingConfig {
        val prefs = getPrefs(context)
        // Computed even when saved prefs exist, because it supplies the per-key fallbacks below.
        val defaultConfig = RecordingConfig.defaultForDevice(context)

        // Nothing saved yet, so the device default is returned unchanged.
        if (!prefs.contains("has_saved_prefs")) {
            return defaultConfig
        }

        // Fall back to a supported source when the stored one isn't available on this device
        val rawAudioSource = safeValueOf(prefs.getString("audioSource", null), defaultConfig.audioSource)
        // The support check runs after parsing, so an unparsable name whose default source is also
        // unsupported still ends at defaultSupportedSource.
        val validatedAudioSource = if (rawAudioSource.isSupportedOnDevice()) {
            rawAudioSource
        } else {
            AudioSource.defaultSupportedSource
        }

        return RecordingConfig(
            width = prefs.getInt("width", defaultConfig.width),
            height = prefs.getInt("height", defaultConfig.height),
            useDeviceResolution = prefs.getBoolean("useDeviceResolution", defaultConfig.useDeviceResolution),
            fps = prefs.getInt("fps", defaultConfig.fps),
            videoBitrateMbps = prefs.getFloat("videoBitrateMbps", defaultConfig.videoBitrateMbps),
            iFrameIntervalSec = prefs.getInt("iFrameIntervalSec", defaultConfig.iFrameIntervalSec),
            codec = safeValueOf<VideoCodec>(prefs.getString("codec", null), defaultConfig.codec),
            bitrateMode = safeValueOf<BitrateMode>(prefs.getString("bitrateMode", null), defaultConfig.bitrateMode),
            isConstantFrameRate = prefs.getBoolean("isConstantFrameRate", defaultConfig.isConstantFrameRate),

            audioSource = validatedAudioSource,
            audioSampleRateHz = prefs.getInt("audioSampleRateHz", defaultConfig.audioSampleRateHz),
            audioBitrateKbps = prefs.getInt("audioBitrateKbps", defaultConfig.audioBitrateKbps),
            audioChannels = prefs.getInt("audioChannels", defaultConfig.audioChannels),
            audioEncoder = safeValueOf<AudioEncoder>(prefs.getString("audioEncoder", null), defaultConfig.audioEncoder),
            internalVolumeGain = prefs.getFloat("internalVolumeGain", defaultConfig.internalVolumeGain),
            micVolumeGain = prefs.getFloat("micVolumeGain", defaultConfig.micVolumeGain),
            isAutoDuckingEnabled = prefs.getBoolean("isAutoDuckingEnabled", defaultConfig.isAutoDuckingEnabled),
            duckingLevel = prefs.getFloat("duckingLevel", defaultConfig.duckingLevel),

            countdownSec = prefs.getInt("countdownSec", defaultConfig.countdownSec),
            isReplayBufferEnabled = prefs.getBoolean("isReplayBufferEnabled", defaultConfig.isReplayBufferEnabled),
            replayDurationSec = prefs.getInt("replayDurationSec", defaultConfig.replayDurationSec),
            showFloatingControls = prefs.getBoolean("showFloatingControls", defaultConfig.showFloatingControls),

            customStorageTreeUri = prefs.getString("customStorageTreeUri", defaultConfig.customStorageTreeUri),
            customStorageLabel = prefs.getString("customStorageLabel", defaultConfig.customStorageLabel),
            autoSplitFileSizeMb = prefs.getInt("autoSplitFileSizeMb", defaultConfig.autoSplitFileSizeMb),
            isAsyncAudioVideoFix = prefs.getBoolean("isAsyncAudioVideoFix", defaultConfig.isAsyncAudioVideoFix),
            fileNamePattern = prefs.getString("fileNamePattern", defaultConfig.fileNamePattern) ?: defaultConfig.fileNamePattern,

            orientation = safeValueOf<VideoOrientation>(prefs.getString("orientation", null), defaultConfig.orientation),
            stopOption = safeValueOf<StopOption>(prefs.getString("stopOption", null), defaultConfig.stopOption),
            pauseOnScreenOff = prefs.getBoolean("pauseOnScreenOff", defaultConfig.pauseOnScreenOff),

            recordingEngine = safeValueOf<RecordingEngine>(prefs.getString("recordingEngine", null), defaultConfig.recordingEngine),

            screenshotFormat = safeValueOf<ScreenshotFormat>(prefs.getString("screenshotFormat", null), defaultConfig.screenshotFormat),
            screenshotQuality = prefs.getInt("screenshotQuality", defaultConfig.screenshotQuality),

            themeMode = safeValueOf<ThemeMode>(prefs.getString("themeMode", null), defaultConfig.themeMode),
            languageCode = prefs.getString("languageCode", defaultConfig.languageCode) ?: defaultConfig.languageCode
        )
    }

    /**
     * Turns a stored name into an enum constant. Null, meaning the key is absent, gives the
     * default. A name with no matching constant also gives the default, because enumValueOf throws
     * and the catch returns the default; for example, a stored "X" in an enum with no constant X
     * yields the default. The function is inline with a reified T so that enumValueOf can resolve
     * the enum type at each call site.
     */
    private inline fun <reified T : Enum<T>> safeValueOf(name: String?, default: T): T {
        return if (name == null) default else try {
            enumValueOf<T>(name)
        } catch (e: Exception) {
            default
        }
    }
}
