/*
 * Tests two utilities against the Robolectric application. AppPreferences should save a
 * RecordingConfig and load it back, falling back field by field on bad or missing data.
 * LocaleHelper should return contexts whose resources and default Locale follow a chosen or saved
 * language. The preferences test edits the same preferences file directly to fake stored data, and
 * it changes Build.VERSION.SDK_INT by reflection. Both the SDK level and Locale.getDefault() are
 * restored in finally blocks so later tests run with the device's usual values.
 */
package com.example.screenrecorder.util

import android.content.Context
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import com.example.screenrecorder.R
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.BitrateMode
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.ThemeMode
import com.example.screenrecorder.model.VideoCodec
import com.example.screenrecorder.model.VideoOrientation
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val prefs get() = context.getSharedPreferences("z_screen_recorder_preferences", Context.MODE_PRIVATE)

    @Test
    fun preferencesRoundTripAndFallBack() {
        // Nothing saved yet: the device defaults.
        assertEquals(RecordingConfig.defaultForDevice(context), AppPreferences.loadConfig(context))

        // Sets every constructor field, so a field that is dropped on save or on load breaks the
        // equality below.
        val config = RecordingConfig(
            width = 720, height = 1280, useDeviceResolution = false, fps = 30, videoBitrateMbps = 6.5f,
            codec = VideoCodec.H265, bitrateMode = BitrateMode.CBR, audioSource = AudioSource.INTERNAL,
            customStorageTreeUri = "content://tree/1", customStorageLabel = "Movies", fileNamePattern = "yyyyMMdd",
            orientation = VideoOrientation.LANDSCAPE, themeMode = ThemeMode.DARK, languageCode = "th"
        )
        AppPreferences.saveConfig(context, config)
        assertEquals(config, AppPreferences.loadConfig(context))

        // Unknown enum names and missing keys fall back one by one.
        prefs.edit().putString("codec", "VP9").putString("themeMode", "NEON").remove("fps").commit()
        val loaded = AppPreferences.loadConfig(context)
        // Only the three touched fields change, to codec H264, theme SYSTEM and fps 60. All other
        // saved values survive.
        assertEquals(config.copy(codec = VideoCodec.H264, themeMode = ThemeMode.SYSTEM, fps = 60), loaded)

        // A source this device cannot record falls back to its default.
        val sdk = Build.VERSION.SDK_INT
        // Android 9 (API 28) cannot capture playback audio, which needs API 29. The saved INTERNAL
        // source therefore loads as MIC.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            assertEquals(AudioSource.MIC, AppPreferences.loadConfig(context).audioSource)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun localeHelperSwitchesTheLanguageOfResources() {
        val default = Locale.getDefault()
        try {
            val thai = LocaleHelper.applyLanguage(context, "th")
            assertEquals("สนับสนุน", thai.getString(R.string.nav_support))
            // applyLanguage also changes the JVM-wide default Locale, which is why the finally
            // block restores it.
            assertEquals("th", Locale.getDefault().language)
            assertEquals("Support", LocaleHelper.applyLanguage(context, "en").getString(R.string.nav_support))
            // Back to the system language after another one was chosen: the device's (English), not the last choice.
            LocaleHelper.applyLanguage(context, "th")
            // "system" resolves to the device language, which is English under Robolectric's
            // default configuration, not the "th" chosen just before.
            assertEquals("Support", LocaleHelper.applyLanguage(context, "system").getString(R.string.nav_support))
            assertEquals("en", Locale.getDefault().language)

            // wrapContext takes the saved languageCode.
            AppPreferences.saveConfig(context, RecordingConfig(languageCode = "th"))
            // wrapContext reads the saved configuration, so it follows preferences rather than the
            // last applyLanguage call.
            assertEquals("สนับสนุน", LocaleHelper.wrapContext(context).getString(R.string.nav_support))
        } finally {
            Locale.setDefault(default)
        }
    }
}
