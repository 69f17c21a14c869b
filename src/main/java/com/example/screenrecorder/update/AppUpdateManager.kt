/*
 * Checks a remote JSON manifest for a newer build, downloads its APK into the app cache and hands
 * it to the system installer, publishing each stage through one shared state flow that a UI can
 * observe. checkForUpdate fetches and parses the manifest and, when a newer version with a
 * download link exists, moves the state to UpdateAvailable. startDownload then streams the APK
 * while emitting Downloading progress, records the file, moves to ReadyToInstall and calls
 * installApk on the main thread. dismissDialog returns the state to Idle and, for an optional
 * update, stores the declined version so automatic checks skip it. Being a singleton, the state
 * and downloaded file are shared by every caller.
 */
package com.example.screenrecorder.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object AppUpdateManager {
    private const val TAG = "AppUpdateManager"

    /**
     * Read at the start of every check, so assigning it beforehand redirects the next
     * checkForUpdate call.
     */
    var updateJsonUrl: String = "https://app-updates.example/version.json"

    /**
     * Written from both the IO and main dispatchers; only this object changes it, while callers
     * observe the read-only updateState.
     */
    private val _updateState = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val updateState: StateFlow<UpdateUiState> = _updateState.asStateFlow()

    /**
     * Assigned only after the APK stream is fully written and closed; stays null until the first
     * successful download.
     */
    internal var downloadedApkFile: File? = null

    /**
     * Compares versions and checks for available updates.
     * @param currentVersionCode The version code of the currently installed APK.
     */
    suspend fun checkForUpdate(context: Context, currentVersionCode: Int, isManualCheck: Boolean = false): AppUpdateInfo? {
        return withContext(Dispatchers.IO) {
            // Only manual checks show Checking or Error; an automatic check changes the state only
            // when it finds an update, so background failures stay silent apart from the log.
            if (isManualCheck) {
                _updateState.value = UpdateUiState.Checking
            }

            try {
                val url = URL(updateJsonUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "ZScreenRecorder-Updater")

                // Any status other than 200 ends the check with null.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Check update failed with HTTP ${connection.responseCode}")
                    if (isManualCheck) {
                        _updateState.value = UpdateUiState.Error("ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์อัปเดตได้ (HTTP ${connection.responseCode})")
                    }
                    return@withContext null
                }

                val jsonStr = connection.inputStream.bufferedReader().use { it.readText() }
                val jsonObj = JSONObject(jsonStr)

                // Missing fields fall back to defaults; a missing latestVersionCode equals the
                // installed code, so the comparison below fails, e.g. installed 12 and no field
                // gives 12 > 12, false, and no update.
                val latestVersionCode = jsonObj.optInt("latestVersionCode", currentVersionCode)
                val latestVersionName = jsonObj.optString("latestVersionName", "1.0.0")
                val apkUrl = jsonObj.optString("apkUrl", "")
                val changelog = jsonObj.optString("changelog", "ปรับปรุงประสิทธิภาพและแก้ไขข้อผิดพลาด")
                val isForceUpdate = jsonObj.optBoolean("isForceUpdate", false)
                val minSupportedVersionCode = jsonObj.optInt("minSupportedVersionCode", 1)
                val fileSizeBytes = jsonObj.optLong("fileSizeBytes", 0L)

                val updateInfo = AppUpdateInfo(
                    latestVersionCode = latestVersionCode,
                    latestVersionName = latestVersionName,
                    apkUrl = apkUrl,
                    changelog = changelog,
                    isForceUpdate = isForceUpdate,
                    minSupportedVersionCode = minSupportedVersionCode,
                    fileSizeBytes = fileSizeBytes
                )

                // Both a higher code and a non-blank apkUrl are required; manifest 15 against
                // installed 12 with an empty apkUrl still returns null. minSupportedVersionCode is
                // carried along but not compared here.
                if (latestVersionCode > currentVersionCode && apkUrl.isNotBlank()) {
                    val prefs = context.getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE)
                    val dismissedVersionCode = prefs.getInt("dismissed_version_code", -1)

                    // A version declined through dismissDialog is skipped on automatic checks
                    // unless forced; e.g. stored 15, latest 15, not forced gives null, but once 16
                    // is published the stored value no longer matches and the update shows again.
                    if (!isManualCheck && !isForceUpdate && dismissedVersionCode == latestVersionCode) {
                        Log.d(TAG, "Update available (v$latestVersionName) but user previously dismissed it.")
                        return@withContext null
                    }

                    _updateState.value = UpdateUiState.UpdateAvailable(updateInfo)
                    return@withContext updateInfo
                } else {
                    if (isManualCheck) {
                        _updateState.value = UpdateUiState.Idle
                    }
                    return@withContext null
                }
            } catch (e: Exception) {
                // Malformed URLs, timeouts and invalid JSON all end here with null.
                Log.e(TAG, "Error checking update: ${e.message}", e)
                if (isManualCheck) {
                    _updateState.value = UpdateUiState.Error("เกิดข้อผิดพลาดในการตรวจสอบอัปเดต: ${e.localizedMessage ?: "ไม่ทราบสาเหตุ"}")
                }
                return@withContext null
            }
        }
    }

    /**
     * Downloads APK file in the cache directory with progress reporting.
     */
    suspend fun startDownload(context: Context, info: AppUpdateInfo) {
        withContext(Dispatchers.IO) {
            try {
                // Shows zero progress before connecting, using the manifest size as a provisional
                // total.
                _updateState.value = UpdateUiState.Downloading(info, 0f, 0L, info.fileSizeBytes)

                val url = URL(info.apkUrl)
                // Non-https links stop with Error before any connection is opened.
                if (!url.protocol.equals("https", ignoreCase = true)) {
                    Log.w(TAG, "Refusing APK download over non-HTTPS URL")
                    _updateState.value = UpdateUiState.Error("ลิงก์ดาวน์โหลดไม่ถูกต้อง")
                    return@withContext
                }
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                connection.requestMethod = "GET"
                // Asking for no compression keeps Content-Length equal to the bytes written, so
                // the progress ratio tracks the file size.
                connection.setRequestProperty("Accept-Encoding", "identity")
                connection.setRequestProperty("User-Agent", "ZScreenRecorder-Updater")

                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    _updateState.value = UpdateUiState.Error("ดาวน์โหลดไม่สำเร็จ (HTTP ${connection.responseCode})")
                    return@withContext
                }

                val contentLength = connection.contentLengthLong
                // contentLengthLong is -1 when the server sends no length, so the manifest size is
                // used; if both are zero or less, progress stays 0 for the whole download.
                val totalSize = if (contentLength > 0) contentLength else info.fileSizeBytes

                // Ensure cache directory exists
                val cacheDir = context.cacheDir
                val updateDir = File(cacheDir, "updates")
                updateDir.mkdirs()

                // The name depends only on the version code, so downloading the same version again
                // overwrites the earlier file.
                val apkFile = File(updateDir, "z_recorder_v${info.latestVersionCode}.apk")

                connection.inputStream.use { inputStream ->
                    FileOutputStream(apkFile).use { outputStream ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var totalBytesRead: Long = 0
                        var lastPublishTime = System.currentTimeMillis()

                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead

                            // Publish progress at most every 100 milliseconds, and once the download completes
                            val currentTime = System.currentTimeMillis()
                            // Publishes when over 100 ms have passed or the count reaches the
                            // total exactly; with a 1,000,000-byte total the last read hits
                            // 1,000,000 and always publishes 1.0, whatever the timing.
                            if (currentTime - lastPublishTime > 100 || totalBytesRead == totalSize) {
                                lastPublishTime = currentTime
                                val progress = if (totalSize > 0) {
                                    (totalBytesRead.toFloat() / totalSize.toFloat())
                                } else {
                                    0f
                                }
                                // Clamped because the server may send more than the announced
                                // total, e.g. a 1.2 ratio is shown as 1.
                                _updateState.value = UpdateUiState.Downloading(
                                    info = info,
                                    progress = progress.coerceIn(0f, 1f),
                                    downloadedBytes = totalBytesRead,
                                    totalBytes = totalSize
                                )
                            }
                        }
                    }
                }

                downloadedApkFile = apkFile
                // Published before the installer starts, so if installApk opens the permission
                // screen instead, the UI still holds the file to retry with.
                _updateState.value = UpdateUiState.ReadyToInstall(info, apkFile)

                // Launch install prompt
                withContext(Dispatchers.Main) {
                    // Activities are started from the main dispatcher; the coroutine then
                    // continues on IO.
                    installApk(context, apkFile)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Download failed: ${e.message}", e)
                // Any failure, including while writing, moves to Error; a partly written file
                // stays in the updates folder.
                _updateState.value = UpdateUiState.Error("การดาวน์โหลดล้มเหลว: ${e.localizedMessage ?: "กรุณาลองใหม่อีกครั้ง"}")
            }
        }
    }

    /**
     * Triggers the Android PackageInstaller to install the provided APK.
     */
    fun installApk(context: Context, apkFile: File) {
        try {
            // Check whether this app may install unknown apps
            if (!context.packageManager.canRequestPackageInstalls()) {
                // Request permission to install from unknown sources
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    // The package URI opens this app's own entry in the unknown-sources settings.
                    data = Uri.parse("package:${context.packageName}")
                    // NEW_TASK lets this start from a non-Activity context such as the application
                    // context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                // Nothing is installed here; installApk must be called again after the user grants
                // the permission.
                return
            }

            // The authority must match a FileProvider whose paths cover the updates cache folder,
            // otherwise this throws and the catch below sets Error.
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI, which this app owns.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(installIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Install failed: ${e.message}", e)
            // Replaces ReadyToInstall when called from startDownload.
            _updateState.value = UpdateUiState.Error("ไม่สามารถเรียกตัวติดตั้งได้: ${e.localizedMessage}")
        }
    }

    /**
     * Closes or cancels the current update alert.
     */
    fun dismissDialog(context: Context? = null) {
        // Only an optional UpdateAvailable, an Error or an optional ReadyToInstall close;
        // Checking, Downloading and forced updates are left as they are.
        val current = _updateState.value
        if (current is UpdateUiState.UpdateAvailable && !current.info.isForceUpdate) {
            // With no context the alert closes but the version is not stored, so the next
            // automatic check shows it again.
            context?.let {
                val prefs = it.getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE)
                prefs.edit().putInt("dismissed_version_code", current.info.latestVersionCode).apply()
            }
            _updateState.value = UpdateUiState.Idle
        } else if (current is UpdateUiState.Error || (current is UpdateUiState.ReadyToInstall && !current.info.isForceUpdate)) {
            _updateState.value = UpdateUiState.Idle
        }
    }
}
