/*
 * Hosts the Compose UI of the screen recorder and drives each recording start through a fixed
 * chain: codec validation, runtime permissions, the overlay check, then the system screen-capture
 * consent, whose grant is sent to ScreenRecordService in a foreground start intent. Settings live
 * in activeConfig, are copied into the static ScreenRecordService.activeConfig and are saved
 * through AppPreferences on each change. The validated config is written there before the chain
 * starts, so the capture callback can read it later. Recording state, duration and save events
 * come from the service's flows, and save events and onResume reload the file lists from
 * app-specific external storage. Incoming intents can start recording or switch tabs.
 */
package com.example.screenrecorder

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.screenrecorder.engine.CodecValidator
import com.example.screenrecorder.engine.UniversalCodecHelper
import com.example.screenrecorder.model.AudioSource
import com.example.screenrecorder.model.RecordedScreenshot
import com.example.screenrecorder.model.RecordedVideo
import com.example.screenrecorder.model.RecordingConfig
import com.example.screenrecorder.model.ThemeMode
import com.example.screenrecorder.monetization.MonetagSessionManager
import com.example.screenrecorder.service.FloatingControlService
import com.example.screenrecorder.service.ScreenRecordService
import com.example.screenrecorder.ui.MainScreen
import com.example.screenrecorder.ui.theme.ZScreenRecorderTheme
import com.example.screenrecorder.update.AppUpdateDialog
import com.example.screenrecorder.update.AppUpdateManager
import com.example.screenrecorder.util.AppPreferences
import com.example.screenrecorder.util.LocaleHelper
import java.io.File

/**
 * Owns the UI state and every launcher in the permission chain. Launchers are registered as field
 * initializers because registerForActivityResult must run before the activity reaches STARTED.
 */
