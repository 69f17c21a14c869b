/*
 * Holds a screenshot file's name, size and modification time, read at construction, and formats
 * its size and date for display.
 */
package com.example.screenrecorder.model

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class RecordedScreenshot(
    val file: File,
    val name: String = file.name,
    val sizeBytes: Long = file.length(),
    val lastModified: Long = file.lastModified()
) {
    val formattedSize: String
        get() {
            val kb = sizeBytes / 1024f
            // Sizes of 1024 KB or more are shown in MB, so 1,572,864 bytes (1536 KB) shows as "1.5
            // MB".
            return if (kb >= 1024f) String.format("%.1f MB", kb / 1024f) else String.format("%.0f KB", kb)
        }

    val formattedDate: String
        get() {
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            return sdf.format(Date(lastModified))
        }
}
