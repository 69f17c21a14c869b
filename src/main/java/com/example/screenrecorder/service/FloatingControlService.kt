package com.example.screenrecorder.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.example.screenrecorder.MainActivity
import com.example.screenrecorder.R
import com.example.screenrecorder.model.RecordingState
import com.example.screenrecorder.ui.FloatingActionCapsule
import com.example.screenrecorder.ui.TransparentCaptureActivity
import com.example.screenrecorder.util.LocaleHelper
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * FloatingControlService keeps FloatingActionCapsule in a draggable overlay window and runs in the
 * foreground with its own notification. A Service is neither a LifecycleOwner nor a
 * SavedStateRegistryOwner, which a ComposeView needs, so the service is both for its overlay.
 */
class FloatingControlService : Service(), LifecycleOwner, SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry get() = savedStateController.savedStateRegistry

    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private var overlayView: ComposeView? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        savedStateController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        startForeground(NOTIFICATION_ID, buildNotification())
        // The capsule is hidden while the capture prompts run; it comes back once a recording starts.
        lifecycleScope.launch {
            ScreenRecordService.recordingState.collect { if (it != RecordingState.IDLE) showCapsule() }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_CLOSE) close() else showCapsule()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        hideCapsule()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

    private fun showCapsule() {
        if (overlayView != null) return
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            y = 200
        }
        val view = ComposeView(this)
        view.setViewTreeLifecycleOwner(this)
        view.setViewTreeSavedStateRegistryOwner(this)
        view.setContent {
            val state by ScreenRecordService.recordingState.collectAsState()
            // Dragging keeps the grabbed point under the finger: the window moves by how far the
            // finger is from where it took hold, in the window's own coordinates.
            Box(Modifier.pointerInput(Unit) {
                var grab = Offset.Zero
                detectDragGestures(onDragStart = { grab = it }) { change, _ ->
                    change.consume()
                    params.x += (change.position.x - grab.x).roundToInt()
                    params.y += (change.position.y - grab.y).roundToInt()
                    windowManager.updateViewLayout(view, params)
                }
            }) {
                FloatingActionCapsule(
                    isRecording = state != RecordingState.IDLE,
                    onRecordClick = { onRecordClick(state) },
                    onHighlightClick = {
                        sendToRecorder(ScreenRecordService.ACTION_SAVE_REPLAY)
                        toast(R.string.float_saving_highlight)
                    },
                    onScreenshotClick = { sendToRecorder(ScreenRecordService.ACTION_SCREENSHOT) },
                    onSettingsClick = {
                        startActivity(Intent(this@FloatingControlService, MainActivity::class.java)
                            .setAction(MainActivity.ACTION_OPEN_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    },
                    onCloseClick = { close() }
                )
            }
        }
        windowManager.addView(view, params)
        overlayView = view
    }

    private fun hideCapsule() {
        overlayView?.let { windowManager.removeView(it) }
        overlayView = null
    }

    private fun onRecordClick(state: RecordingState) {
        if (state == RecordingState.IDLE) {
            // The capsule stays out of the consent prompt; TransparentCaptureActivity brings it
            // back through start() when the capture is refused.
            hideCapsule()
            startActivity(Intent(this, TransparentCaptureActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            sendToRecorder(ScreenRecordService.ACTION_STOP)
            toast(R.string.float_stopped)
        }
    }

    private fun sendToRecorder(action: String) {
        startService(Intent(this, ScreenRecordService::class.java)
            .setAction(action))
    }

    private fun close() {
        hideCapsule()
        toast(R.string.float_closed)
        stopSelf()
    }

    private fun toast(resId: Int) = Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show()

    private fun buildNotification(): Notification {
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.float_notif_channel_name), NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.float_notif_channel_desc) }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        val closeIntent = PendingIntent.getService(
            this, 0, Intent(this, FloatingControlService::class.java).setAction(ACTION_CLOSE),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_videocam_white)
            .setContentTitle(getString(R.string.float_notif_title))
            .setContentText(getString(R.string.float_notif_text))
            .setOngoing(true)
            .addAction(R.drawable.ic_close_white, getString(R.string.float_notif_close), closeIntent)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "float_control_channel"
        private const val NOTIFICATION_ID = 2001
        private const val ACTION_CLOSE = "com.example.screenrecorder.action.FLOAT_CLOSE"

        @Volatile
        private var running = false

        fun isRunning(): Boolean = running

        /** Starts the service, or shows the capsule again when it is already running. */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, FloatingControlService::class.java))
        }
    }
}