class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state so that setContent, which reads activeConfig.value for the theme and
     * MainScreen, recomposes when onConfigChange replaces it.
     */
    private val activeConfig = mutableStateOf(RecordingConfig())
    /**
     * A snapshot state list, so clear followed by addAll in loadVideos is seen by MainScreen,
     * which receives this list object itself.
     */
    internal val recordedVideos = mutableStateListOf<RecordedVideo>()
    private val recordedScreenshots = mutableStateListOf<RecordedScreenshot>()
    private val currentTab = mutableIntStateOf(0)
    /**
     * A counter bumped on every tab request, so two requests for the same tab number still produce
     * a new value.
     */
    private val tabRequests = mutableIntStateOf(0)
    /**
     * Path handed to the trimmer once. It is cleared again through MainScreen's
     * onInitialTrimPathConsumed callback.
     */
    private val pendingTrimVideoPath = mutableStateOf<String?>(null)

    companion object {
        // Actions handled in handleIncomingIntent. A launch intent and an intent sent to a running
        // instance both take that same path.
        const val ACTION_OPEN_TRIMMER = "com.example.screenrecorder.action.OPEN_TRIMMER"
        const val ACTION_OPEN_SETTINGS = "com.example.screenrecorder.action.OPEN_SETTINGS"
        const val ACTION_TRIGGER_RECORD = "com.example.screenrecorder.action.TRIGGER_RECORD"
        // Read only for ACTION_OPEN_TRIMMER. If the extra is missing, pendingTrimVideoPath becomes
        // null.
        const val EXTRA_VIDEO_PATH = "extra_video_path"
    }

    // ลงทะเบียน Activity Result Launcher สำหรับการยืนยัน MediaProjection Intent
    private val screenCaptureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            // The projection grant is only valid with its result code and data delivered together,
            // so both travel to the service in the same start intent, with the config the codec check
            // left in ScreenRecordService.activeConfig.
            startRecordingService(result.resultCode, result.data!!, ScreenRecordService.activeConfig)
            
            // หลังได้รับอนุญาตให้อัดหน้าจอ สั่ง moveTaskToBack(true) เพื่อย่อแอปไปทำงานเบื้องหลัง
            moveTaskToBack(true)
        } else {
            // Reached when the user declines the consent dialog, or when the result carries no
            // data. Nothing is started in either case.
            Toast.makeText(this, "ยกเลิกการอนุญาตบันทึกหน้าจอ", Toast.LENGTH_SHORT).show()
        }
    }

    // ลงทะเบียน Activity Result Launcher สำหรับการยืนยันสิทธิ์การเข้าถึงไมโครโฟน (RECORD_AUDIO)
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val audioGranted = permissions[Manifest.permission.RECORD_AUDIO] ?: false
        // A permission absent from the result map counts as not granted. The check reads the saved
        // activeConfig, not the config passed to checkAndRequestPermissions. A denied notification
        // permission never blocks this path; only audio can.
        if (!audioGranted && activeConfig.value.audioSource != AudioSource.NONE) {
            Toast.makeText(this, "จำเป็นต้องมีสิทธิ์เข้าถึงไมโครโฟนเพื่อบันทึกเสียง", Toast.LENGTH_LONG).show()
        } else {
            // Audio is either granted or not needed, so the chain continues to the overlay step.
            checkOverlayAndStartProjection()
        }
    }

    // ลงทะเบียน Result Launcher สำหรับหน้าตั้งค่าการอนุญาตแอพทับบนแอพอื่น (Overlay Permission)
    private val overlayPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The settings screen returns no useful result, so the permission is checked again here.
        // Whichever method launched the settings screen, a grant leads to the floating control and
        // the home screen.
        if (Settings.canDrawOverlays(this)) {
            openFloatingCapsuleAndExitToHome()
        } else {
            Toast.makeText(this, "ไม่ได้รับอนุญาตให้แสดงทับแอปอื่น", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Wraps the base context with the saved language before any resources are resolved. This is
     * why the config is loaded from newBase here, ahead of onCreate.
     */
    override fun attachBaseContext(newBase: Context) {
        val config = AppPreferences.loadConfig(newBase)
        super.attachBaseContext(LocaleHelper.applyLanguage(newBase, config.languageCode))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the activity is created in portrait from the start.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)

        // ---------------------------------------------------------------
        // โหลดการตั้งค่า (Config) ที่เคยบันทึกไว้ก่อนหน้าขึ้นมาใส่แอป
        activeConfig.value = AppPreferences.loadConfig(this)
        // Also applied to the activity itself after the config is reloaded into Compose state.
        LocaleHelper.applyLanguage(this, activeConfig.value.languageCode)
        
        // ให้ Service สามารถเข้าถึง activeConfig ได้
        ScreenRecordService.activeConfig = activeConfig.value

        // ตั้งค่า Monetag SDK เมื่อเริ่มเปิดแอป
        MonetagSessionManager.init(this)

        // The lists are filled before setContent, so the first frame already has the saved files.
        loadVideos()
        loadScreenshots()
        // Covers the intent that launched the activity. Intents sent to an instance that already
        // exists arrive in onNewIntent. A recreated activity does not ask to record a second time.
        if (savedInstanceState == null || intent?.action != ACTION_TRIGGER_RECORD) handleIncomingIntent(intent)

        setContent {
            // Reading activeConfig.value inside setContent makes a theme change in settings
            // recompose the whole tree.
            val themeMode = activeConfig.value.themeMode
            val isDarkTheme = when (themeMode) {
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
                // SYSTEM follows the device setting and changes with it on recomposition.
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }

            ZScreenRecorderTheme(darkTheme = isDarkTheme) {
                // Each service flow is collected as state. A new value emitted by
                // ScreenRecordService recomposes MainScreen with the current recording state and
                // elapsed seconds.
                val serviceState by ScreenRecordService.recordingState.collectAsState()
                val serviceDuration by ScreenRecordService.durationFlow.collectAsState()
                val newVideoEvent by ScreenRecordService.newVideoSavedEvent.collectAsState()
                val newScreenshotEvent by ScreenRecordService.newScreenshotSavedEvent.collectAsState()

                // ฟัง Event เมื่อมีการบันทึกวิดีโอใหม่ (เช่น ถ่ายจบหรือเซฟ Replay เสร็จ) ให้โหลดรายการใหม่เสมอ
                LaunchedEffect(newVideoEvent) {
                    // The effect restarts only when the event value changes. The null start value
                    // is skipped, so there is no reload at first composition; onCreate has already
                    // loaded the lists.
                    if (newVideoEvent != null) {
                        loadVideos()
                    }
                }

                // ฟัง Event เมื่อมีการถ่ายหน้าจอใหม่ให้โหลดรายการใหม่เสมอ
                LaunchedEffect(newScreenshotEvent) {
                    if (newScreenshotEvent != null) {
                        loadScreenshots()
                    }
                }

                val updateState by AppUpdateManager.updateState.collectAsState()
                
                // Computed once per composition and kept across recompositions. On API 28 and
                // later longVersionCode is cut to Int. Any lookup failure falls back to the
                // build-time constant.
                val currentVersionCode = remember {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                        } else {
                            packageManager.getPackageInfo(packageName, 0).versionCode
                        }
                    } catch (e: Exception) {
                        BuildConfig.VERSION_CODE
                    }
                }

                // Keyed on Unit, so the automatic update check runs once each time this content
                // enters composition, including after the activity is recreated.
                LaunchedEffect(Unit) {
                    AppUpdateManager.checkForUpdate(this@MainActivity, currentVersionCode, isManualCheck = false)
                }

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // MainScreen receives plain values plus callbacks. Every action that needs a
                    // permission, the service or an external app is routed back to this activity's
                    // methods.
                    MainScreen(
                        videos = recordedVideos,
                        recordingState = serviceState,
                        recordingDurationSec = serviceDuration,
                        initialConfig = activeConfig.value,
                        initialTab = currentTab.intValue,
                        tabRequests = tabRequests.intValue,
                        initialTrimVideoPath = pendingTrimVideoPath.value,
                        onInitialTrimPathConsumed = { pendingTrimVideoPath.value = null },
                        onConfigChange = { newConfig ->
                            activeConfig.value = newConfig
                            ScreenRecordService.activeConfig = newConfig
                            AppPreferences.saveConfig(this@MainActivity, newConfig)
                        },
                        onStartRecord = { config ->
                            // ==========================================================
                            // ตรวจสอบและสืบค้นความจุตัวขยายภาพของชิปเซ็ต (Codec Validation)
                            val validatedConfig = CodecValidator.resolveAndValidateConfig(this@MainActivity, config)
                            
                            // แจ้งเตือนผู้ใช้ถ้าความละเอียดที่เลือกจริงไม่ตรงกับที่ตั้งค่าไว้ (เพราะเกินความสามารถของ Codec เครื่องนั้นๆ)
                            val originalResolution = if (config.useDeviceResolution) {
                                // The size the user expects. For device resolution it is computed
                                // for the chosen orientation, so it can be compared with the
                                // validated width and height.
                                UniversalCodecHelper.getDeviceResolution(this@MainActivity, config.orientation)
                            } else {
                                Pair(config.width, config.height)
                            }
                            if (validatedConfig.width != originalResolution.first || validatedConfig.height != originalResolution.second) {
                                // Example: a 2560x1440 request validated down to 1920x1080 differs
                                // in both fields, so this toast shows both sizes. If the two
                                // match, nothing is shown.
                                Toast.makeText(
                                    this@MainActivity,
                                    "ชิปเครื่องนี้บันทึกได้สูงสุดที่ ${validatedConfig.width}x${validatedConfig.height} ระบบจึงย่อจาก ${originalResolution.first}x${originalResolution.second} ให้อัตโนมัติ",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            
                            // อัปเดตสถานะ Config ของ Service ให้รองรับความละเอียดจริง
                            ScreenRecordService.activeConfig = validatedConfig
                            // ==========================================================

                            // เรียงกระบวนการขอสิทธิ์: 1. ไมค์/นอติฯ -> 2. จอทับ -> 3. เปิดกล้องอัดจอ
                            checkAndRequestPermissions(validatedConfig)
                        },
                        onStopRecord = {
                            stopRecordingService()
                        },
                        onSaveReplay = {
                            val intent = Intent(this@MainActivity, ScreenRecordService::class.java).apply {
                                // Goes to the running service as a plain start with this action.
                                // Which clip is saved is decided inside ScreenRecordService.
                                action = ScreenRecordService.ACTION_SAVE_REPLAY
                            }
                            startService(intent)
                        },
                        onCaptureScreenshot = {
                            val intent = Intent(this@MainActivity, ScreenRecordService::class.java).apply {
                                // Same route as replay saving, with the screenshot action.
                                action = ScreenRecordService.ACTION_SCREENSHOT
                            }
                            startService(intent)
                        },
                        onPlayVideo = { video ->
                            playVideo(video)
                        },
                        onShareVideo = { video ->
                            shareVideo(video)
                        },
                        onDeleteVideo = { video ->
                            deleteVideo(video)
                        },
                        onShareApp = {
                            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                // Plain-text share through a chooser, so the user always picks the
                                // target app.
                                type = "text/plain"
                                putExtra(Intent.EXTRA_SUBJECT, "ZCapture")
                                putExtra(
                                    Intent.EXTRA_TEXT,
                                    "แนะนำแอป ZCapture อัดหน้าจอและบันทึกไฮไลท์ย้อนหลังลื่นๆ แบบในคอม! ดาวน์โหลดได้ที่: https://download.example"
                                )
                            }
                            startActivity(Intent.createChooser(shareIntent, "แชร์แอป"))
                        },
                        onToggleFloatingService = {
                            openFloatingCapsuleAndExitToHome()
                        },
                        onTrimCompleted = {
                            loadVideos()
                        }
                    )

                    // Drawn after MainScreen inside the same Surface, so it appears above it
                    // whenever updateState asks for a dialog.
                    AppUpdateDialog(
                        updateState = updateState,
                        currentVersionCode = currentVersionCode,
                        onDismiss = { AppUpdateManager.dismissDialog(this@MainActivity) }
                    )
                }
            }
        }
    }

    /**
     * Delivers intents that reach an instance that already exists. Without this override, trigger
     * and tab actions sent to a running activity would be ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * A null intent or an unknown action matches no branch and changes nothing.
     */
    private fun handleIncomingIntent(intent: Intent?) {
        when (intent?.action) {
            // Validates the saved config the same way onStartRecord does, then enters the same
            // permission chain, so an external trigger goes through the same consent steps.
            ACTION_TRIGGER_RECORD -> {
                // สั่งเริ่มอัดจอจาก Intent ภายนอกได้เลย
                val validatedConfig = CodecValidator.resolveAndValidateConfig(this, activeConfig.value)
                ScreenRecordService.activeConfig = validatedConfig
                checkAndRequestPermissions(validatedConfig)
            }
            ACTION_OPEN_TRIMMER -> {
                // Tab index 1 is the trim tab, and tabRequests is bumped so a repeat request for
                // the same tab still counts as new.
                currentTab.intValue = 1 // เปิดแท็บ "ตัดต่อ"
                tabRequests.intValue++
                pendingTrimVideoPath.value = intent?.getStringExtra(EXTRA_VIDEO_PATH)
            }
            ACTION_OPEN_SETTINGS -> {
                // Tab index 2 is the settings tab. No path is set.
                currentTab.intValue = 2 // เปิดแท็บ "ตั้งค่า"
                tabRequests.intValue++
            }
        }
    }

    /**
     * Both lists are reloaded on every return to the foreground, so files added or removed while
     * the activity was away show up.
     */
    override fun onResume() {
        super.onResume()
        loadVideos()
        loadScreenshots()
        MonetagSessionManager.handleAppResume(this)
    }

    /**
     * Keeps only .mp4 files, matched without regard to case, and sorts them newest first by
     * modification time.
     */
    internal fun loadVideos() {
        val outputDir = File(getExternalFilesDir(null), "Recordings")
        // If the folder does not exist yet, the list is left as it is instead of being cleared.
        if (!outputDir.exists()) return
        
        // listFiles returns null when the folder cannot be read. The elvis operator turns that
        // into an empty list, which then clears the UI list.
        val videos = outputDir.listFiles { file ->
            file.isFile && file.extension.equals("mp4", ignoreCase = true)
        }?.sortedByDescending { it.lastModified() } ?: emptyList()
        
        recordedVideos.clear()
        recordedVideos.addAll(videos.map { RecordedVideo(it) })
    }

    /**
     * Same scan as loadVideos over the Screenshots folder, accepting both png and jpg.
     */
    internal fun loadScreenshots() {
        val outputDir = File(getExternalFilesDir(null), "Screenshots")
        if (!outputDir.exists()) return
        val shots = outputDir.listFiles { file ->
            file.isFile && (file.extension.equals("png", ignoreCase = true) || file.extension.equals("jpg", ignoreCase = true))
        }?.sortedByDescending { it.lastModified() } ?: emptyList()
        recordedScreenshots.clear()
        recordedScreenshots.addAll(shots.map { RecordedScreenshot(it) })
    }

    /**
     * Shares the file as a content URI with a read grant. The authority must match the
     * FileProvider declared for the package. A file outside its configured paths, or no app able
     * to play video, ends in the caught exception and a toast.
     */
    internal fun playVideo(video: RecordedVideo) {
        try {
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", video.file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "video/mp4")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "เปิดวิดีโอ"))
        } catch (e: Exception) {
            Toast.makeText(this, "ไม่สามารถเปิดวิดีโอได้: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun viewScreenshot(screenshot: RecordedScreenshot) {
        try {
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", screenshot.file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "image/png")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "ดูภาพหน้าจอ"))
        } catch (e: Exception) {
            Toast.makeText(this, "ไม่สามารถเปิดภาพได้: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the video through ACTION_SEND with the URI in EXTRA_STREAM. The read flag lets the
     * receiving app open it.
     */
    internal fun shareVideo(video: RecordedVideo) {
        try {
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", video.file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "video/mp4"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "แชร์วิดีโอ"))
        } catch (e: Exception) {
            Toast.makeText(this, "ไม่สามารถแชร์วิดีโอได้: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareScreenshot(screenshot: RecordedScreenshot) {
        try {
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", screenshot.file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "แชร์ภาพหน้าจอ"))
        } catch (e: Exception) {
            Toast.makeText(this, "ไม่สามารถแชร์ภาพได้: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * exists() runs first, so a file that is already gone reports failure. The list is reloaded
     * only after a successful delete.
     */
    internal fun deleteVideo(video: RecordedVideo) {
        if (video.file.exists() && video.file.delete()) {
            Toast.makeText(this, "ลบวิดีโอเรียบร้อย", Toast.LENGTH_SHORT).show()
            loadVideos()
        } else {
            Toast.makeText(this, "ไม่สามารถลบไฟล์ได้", Toast.LENGTH_SHORT).show()
        }
    }

    private fun deleteScreenshot(screenshot: RecordedScreenshot) {
        if (screenshot.file.exists() && screenshot.file.delete()) {
            Toast.makeText(this, "ลบภาพหน้าจอเรียบร้อย", Toast.LENGTH_SHORT).show()
            loadScreenshots()
        } else {
            Toast.makeText(this, "ไม่สามารถลบไฟล์ได้", Toast.LENGTH_SHORT).show()
        }
    }

    // ==========================================
    // ระบบตรวจทานและร้องขอสิทธิ์อันตราย (Dangerous Permissions)
    // ==========================================
    internal fun checkAndRequestPermissions(config: RecordingConfig) {
        // Collects only the permissions still missing, so a single system dialog asks for all of
        // them. Example: a microphone source on Android 13 with nothing granted requests
        // RECORD_AUDIO and POST_NOTIFICATIONS together.
        val missingPermissions = mutableListOf<String>()

        // 1. ตรวจสอบสิทธิ์การบันทึกเสียง (RECORD_AUDIO) หาก config ระบุบันทึกเสียง
        if (config.audioSource != AudioSource.NONE) {
            // Asked only when audio is recorded. With AudioSource.NONE, the microphone is never
            // requested.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.RECORD_AUDIO)
            }
        }

        // 2. ตรวจสอบสิทธิ์การแสดง Notification สำหรับ Android 13 (TIRAMISU) หรือสูงกว่า
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The runtime notification permission exists only from API 33. Older versions skip
            // this check.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        if (missingPermissions.isNotEmpty()) {
            // The chain continues in permissionLauncher's callback once the user answers.
            permissionLauncher.launch(missingPermissions.toTypedArray())
        } else {
            // Nothing is missing, so the chain moves straight to the overlay step without a
            // dialog.
            checkOverlayAndStartProjection()
        }
    }

    private fun checkOverlayAndStartProjection() {
        // The overlay is required only when floating controls are turned on in the saved config.
        // Otherwise the chain goes straight to screen-capture consent.
        if (activeConfig.value.showFloatingControls && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "กรุณาอนุญาตให้แสดงทับแอปอื่นเพื่อเปิดใช้งานปุ่มลอย", Toast.LENGTH_LONG).show()
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            overlayPermissionLauncher.launch(intent)
        } else {
            requestMediaProjection()
        }
    }

    private fun requestMediaProjection() {
        // The system consent dialog is the only way to obtain a projection grant. Its result
        // arrives in screenCaptureLauncher.
        val projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val intent = projectionManager.createScreenCaptureIntent()
        screenCaptureLauncher.launch(intent)
    }

    /**
     * Checks the overlay permission first. Without it, the user is sent to the overlay settings
     * screen, and the callback comes back here once the permission is granted.
     */
    internal fun openFloatingCapsuleAndExitToHome() {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "กรุณาเปิดสิทธิ์ 'แสดงทับแอปอื่น' เพื่อเปิดใช้งานเมนูปุ่มลอย", Toast.LENGTH_LONG).show()
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            overlayPermissionLauncher.launch(intent)
        } else {
            // The floating control service is started before the home screen is brought up, so the
            // control is in place when the app leaves the screen.
            FloatingControlService.start(this)
            // Minimize app to user's home screen
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                // NEW_TASK is set on the home intent that takes the user to the launcher.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
            Toast.makeText(this, "เปิดตัวลอยอัดหน้าจอแล้ว สามารถลากขยับได้อิสระ", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Packs the projection result code and data together with the config. The service needs all
     * three to create the projection and the encoder.
     */
    private fun startRecordingService(resultCode: Int, data: Intent, config: RecordingConfig) {
        val serviceIntent = Intent(this, ScreenRecordService::class.java).apply {
            action = ScreenRecordService.ACTION_START
            putExtra(ScreenRecordService.EXTRA_RESULT_CODE, resultCode)
            putExtra(ScreenRecordService.EXTRA_RESULT_DATA, data)
            putExtra(ScreenRecordService.EXTRA_CONFIG, config)
        }
        // On Android 8 and later this is a foreground-service start, so the service must call
        // startForeground within the system time limit.
        ContextCompat.startForegroundService(this, serviceIntent)
        moveTaskToBack(true)
    }

    /**
     * Sends the stop action through a plain startService. The running service reacts to the action
     * in its start command.
     */
    internal fun stopRecordingService() {
        val serviceIntent = Intent(this, ScreenRecordService::class.java).apply {
            action = ScreenRecordService.ACTION_STOP
        }
        startService(serviceIntent)
    }
}
