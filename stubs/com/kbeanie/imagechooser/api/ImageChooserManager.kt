// Stand-in for the image chooser library (com.kbeanie.imagechooser.api), which no registry
// reachable here serves: picks or takes a picture, keeps it in the chooser's folder of the app
// and writes scaled-down copies of it.
package com.kbeanie.imagechooser.api

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import java.io.File
import java.io.IOException

/** [type] is the request code too: [PICK_PICTURE] or [CAPTURE_PICTURE]. */
class ImageChooserManager(private val activity: Activity, private val type: Int,
                          private val shouldCreateThumbnails: Boolean) {

    private var listener: ImageChooserListener? = null
    private var applicationId = activity.packageName
    private var extras: Bundle? = null
    private var width = 0
    private var height = 0
    private var filePath: String? = null

    fun setImageChooserListener(listener: ImageChooserListener) {
        this.listener = listener
    }

    /** Names the FileProvider authority, "<applicationId>.fileprovider", that the camera writes to. */
    fun setApplicationId(applicationId: String) {
        this.applicationId = applicationId
    }

    fun setExtras(extras: Bundle) {
        this.extras = extras
    }

    /** The box that the small thumbnail fits in. */
    fun setWidthAndHeight(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun clearOldFiles() {
        chooserFolder(activity).listFiles()?.forEach { it.delete() }
    }

    /** Takes back the path that [choose] returned, after the activity was recreated. */
    fun reinitialize(path: String?) {
        filePath = path
    }

    /** Starts the picker or the camera; returns the file that the camera will write, if any. */
    fun choose(): String? {
        val intent = when (type) {
            PICK_PICTURE -> Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            CAPTURE_PICTURE -> {
                val file = File(chooserFolder(activity), "capture_${System.currentTimeMillis()}.jpg")
                filePath = file.absolutePath
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(activity, "$applicationId.fileprovider", file))
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            else -> throw IllegalArgumentException("Unknown chooser type $type")
        }
        extras?.let { intent.putExtras(it) }
        activity.startActivityForResult(intent, type)
        return filePath
    }

    /**
     * Unlike the image chooser library, whose submit hands the work to a background thread that
     * later calls the listener, this stub decodes, scales and calls the listener on the caller's
     * thread before returning.
     */
    fun submit(requestCode: Int, data: Intent?) {
        if (requestCode != type || (type != PICK_PICTURE && type != CAPTURE_PICTURE)) return
        try {
            val original = if (type == CAPTURE_PICTURE) {
                File(filePath ?: throw IOException("No photo file"))
            } else {
                val uri = data?.data ?: throw IOException("No picture was picked")
                File(chooserFolder(activity), "picked_${System.currentTimeMillis()}")
                        .also { copyContent(activity, uri, it) }
            }
            var thumbnail = original.absolutePath
            var thumbnailSmall = thumbnail
            if (shouldCreateThumbnails) {
                val bitmap = BitmapFactory.decodeFile(original.path) ?: throw IOException("Not an image: $original")
                val smallScale = if (width > 0 && height > 0)
                    minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height, 1f)
                else 0.25f
                thumbnail = writeScaled(bitmap, original, "thumb", 0.5f)
                thumbnailSmall = writeScaled(bitmap, original, "small", smallScale)
            }
            listener?.onImageChosen(ChosenImage(original.absolutePath, thumbnail, thumbnailSmall))
        } catch (e: IOException) {
            listener?.onError(e.message)
        }
    }

    private fun writeScaled(bitmap: Bitmap, original: File, suffix: String, scale: Float): String {
        val scaled = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()),
                maxOf(1, (bitmap.height * scale).toInt()), true)
        val file = File(original.parentFile, "${original.nameWithoutExtension}_$suffix.jpg")
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.absolutePath
    }

    companion object {
        const val PICK_PICTURE = 291
        const val CAPTURE_PICTURE = 294
    }
}
