package com.example.screenrecorder.update

/**
 * One release as the update JSON describes it.
 */
data class AppUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val changelog: String,
    val isForceUpdate: Boolean,
    val minSupportedVersionCode: Int,
    val fileSizeBytes: Long,
) {
    /** Forced by the flag, or because the installed version is below the oldest one still supported. */
    fun shouldForce(currentVersionCode: Int): Boolean =
        isForceUpdate || currentVersionCode < minSupportedVersionCode
}
