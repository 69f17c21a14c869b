// Stand-in for the phone's storage provider behind a folder the user picks with the system's folder
// picker (ACTION_OPEN_DOCUMENT_TREE): a DocumentsProvider over a folder of the test machine.
// StandInFolderProvider.install(dir) registers it and returns the tree Uri the picker would return.
// Test scope only.
package com.example.screenrecorder.stubs

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import org.robolectric.Robolectric

class StandInFolderProvider : DocumentsProvider() {
    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private lateinit var root: File

        fun install(dir: File): Uri {
            root = dir.apply { mkdirs() }
            Robolectric.buildContentProvider(StandInFolderProvider::class.java).create(ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            })
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:${dir.name}")
        }
    }

    private fun file(id: String) = File(root.parentFile, id.removePrefix("primary:"))

    private fun rows(projection: Array<String>?, files: List<File>): Cursor =
        MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_FLAGS, Document.COLUMN_SIZE)).apply {
            for (f in files) newRow()
                .add(Document.COLUMN_DOCUMENT_ID, "primary:" + f.relativeTo(root.parentFile!!).path)
                .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                .add(Document.COLUMN_DISPLAY_NAME, f.name)
                .add(Document.COLUMN_FLAGS, if (f.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE)
                .add(Document.COLUMN_SIZE, f.length())
        }

    override fun onCreate() = true
    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
    override fun queryDocument(documentId: String, projection: Array<String>?) = rows(projection, listOf(file(documentId)))
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?) =
        rows(projection, file(parentDocumentId).listFiles()?.toList().orEmpty())
    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith(parentDocumentId)

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        File(file(parentDocumentId), displayName).createNewFile()
        return "$parentDocumentId/$displayName"
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))
}
