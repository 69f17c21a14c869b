package com.example.screenrecorder.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.example.screenrecorder.R
import com.example.screenrecorder.engine.CodecValidator
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.service.FloatingControlService
import com.example.screenrecorder.service.ScreenRecordService
import com.example.screenrecorder.util.AppPreferences
import com.example.screenrecorder.util.LocaleHelper

/**
 * TransparentCaptureActivity requests the microphone permission when the configured
 * audio source needs it, then asks for the screen capture permission and starts
 * ScreenRecordService with the result.
 */
class TransparentCaptureActivity : ComponentActivity() {

    /**
     * The locale wrap must happen here, before any resources are read, so the toast strings follow
     * the app's chosen locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase))
    }

    /**
     * Launchers are registered as property initializers because the Activity Result API only
     * accepts registration before the activity reaches STARTED.
     */
    private val screenCaptureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The validated config is written back to activeConfig, so the shared copy matches the
            // one sent as an extra.
            val validatedConfig = CodecValidator.resolveAndValidateConfig(
                this,
                ScreenRecordService.activeConfig
            )

            // Dispatch recording start action to ScreenRecordService
            ScreenRecordService.activeConfig = validatedConfig
            val intent = Intent(this, ScreenRecordService::class.java).apply {
                action = ScreenRecordService.ACTION_START
                putExtra(ScreenRecordService.EXTRA_RESULT_CODE, result.resultCode)
                // This is non-null because the condition above checks result.data.
                putExtra(ScreenRecordService.EXTRA_RESULT_DATA, result.data!!)
                putExtra(ScreenRecordService.EXTRA_CONFIG, validatedConfig)
            }
            // The service is started as a foreground service, so it must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, intent)
            
            // The capsule is not reshown because a recording is starting.
            finishAndCleanup(reshowCapsule = false)
        } else {
            // Capture permission was not granted: re-show the capsule
            Toast.makeText(this, getString(R.string.capture_cancelled), Toast.LENGTH_SHORT).show()
            finishAndCleanup(reshowCapsule = true)
        }
    }

    private val audioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted || ScreenRecordService.activeConfig.audioSource == AudioSource.NONE) {
            launchMediaProjection()
        } else {
            Toast.makeText(this, getString(R.string.capture_mic_permission_needed), Toast.LENGTH_LONG).show()
            finishAndCleanup(reshowCapsule = true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Load configuration from preferences
        val config = AppPreferences.loadConfig(this)
        // This is set before either launcher runs, so their callbacks read the freshly loaded
        // config.
        ScreenRecordService.activeConfig = config
        // A recreated activity does not ask a second time; the pending request's result still arrives.
        if (savedInstanceState != null) return

        // Verify if audio permission is needed
        val audioPermissionNeeded = config.audioSource != AudioSource.NONE
        val micPermissionGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        if (audioPermissionNeeded && !micPermissionGranted) {
            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            launchMediaProjection()
        }
    }

    private fun launchMediaProjection() {
        try {
            val projectionManager = getSystemService(
                Context.MEDIA_PROJECTION_SERVICE
            ) as MediaProjectionManager

            val captureIntent = projectionManager.createScreenCaptureIntent()
            screenCaptureLauncher.launch(captureIntent)
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.capture_failed_to_start, e.message ?: ""), Toast.LENGTH_SHORT).show()
            finishAndCleanup(reshowCapsule = true)
        }
    }

    /**
     * Finishes and removes the task without a transition animation.
     *
     * When [reshowCapsule] is true and the floating control service is running,
     * the floating control is started again first.
     */
    private fun finishAndCleanup(reshowCapsule: Boolean) {
        if (reshowCapsule && FloatingControlService.isRunning()) {
            FloatingControlService.start(this)
        }
        finishAndRemoveTask()
        // Called after finishing so the transparent activity closes without an exit animation.
        overridePendingTransition(0, 0)
    }
}
