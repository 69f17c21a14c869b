/*
 * Robolectric tests that start MainActivity through ActivityController and reach its Compose
 * content with createEmptyComposeRule. That rule launches nothing itself and finds the
 * compositions of activities started by hand. The tests steer the UI by writing
 * ScreenRecordService's shared flows and AppPreferences, which outlive each test, so @After
 * destroys every launched activity and restores those flows. Expected texts are read from
 * resources with s().
 */
package com.example.screenrecorder

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.model.ThemeMode
import com.example.screenrecorder.service.ScreenRecordService
import com.example.screenrecorder.update.AppUpdateManager
import com.example.screenrecorder.util.AppPreferences
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Locale

/** J1 (launch) and J13 (incoming intents) through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val ui = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun noNetwork() {
        // Points every launch's update check at this machine, so no test makes an outside request.
        AppUpdateManager.updateJsonUrl = "http://localhost:1/version.json"
    }

    @After
    fun reset() {
        // A live activity of an ended test would keep recomposing on the shared flows below.
        launched.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle() // lets their recomposers finish cancelling
        // The flows are process-wide, so they go back to idle and zero for the next test.
        ScreenRecordService._recordingState.value = RecordingState.IDLE
        ScreenRecordService._durationFlow.value = 0
        // The default locale is process-wide too, so it is restored along with the flows.
        Locale.setDefault(Locale.US)
    }

    /**
     * Every controller is recorded so reset can tear down the ones still alive; some tests destroy
     * theirs early, hence the isDestroyed filter.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()
    /**
     * setup() drives the activity from create through resume until it is visible before returning
     * its controller.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }
    private fun s(id: Int) = ctx.getString(id)
    /**
     * With part = true a long resource text can match a node that holds only part of it.
     */
    private fun shown(text: String, part: Boolean = false) =
        ui.onNodeWithText(text, substring = part, useUnmergedTree = true).assertIsDisplayed()

    @Test
    fun launchShowsBottomBarTabsAndRecordingIsland() {
        launch()
        shown(s(R.string.videos_title))
        // Each tab is checked by a text only its page shows, and waitForIdle lets the tab switch
        // settle before the check.
        for ((tab, page) in listOf(
            R.string.tab_trimmer to R.string.trimmer_title,
            R.string.tab_support to R.string.support_intro_text,
            R.string.tab_settings to R.string.settings_replay_enable_desc,
            R.string.tab_videos to R.string.videos_title,
        )) {
            ui.onNodeWithText(s(tab), useUnmergedTree = true).performClick()
            ui.waitForIdle()
            shown(s(page), part = true)
        }
        // 65 seconds in minutes and seconds is 01:05. The duration is set before the state, so the
        // island's first frame already shows 01:05.
        ui.onNodeWithText("REC • 01:05").assertDoesNotExist()
        ScreenRecordService._durationFlow.value = 65
        ScreenRecordService._recordingState.value = RecordingState.RECORDING
        shown("REC • 01:05")
        ScreenRecordService._recordingState.value = RecordingState.IDLE
        ui.onNodeWithText("REC • 01:05").assertDoesNotExist()
    }

    @Test
    fun savedConfigSetsLanguageAndTheme() {
        // A context with a Thai configuration supplies the expected string, whatever locale ctx
        // has.
        val thai = ctx.createConfigurationContext(Configuration().apply { setLocale(Locale("th")) })
        AppPreferences.saveConfig(ctx, RecordingConfig(themeMode = ThemeMode.DARK, languageCode = "th"))
        val dark = launch()
        shown(thai.getString(R.string.tab_videos))
        // Mean brightness below 0.4 is taken as the dark theme, and above 0.6 as light.
        assertTrue(brightness(dark.get()) < 0.4)
        // Destroyed before the second launch, so only one composition can match "Videos".
        dark.pause().stop().destroy()

        AppPreferences.saveConfig(ctx, RecordingConfig(themeMode = ThemeMode.LIGHT, languageCode = "en"))
        val light = launch()
        shown("Videos")
        assertTrue(brightness(light.get()) > 0.6)
    }

    @Test
    fun openTrimmerAndSettingsIntentsSelectTheirTabs() {
        // 64 zero bytes in the app's external Recordings folder are enough for the file to exist.
        val clip = File(ctx.getExternalFilesDir(null), "Recordings/clip_1.mp4")
        clip.parentFile!!.mkdirs()
        clip.writeBytes(ByteArray(64))
        val trim = Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_TRIMMER)
            .putExtra(MainActivity.EXTRA_VIDEO_PATH, clip.absolutePath)
        val activity = launch(trim)
        shown(s(R.string.trimmer_editor_title))
        shown(clip.name)

        // newIntent delivers to the running activity rather than starting another.
        activity.newIntent(Intent(MainActivity.ACTION_OPEN_SETTINGS))
        shown(s(R.string.settings_replay_enable_desc), part = true)
        // The same request again, after the user has left that tab, selects it again.
        ui.onNodeWithText(s(R.string.tab_videos), useUnmergedTree = true).performClick()
        shown(s(R.string.videos_title))
        // Sent a second time after the user moved to another tab, this checks that a repeated
        // request still switches tabs.
        activity.newIntent(Intent(MainActivity.ACTION_OPEN_SETTINGS))
        shown(s(R.string.settings_replay_enable_desc), part = true)
        activity.newIntent(trim)
        shown(s(R.string.trimmer_editor_title))
        shown(clip.name)
    }

    /** Mean brightness (0..1) of the drawn window. */
    private fun brightness(activity: MainActivity): Double {
        ui.waitForIdle()
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // Samples every 16th pixel in each direction: a 320x640 view gives 20 * 40 = 800 samples.
        val px = (0 until bmp.height step 16).flatMap { y -> (0 until bmp.width step 16).map { bmp.getPixel(it, y) } }
        // Each pixel's red, green and blue sum divided by 765 (3 * 255) gives 0..1; alpha is
        // ignored.
        return px.sumOf { (Color.red(it) + Color.green(it) + Color.blue(it)) / 765.0 } / px.size
    }
}
