/*
 * Holds a recorded video file's name, size and modification time, read at construction, and
 * formats its size and date for display; a "HIGHLIGHT_" name prefix marks it as a highlight.
 */
package com.example.screenrecorder.model

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class RecordedVideo(
    val file: File,
    val name: String = file.name,
    val sizeBytes: Long = file.length(),
    val lastModified: Long = file.lastModified(),
    val isHighlight: Boolean = file.name.startsWith("HIGHLIGHT_")
) {
    val formattedSize: String
        get() {
            val mb = sizeBytes / (1024f * 1024f)
            // From 1000 MB up it shows GB, dividing by 1024, so 1536 MB shows as "1.50 GB".
            return if (mb >= 1000f) String.format("%.2f GB", mb / 1024f)
            else String.format("%.1f MB", mb)
        }

    val formattedDate: String
        get() {
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            return sdf.format(Date(lastModified))
        }
}
