/*
 * Drives the Settings tab of the real MainActivity, launched with the open-settings action and
 * optionally with a config saved first through AppPreferences. Helpers wrap the usual flows: tap a
 * row, pick an option, confirm it, toggle a switch by its title. After each change the test
 * reloads the saved config to check what was written. afterRecreateShows rebuilds the activity to
 * check that the saved value is displayed again. Replay unlock state lives in a process-wide
 * manager, so each test first checks that it starts locked and afterwards forces its private flows
 * back through reflection.
 */
package com.example.screenrecorder.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.screenrecorder.MainActivity
import com.example.screenrecorder.R
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingEngine
import com.example.screenrecorder.model.ThemeMode
import com.example.screenrecorder.monetization.MonetagSessionManager
import com.example.screenrecorder.update.AppUpdateManager
import com.example.screenrecorder.util.AppPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/** J4 / J5: the Settings tab of MainActivity, its dialogs and the replay unlock. */
@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    /**
     * An empty compose rule launches nothing itself; each test builds MainActivity through
     * Robolectric and the rule finds the compose content it sets.
     */
    @get:Rule
    val ui = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun startsLocked() {
        // Points the update check at localhost port 1 rather than a remote server for every test
        // in this class.
        AppUpdateManager.updateJsonUrl = "http://localhost:1/version.json"
        // A leftover unlock would let the replay switch turn on without the dialog, breaking
        // replayUnlocksOnlyAfterTwoLongVisits.
        assertFalse(MonetagSessionManager.isReplayUnlocked.value)
    }

    /** The manager lives for the process: lock it again (never unlock) for the tests after this one. */
    @After
    fun relock() {
        // Restores US as the default locale for the tests that follow.
        Locale.setDefault(Locale.US)
        // Writes the manager's private backing flows by field name: the unlocked flag back to
        // false and the unlock step back to 0.
        for ((field, value) in listOf("_isReplayUnlocked" to false, "_replayUnlockStep" to 0)) {
            // The flows hold a Boolean and an Int, so both are cast to MutableStateFlow<Any> to be
            // set from one loop.
            @Suppress("UNCHECKED_CAST")
            val flow = MonetagSessionManager::class.java.getDeclaredField(field)
                .apply { isAccessible = true }.get(null) as MutableStateFlow<Any>
            flow.value = value
        }
    }

    /**
     * The config is saved before the build, so the new activity reads it when created. setup()
     * takes the activity through create, start and resume.
     */
    private fun open(saved: RecordingConfig? = null): ActivityController<MainActivity> {
        saved?.let { AppPreferences.saveConfig(ctx, it) }
        val intent = Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_SETTINGS)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Resolves app strings with format arguments, so assertions use the same text the screen
     * shows.
     */
    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)
    /**
     * Reads the config back from preferences, showing what was actually persisted rather than what
     * is on screen.
     */
    private fun saved() = AppPreferences.loadConfig(ctx)
    /** The floating bottom bar may lie over a row scrolled into view: act on the row itself. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Scrolls the row into view, then triggers its click action directly.
     */
    private fun row(text: String) = ui.onNodeWithText(text).performScrollTo().tap()
    /**
     * Returns the scrolled toggleable node whose text contains the title, so callers can assert
     * its state before and after tap.
     */
    private fun switch(title: String) = ui.onNode(isToggleable() and hasText(title)).performScrollTo()
    private fun click(text: String) = ui.onNodeWithText(text).performClick()

    /** Opens a row's dialog, picks an option and confirms it. */
    private fun choose(rowText: String, option: String) {
        // The dialog's option and OK button are found by plain text. waitForIdle lets the save
        // finish before the caller reads preferences.
        row(rowText)
        click(option)
        click(s(R.string.dialog_ok))
        ui.waitForIdle()
    }

    /** The saved value is what a new activity shows. */
    private fun afterRecreateShows(c: ActivityController<MainActivity>, text: String) {
        // performScrollTo below fails when no node contains the text, so this also asserts the
        // value survived the rebuild.
        c.recreate()
        ui.onNodeWithText(text, substring = true).performScrollTo()
    }

    @Test
    fun replaySectionDurationAndSwitches() {
        // Replay starts enabled through the saved config, so its rows are shown without going
        // through the unlock.
        val c = open(RecordingConfig(isReplayBufferEnabled = true))
        // Picking the 30 s option saves replayDurationSec as 30.
        choose(s(R.string.settings_replay_duration_title), s(R.string.settings_replay_duration_sec, 30))
        assertEquals(30, saved().replayDurationSec)

        // The floating-controls switch starts on here, and one tap saves showFloatingControls as
        // false.
        switch(s(R.string.settings_replay_floating_title)).assertIsOn().tap().assertIsOff()
        assertFalse(saved().showFloatingControls)
        // Turning replay off needs no unlock.
        switch(s(R.string.settings_replay_enable_title)).tap().assertIsOff()
        assertFalse(saved().isReplayBufferEnabled)
        // After recreation with replay saved as off, the duration row is no longer composed.
        c.recreate()
        ui.onNodeWithText(s(R.string.settings_replay_duration_title)).assertDoesNotExist()
    }

    @Test
    fun controlsSectionCountdownEngineCancelAndPauseSwitch() {
        val c = open()
        // The "none" countdown option saves countdownSec as 0.
        choose(s(R.string.settings_countdown_title), s(R.string.settings_countdown_none))
        assertEquals(0, saved().countdownSec)

        // Cancel leaves the engine as it was.
        row(s(R.string.settings_engine_title))
        // Picking the default engine and then cancelling must leave the saved engine at ADVANCED.
        click(s(R.string.settings_engine_default))
        click(s(R.string.dialog_cancel))
        assertEquals(RecordingEngine.ADVANCED, saved().recordingEngine)

        // The switch starts off here; one tap turns it on and saves pauseOnScreenOff as true.
        switch(s(R.string.settings_pause_screen_off_title)).tap().assertIsOn()
        assertTrue(saved().pauseOnScreenOff)
        afterRecreateShows(c, s(R.string.settings_countdown_none))
    }

    @Test
    fun videoSectionFileNamePatternAndCustomResolution() {
        val c = open()
        row(s(R.string.settings_filename_title))
        // The file-name dialog holds the only editable node at this point.
        val field = ui.onNode(hasSetTextAction())
        // A pattern the dialog rejects keeps Save disabled, so nothing can be written.
        field.performTextReplacement("yyyy_bb")
        ui.onNodeWithText(s(R.string.dialog_save)).assertIsNotEnabled()
        // The quoted literal comes out as plain text, so the preview contains "clip_" followed by
        // the year. The pattern itself is saved with its quotes.
        field.performTextReplacement("'clip'_yyyy")
        ui.onNodeWithText("clip_", substring = true).assertExists()
        ui.onNodeWithText(s(R.string.dialog_save)).assertIsEnabled().performClick()
        assertEquals("'clip'_yyyy", saved().fileNamePattern)

        // Custom sides are rounded down to even numbers.
        row(s(R.string.settings_resolution_title))
        click(s(R.string.dialog_custom))
        // After choosing custom, the first editable node is the width and the second is the
        // height.
        ui.onAllNodes(hasSetTextAction())[0].performTextReplacement("1281")
        ui.onAllNodes(hasSetTextAction())[1].performTextReplacement("721")
        click(s(R.string.dialog_ok))
        val config = saved()
        // 1281 and 721 each drop to the even number below. A custom size also saves
        // useDeviceResolution as false.
        assertEquals(Triple(1280, 720, false), Triple(config.width, config.height, config.useDeviceResolution))
        afterRecreateShows(c, s(R.string.settings_resolution_custom_desc, 1280, 720))
    }

    @Test
    fun audioSectionSourceAndSampleRate() {
        val c = open()
        // Choosing the mic alone saves AudioSource.MIC, which is not a mixed source.
        choose(s(R.string.settings_audio_source_title), s(R.string.settings_audio_source_mic))
        assertEquals(AudioSource.MIC, saved().audioSource)
        // Ducking is offered only when internal audio and the mic are mixed.
        ui.onNodeWithText(s(R.string.settings_ducking_title)).assertDoesNotExist()
        // The rate option is labelled with its value in Hz, and that value is saved as the number.
        choose(s(R.string.settings_samplerate_title), "44100 Hz")
        assertEquals(44100, saved().audioSampleRateHz)
        afterRecreateShows(c, s(R.string.settings_audio_source_mic))
    }

    @Test
    fun storageSectionPicksATreeAndClearsIt() {
        val c = open()
        // The storage row is found by its description text.
        row(s(R.string.settings_storage_location_desc))
        click(s(R.string.settings_storage_custom))
        val shadow = shadowOf(c.get())
        // peek leaves the request queued, and its intent is reused below to deliver the result.
        val request = shadow.peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // Builds a tree URI on the external-storage documents provider with document id
        // primary:DCIM/Clips.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM/Clips")
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        ui.waitForIdle()
        assertEquals(tree.toString(), saved().customStorageTreeUri)
        // The label maps the primary volume to /storage/emulated/0 and appends the path after the
        // colon.
        assertEquals("/storage/emulated/0/DCIM/Clips", saved().customStorageLabel)
        // The pick must also take a persisted permission on the tree that includes write access.
        assertTrue(ctx.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission })

        afterRecreateShows(c, "/storage/emulated/0/DCIM/Clips")
        row(s(R.string.settings_storage_location_desc))
        // Choosing the default location clears the saved tree URI. The custom path then no longer
        // appears anywhere.
        click(s(R.string.settings_storage_default))
        assertNull(saved().customStorageTreeUri)
        ui.onNodeWithText("/storage/emulated/0/DCIM/Clips", substring = true).assertDoesNotExist()
    }

    @Test
    fun appearanceSectionTheme() {
        val c = open()
        // Picking dark saves ThemeMode.DARK, and the row shows the dark label after a rebuild.
        choose(s(R.string.settings_theme_title), s(R.string.settings_theme_dark))
        assertEquals(ThemeMode.DARK, saved().themeMode)
        afterRecreateShows(c, s(R.string.settings_theme_dark))
    }

    @Test
    fun languageChangeRecreatesInThaiAndBack() {
        // Contexts fixed to one language read each string in that language, whatever locale the
        // app has switched to.
        fun inLocale(tag: String) = ctx.createConfigurationContext(Configuration().apply { setLocale(Locale(tag)) })
        val th = inLocale("th")
        val en = inLocale("en")
        open()
        // The app starts in English, so the row is found by its English title; the Thai option
        // saves the code "th".
        choose(en.getString(R.string.settings_language_title), "ไทย")
        assertEquals("th", saved().languageCode)
        // Finding the Thai storage category title shows that the activity was rebuilt in Thai.
        ui.onNodeWithText(th.getString(R.string.settings_cat_storage)).performScrollTo()

        // Now in Thai, the row is found by its Thai title, and the English option saves "en".
        choose(th.getString(R.string.settings_language_title), "English")
        assertEquals("en", saved().languageCode)
        ui.onNodeWithText(en.getString(R.string.settings_cat_storage)).performScrollTo()
    }

    @Test
    fun replayUnlocksOnlyAfterTwoLongVisits() {
        val c = open()
        // Activities started through the application are recorded on its shadow, including the
        // link the step buttons open.
        val started = shadowOf(c.get().application)
        // While locked, the tap leaves the switch off and saved as off. It opens the unlock dialog
        // whose step buttons are used below.
        switch(s(R.string.settings_replay_enable_title)).tap().assertIsOff()
        assertFalse(saved().isReplayBufferEnabled)

        // One visit: tap the step button, check that the link was opened, leave the app, move the
        // clock, return, then check the toast that reports the result.
        fun visit(button: Int, seconds: Long, toast: String) {
            click(s(button))
            assertEquals(MonetagSessionManager.SMARTLINK_GOLDEN_URL, started.nextStartedActivity.dataString)
            c.pause()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            c.resume()
            ui.waitForIdle()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // With no browser on the device the link does not open, and leaving the app counts nothing.
        started.checkActivities(true)
        click(s(R.string.monetag_btn_step_1))
        assertEquals(s(R.string.monetag_browser_error), ShadowToast.getTextOfLatestToast())
        c.pause()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        c.resume()
        // The toast after returning is still the browser error, showing that the 5 s away was not
        // counted as a visit.
        assertEquals(s(R.string.monetag_browser_error), ShadowToast.getTextOfLatestToast())
        started.checkActivities(false)
        // Drops anything recorded while checking was on, so the next nextStartedActivity is the
        // one from visit.
        started.clearNextStartedActivities()
        // 3 s away is too short, while 4 s counts, so the needed dwell is more than 3 s and at
        // most 4 s.
        visit(R.string.monetag_btn_step_1, 3, s(R.string.monetag_dwell_too_short))
        ui.onNodeWithText(s(R.string.monetag_btn_start_replay)).assertDoesNotExist()
        visit(R.string.monetag_btn_step_1, 4, s(R.string.monetag_replay_step_toast, 1, 2))
        // The second step's long visit completes two of two and unlocks replay. Replay is still
        // not turned on by that alone.
        visit(R.string.monetag_btn_step_2, 4, s(R.string.monetag_replay_unlocked_toast))
        ui.onNodeWithText(s(R.string.monetag_dialog_badge_unlocked)).assertExists()
        assertFalse(saved().isReplayBufferEnabled)

        // Start-replay closes the dialog and saves replay as enabled.
        click(s(R.string.monetag_btn_start_replay))
        ui.onNodeWithText(s(R.string.monetag_dialog_title)).assertDoesNotExist()
        switch(s(R.string.settings_replay_enable_title)).assertIsOn()
        assertTrue(saved().isReplayBufferEnabled)
    }
}
