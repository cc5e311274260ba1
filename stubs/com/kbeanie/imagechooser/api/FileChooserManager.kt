// Stand-in for the image chooser library (com.kbeanie.imagechooser.api), which no registry
// reachable here serves: picks a document and copies it into the chooser's folder of the app.
package com.kbeanie.imagechooser.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException

class FileChooserManager(private val activity: Activity) {

    private var listener: FileChooserListener? = null

    fun setFileChooserListener(listener: FileChooserListener) {
        this.listener = listener
    }

    fun clearOldFiles() {
        chooserFolder(activity).listFiles()?.forEach { it.delete() }
    }

    // The chosen content arrives with the result, so a recreated manager has nothing to restore.
    fun reinitialize(path: String?) {}

    /** Starts a picker for the comma-separated MIME types; nothing is written before the result. */
    fun choose(mimeTypes: String): String? {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.split(",").toTypedArray())
        activity.startActivityForResult(intent, REQUEST_PICK_FILE)
        return null
    }

    /**
     * Unlike the image chooser library, which copies the chosen file on a background thread and
     * calls the listener from there, this stub copies the file and calls the listener before
     * submit returns.
     */
    fun submit(requestCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode != REQUEST_PICK_FILE || uri == null) return
        try {
            val file = File(chooserFolder(activity), displayName(uri))
            copyContent(activity, uri, file)
            listener?.onFileChosen(ChosenFile(file.absolutePath))
        } catch (e: IOException) {
            listener?.onError(e.message)
        }
    }

    private fun displayName(uri: Uri): String {
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) return File(it.getString(0)).name
        }
        return uri.lastPathSegment?.let { File(it).name } ?: "file"
    }

    companion object {
        const val REQUEST_PICK_FILE = 300
    }
}

/** The app's folder where chosen files and images are written. */
internal fun chooserFolder(context: Context) = File(context.filesDir, "chooser").apply { mkdirs() }

internal fun copyContent(context: Context, uri: Uri, file: File) {
    val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot read $uri")
    input.use { source -> file.outputStream().use { source.copyTo(it) } }
}
