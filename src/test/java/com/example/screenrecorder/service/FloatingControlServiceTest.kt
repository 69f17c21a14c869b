/*
 * Drives FloatingControlService, the overlay capsule, and the capture start it leads to, using
 * Robolectric and Compose tests. startService builds each service and keeps it in a list so reset
 * can destroy it. ScreenRecordService's shared recording state is reset to IDLE after every test
 * because the capsule reads it. The capsule is found as a ComposeView in the shadow window
 * manager, and its buttons by index among clickable nodes. Their effects are read back as started
 * services, started activities and toasts. Capture runs from the capsule to
 * TransparentCaptureActivity, then the consent result, then a START intent to ScreenRecordService.
 */
package com.example.screenrecorder.service

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.screenrecorder.MainActivity
import com.example.screenrecorder.R
import com.example.screenrecorder.engine.CodecValidator
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.ui.TransparentCaptureActivity
import com.example.screenrecorder.update.AppUpdateManager
import com.example.screenrecorder.util.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** J8 (floating capsule) and J9 (capture start from the capsule through TransparentCaptureActivity). */
@RunWith(RobolectricTestRunner::class)
class FloatingControlServiceTest {
    /**
     * An empty compose rule starts no activity of its own. It finds nodes in any composition on
     * screen, including the capsule's overlay ComposeView.
     */
    @get:Rule
    val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The update check points at a local address, so the tests reach no outside server.
        AppUpdateManager.updateJsonUrl = "http://localhost:1/version.json"
        // Overlay permission is on by default. The first test turns it off to follow the request
        // path.
        ShadowSettings.setCanDrawOverlays(true)
    }

    private val services = mutableListOf<ServiceController<FloatingControlService>>()

    @After
    fun reset() {
        // Destroying each built service removes its overlay before the next test.
        services.forEach { it.destroy() }
        // _recordingState belongs to ScreenRecordService's companion and outlives the test. A
        // RECORDING left behind would turn the next capsule's record button into stop.
        ScreenRecordService._recordingState.value = RecordingState.IDLE
    }

    /**
     * Starts with id 1. Later commands to the same instance go straight to onStartCommand with id
     * 2.
     */
    private fun startService(intent: Intent = Intent(app, FloatingControlService::class.java)) =
        Robolectric.buildService(FloatingControlService::class.java, intent).also { services += it }
            .create().startCommand(0, 1).get()

    /** The overlay windows: activities' own windows are in the same list. */
    private fun overlays(service: Context): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views
            .filterIsInstance<ComposeView>()

    /** Capsule buttons in order: record, highlight, screenshot, settings, close. */
    private fun click(button: Int) {
        // The index depends on the capsule being the only composition with click actions, and on
        // its buttons' order. waitForIdle lets the click's recomposition and side effects finish
        // before the caller checks them.
        ui.onAllNodes(hasClickAction())[button].performClick()
        ui.waitForIdle()
    }

    /**
     * Each call takes the next started service from the shadow queue, so successive clicks are
     * checked in order.
     */
    private fun nextServiceAction() = shadowOf(app).nextStartedService?.action
    private fun lastToast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun centreButtonAsksForOverlayPermissionThenStartsTheCapsule() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The centre button is clickable, carries no text, and has the trimmer tab label as a
        // sibling. These three traits pick it out of the bottom bar.
        val label = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        ui.onNode(hasClickAction() and label and hasAnySibling(hasText(app.getString(R.string.tab_trimmer))))
            .performClick()
        ui.waitForIdle()
        val asked = shadowOf(activity).nextStartedActivity
        // Without overlay permission the click opens the system permission screen and starts no
        // service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        assertTrue(shadowOf(app).nextStartedService == null)

        ShadowSettings.setCanDrawOverlays(true)
        // The result code is RESULT_CANCELED, yet the service starts. The activity therefore
        // checks canDrawOverlays again rather than going by the code.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null)
        val started = shadowOf(app).nextStartedService
        assertEquals(FloatingControlService::class.java.name, started.component?.className)
        // After starting the capsule, the app sends the user to the home screen.
        assertEquals(Intent.CATEGORY_HOME, shadowOf(activity).nextStartedActivity.categories.single())

        val service = startService(started)
        assertTrue(FloatingControlService.isRunning())
        // One ComposeView overlay means exactly one capsule, since activity windows are filtered
        // out.
        assertEquals(1, overlays(service).size)
        // start() on a running service shows the capsule again, never twice.
        service.onStartCommand(started, 0, 2)
        assertEquals(1, overlays(service).size)
    }

    @Test
    fun capsuleDragsAndItsButtonsSendTheirIntentsAndCloseStopsTheService() {
        val service = startService()
        val window = overlays(service).single().layoutParams as WindowManager.LayoutParams
        val (x, y) = window.x to window.y
        // Drags the record button by 70 by 35 in two moves. The window follows, and the drag is
        // not taken as a click.
        ui.onAllNodes(hasClickAction())[0].performTouchInput { down(center); moveBy(Offset(60f, 30f)); moveBy(Offset(10f, 5f)); up() }
        ui.waitForIdle()
        assertTrue(window.x > x && window.y > y)
        // No activity is started: a tap on record while idle would have started
        // TransparentCaptureActivity.
        assertTrue(shadowOf(app).nextStartedActivity == null)
        click(1)
        assertEquals("com.example.screenrecorder.action.SAVE_REPLAY", nextServiceAction())
        // Highlight also shows a toast while the recording service saves.
        assertEquals(app.getString(R.string.float_saving_highlight), lastToast())
        click(2)
        assertEquals("com.example.screenrecorder.action.SCREENSHOT", nextServiceAction())
        click(3)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity.ACTION_OPEN_SETTINGS, settings.action)
        // A service has no activity task, so the settings intent needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // The record button follows the recording state: while recording it stops.
        ScreenRecordService._recordingState.value = RecordingState.RECORDING
        click(0)
        // With the state at RECORDING, the same button sends STOP and toasts to confirm.
        assertEquals("com.example.screenrecorder.action.STOP", nextServiceAction())
        assertEquals(app.getString(R.string.float_stopped), lastToast())

        click(4)
        assertTrue(overlays(service).isEmpty())
        // Close, the fifth button, removes the overlay and stops the service from inside.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(app.getString(R.string.float_closed), lastToast())
    }

    @Test
    fun notificationCloseActionStopsTheService() {
        val service = startService()
        val notification = shadowOf(service).lastForegroundNotification
        // The foreground notification carries the capsule's title and a single close action.
        assertEquals(app.getString(R.string.float_notif_title), shadowOf(notification).contentTitle)
        val close = notification.actions.single()
        assertEquals(app.getString(R.string.float_notif_close), close.title)
        // The close action's PendingIntent is unwrapped to its saved intent and delivered as a
        // later start command, as the system would deliver it.
        service.onStartCommand(shadowOf(close.actionIntent).savedIntent, 0, 2)
        assertTrue(overlays(service).isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /** Record while idle: the capsule hides, TransparentCaptureActivity asks for consent. */
    private fun recordFromCapsule(service: FloatingControlService): Activity {
        click(0)
        // The capsule hides first, so it is not on screen during consent and capture.
        assertTrue(overlays(service).isEmpty())
        val capture = shadowOf(app).nextStartedActivity
        assertEquals(TransparentCaptureActivity::class.java.name, capture.component?.className)
        // Started from a service context, hence FLAG_ACTIVITY_NEW_TASK.
        assertTrue(capture.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Granting RECORD_AUDIO before setup lets the activity go straight to the capture consent
        // that callers read next.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(TransparentCaptureActivity::class.java, capture).setup().get()
    }

    @Test
    fun grantedCaptureStartsRecorderWithValidatedConfig() {
        val service = startService()
        val activity = recordFromCapsule(service)
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        // The result data's action tags it, so the test can find the same Intent among the START
        // extras.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, Intent("grant"))
        val start = shadowOf(app).nextStartedService
        assertEquals("com.example.screenrecorder.action.START", start.action)
        assertEquals(ScreenRecordService::class.java.name, start.component?.className)
        assertEquals(Activity.RESULT_OK, start.getIntExtra("extra_result_code", 0))
        assertEquals("grant", start.getParcelableExtra<Intent>("extra_result_data")?.action)
        val loaded = AppPreferences.loadConfig(app)
        // The expected config is the saved preferences passed through the same validator, with the
        // activity as the context.
        val expected = CodecValidator.resolveAndValidateConfig(activity, loaded)
        @Suppress("DEPRECATION")
        val sent = start.getSerializableExtra("extra_config") as RecordingConfig
        assertEquals(expected, sent)
        // Validation changes the saved defaults in this environment. Equality with loaded would
        // therefore mean validation was skipped.
        assertTrue(sent != loaded)
        // The static activeConfig holds the same validated config.
        assertEquals(expected, ScreenRecordService.activeConfig)
        assertTrue(activity.isFinishing)
        assertTrue(overlays(service).isEmpty())
        // The capsule comes back once the recording runs, with its stop button.
        ScreenRecordService._recordingState.value = RecordingState.RECORDING
        // Idling the main looper lets the capsule's state observer react to RECORDING and show the
        // overlay again.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, overlays(service).size)
    }

    @Test
    fun recreatedCaptureActivityDoesNotAskAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val capture = Robolectric.buildActivity(TransparentCaptureActivity::class.java).setup()
        // Reading nextStartedActivity also removes it from the queue, so the check after recreate
        // sees only new starts.
        assertTrue(shadowOf(app).nextStartedActivity != null) // the consent
        capture.recreate()
        // A second consent request would appear here; null means recreation sent none.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun refusedCaptureToastsAndBringsTheCapsuleBack() {
        val service = startService()
        val activity = recordFromCapsule(service)
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        // Refusal is a cancelled result with no data.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.capture_cancelled), lastToast())
        assertTrue(activity.isFinishing)
        // The activity asks for the capsule back by starting FloatingControlService again.
        // Delivering that intent to the live service restores one overlay.
        val again = shadowOf(app).nextStartedService
        assertEquals(FloatingControlService::class.java.name, again.component?.className)
        service.onStartCommand(again, 0, 2)
        assertEquals(1, overlays(service).size)
    }
}
