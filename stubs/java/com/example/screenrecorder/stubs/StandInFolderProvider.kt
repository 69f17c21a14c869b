// Stand-in for the phone's storage provider behind a folder the user picks with the system's folder
// picker (ACTION_OPEN_DOCUMENT_TREE), over a folder of this machine. It speaks the part of the
// documents protocol that DocumentFile uses (query a document, create one, write it) as
// a plain ContentProvider, because Robolectric's ContentResolver calls the query form that
// DocumentsProvider refuses. StandInFolderProvider.install(dir) registers it and returns the tree
// Uri the picker would return. Test scope only.
package com.example.screenrecorder.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StandInFolderProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private lateinit var root: File

        fun install(dir: File): Uri {
            root = dir.apply { mkdirs() }
            Robolectric.setupContentProvider(StandInFolderProvider::class.java, AUTHORITY)
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:${dir.name}")
        }
    }

    private fun file(uri: Uri) = File(root.parentFile, DocumentsContract.getDocumentId(uri).removePrefix("primary:"))

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val f = file(uri)
        return MatrixCursor(projection ?: arrayOf(Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS)).apply {
            // Every file is typed application/octet-stream here, while the real external storage
            // provider takes the type from the file's extension.
            if (f.exists()) newRow()
                .add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri))
                .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                .add(Document.COLUMN_DISPLAY_NAME, f.name)
                .add(Document.COLUMN_FLAGS, if (f.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE)
                .add(Document.COLUMN_SIZE, f.length())
        }
    }

    /** DocumentsContract.createDocument: a new file in the parent folder. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument" || extras == null) return null
        @Suppress("DEPRECATION") val parent = extras.getParcelable<Uri>("uri")!!
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
        // The MIME type in the extras is ignored, so a directory type still gives a plain file,
        // and an existing name reuses that file; the real provider makes a directory or a unique
        // name.
        val target = File(file(parent), name).apply { createNewFile() }
        val uri = DocumentsContract.buildDocumentUriUsingTree(parent, DocumentsContract.getDocumentId(parent) + "/" + name)
        // The document is written through a plain file stream (a ParcelFileDescriptor needs
        // java.io opened to Robolectric on Java 17).
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(target) }
        return Bundle().apply { putParcelable("uri", uri) }
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
