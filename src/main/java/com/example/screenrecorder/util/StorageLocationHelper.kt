/*
 * Builds readable labels for storage locations and copies a finished recording or screenshot out
 * of the app's own file into shared storage. getDisplayPathForUri turns a saved SAF tree Uri
 * string into a path-like label, or returns the fixed default label when none is saved.
 * exportRecording first writes into the chosen SAF tree. When that step returns no Uri or throws,
 * it inserts into MediaStore under Movies or Pictures ScreenRecorder instead. The object keeps no
 * state between calls, only constants.
 */
package com.example.screenrecorder.util

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.net.URLDecoder

object StorageLocationHelper {

    private const val TAG = "StorageLocationHelper"

    // Path ที่แสดงเมื่อยังไม่ได้ตั้งค่า SAF
    const val DEFAULT_VIDEO_PATH = "/storage/emulated/0/Movies/ScreenRecorder"
    const val DEFAULT_PICTURES_PATH = "/storage/emulated/0/Pictures/ScreenRecorder"

    /**
     * Joins the two default folders with a newline, so the video folder and the pictures folder
     * show on separate lines.
     */
    fun getDefaultDisplayLabel(): String {
        return DEFAULT_VIDEO_PATH + "\n" + DEFAULT_PICTURES_PATH
    }

    /**
     * แปลง SAF Tree Uri String เป็นข้อความ Path ที่สวยงาม เช่น /storage/emulated/0/Movies/ScreenRecorder
     */
    fun getDisplayPathForUri(context: Context, treeUriString: String?): String {
        if (treeUriString.isNullOrBlank()) return getDefaultDisplayLabel()

        return try {
            val treeUri = Uri.parse(treeUriString)
            // getTreeDocumentId throws for Uris that are not tree Uris. In that case the last path
            // segment is used, or an empty string when the Uri has no path.
            val docId = try {
                DocumentsContract.getTreeDocumentId(treeUri)
            } catch (e: Exception) {
                treeUri.lastPathSegment ?: ""
            }

            // Decoding turns percent-encoded ids such as "primary%3AMovies" into "primary:Movies".
            // On a malformed escape the raw id is kept.
            val decoded = try {
                URLDecoder.decode(docId, "UTF-8")
            } catch (e: Exception) {
                docId
            }

            // For example, "primary:Movies/ScreenRecorder" becomes
            // "/storage/emulated/0/Movies/ScreenRecorder".
            if (decoded.startsWith("primary:")) {
                val relPath = decoded.substringAfter("primary:")
                "/storage/emulated/0/$relPath"
            } else if (decoded.contains(":")) {
                // limit = 2 splits only at the first colon, so later colons stay in the relative
                // path. For example, "card:DCIM:x" gives "[SD Card card] /DCIM:x".
                val parts = decoded.split(":", limit = 2)
                val volumeName = parts[0] // เช่น "sdcard" หรือเลข UUID ของการ์ด
                val relPath = parts.getOrNull(1) ?: ""
                "[SD Card $volumeName] /$relPath"
            } else {
                // An id with no colon falls back to the document's name, or to the decoded id when
                // no DocumentFile can be built.
                val docFile = DocumentFile.fromTreeUri(context, treeUri)
                docFile?.name ?: decoded
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error parsing display path: ${e.message}")
            // Any parsing failure returns the raw input string, so callers always get non-null
            // text.
            treeUriString
        }
    }

    /**
     * ส่งออกไฟล์วิดีโอหรือภาพสกรีนช็อตไปที่โฟลเดอร์ Public
     */
    fun exportRecording(
        context: Context,
        sourceFile: File,
        customTreeUriStr: String?,
        isScreenshot: Boolean = false
    ): Uri? {
        // A missing source returns null before either destination is touched.
        if (!sourceFile.exists()) return null

        // Only screenshots tell formats apart. A .jpg extension in any case maps to image/jpeg,
        // and every other extension, .jpeg included, maps to image/png.
        val mimeType = if (!isScreenshot) "video/mp4" else if (sourceFile.extension.equals("jpg", ignoreCase = true)) "image/jpeg" else "image/png"

        // ลอง 1: ใช้ SAF DocumentFile ถ้ามีการตั้ง Custom Uri ไว้
        if (!customTreeUriStr.isNullOrBlank()) {
            var targetFile: DocumentFile? = null
            try {
                val treeUri = Uri.parse(customTreeUriStr)
                val treeDoc = DocumentFile.fromTreeUri(context, treeUri)
                // If the tree is not writable, or createFile returns null, control falls through
                // to MediaStore without logging anything.
                if (treeDoc != null && treeDoc.canWrite()) {
                    targetFile = treeDoc.createFile(mimeType, sourceFile.name)
                    if (targetFile != null) {
                        val outStream = context.contentResolver.openOutputStream(targetFile.uri)
                        outStream?.use { outputStream ->
                            FileInputStream(sourceFile).use { inputStream ->
                                inputStream.copyTo(outputStream)
                            }
                        }
                        Log.i(TAG, "บันทึกไฟล์ลง Custom SAF เรียบร้อย: ${targetFile.uri}")
                        return targetFile.uri
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "ไม่สามารถเซฟลง SAF Tree Uri ได้: ${e.message}", e)
                // A failed copy leaves no empty file in the chosen folder.
                targetFile?.delete()
            }
        }

        // ลอง 2: ใช้ MediaStore มาตรฐาน ให้สื่อสามารถดูจาก Gallery/Files App ได้เลย
        try {
            // dir reaches the entry only through RELATIVE_PATH, which is set only on Q and newer.
            // On older versions dir appears only in the log message.
            val dir = if (isScreenshot) "Pictures/ScreenRecorder" else "Movies/ScreenRecorder"
            val collection = if (isScreenshot) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
            }

            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, sourceFile.name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
                    // IS_PENDING set to 1 marks the entry as still being written. It is reset to 0
                    // once the copy finishes without throwing.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }

            val resUri = context.contentResolver.insert(collection, contentValues)
            if (resUri != null) {
                try {
                    context.contentResolver.openOutputStream(resUri)?.use { outputStream ->
                        FileInputStream(sourceFile).use { inputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                } catch (e: Exception) {
                    // A failed copy leaves no pending, empty entry behind.
                    context.contentResolver.delete(resUri, null, null)
                    // Rethrowing hands the failure to the outer catch, which logs it and returns
                    // null.
                    throw e
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Clearing first makes the update send only IS_PENDING rather than the name,
                    // type and path again.
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    context.contentResolver.update(resUri, contentValues, null, null)
                }
                Log.i(TAG, "บันทึกไฟล์ลง MediaStore ($dir) สำเร็จ: $resUri")
            }

            // สั่งสแกนให้อัปเดต Gallery ทันที
            MediaScannerConnection.scanFile(context, arrayOf(sourceFile.absolutePath), arrayOf(mimeType)) { _, scanUri ->
                Log.d(TAG, "MediaScanner สแกนไฟล์สำเร็จ: $scanUri")
            }
            // resUri is null when insert returned null. The media scan of the source file's path
            // is started whether or not the insert gave a Uri.
            return resUri
        } catch (e: Exception) {
            Log.e(TAG, "ข้อผิดพลาดในการบันทึกลง MediaStore: ${e.message}", e)
        }
        // Reached only when the MediaStore step threw.
        return null
    }
}
