/*
 * Robolectric tests of the page's file inputs. Each test hands a request to the chrome client's
 * onShowFileChooser or its older openFileChooser, answers the camera or picker that the activity
 * started for a result, and checks what the page's callback receives. Expected sizes follow from
 * the image chooser manager's scaling of a 200 by 100 picture.
 */
package com.tordetor.goldenwallet

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    private val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val word = arrayOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword")

    /** What the page's file input receives. */
    private class Page : ValueCallback<Array<Uri>> {
        var files: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) { files = value }
    }

    /**
     * Only the accept types and the capture flag vary; the other parameters return fixed values.
     */
    private fun params(capture: Boolean, vararg types: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = null
    }

    private fun startGranted(): MainActivity {
        // Granting all three permissions before start lets the chooser open at once instead of
        // asking for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        return start()
    }

    private fun MainActivity.chrome() = shadowOf(webView).webChromeClient as MainActivity.CustomWebChromeClient

    private fun MainActivity.fileInput(capture: Boolean, vararg types: String) =
            Page().also { chrome().onShowFileChooser(webView, it, params(capture, *types)) }

    /** Answers the started picker or camera as it would; returns what was started. */
    private fun MainActivity.answer(data: Intent?, result: Int = Activity.RESULT_OK): ShadowActivity.IntentForResult {
        // receiveResult hands the result to the activity as if the started activity had finished;
        // idle then runs whatever the activity posted.
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, result, data)
        idle()
        return started
    }

    /**
     * Writes a 200 by 100 PNG, the size that all the scaling expectations start from.
     */
    private fun picture(file: File) = file.apply {
        outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun MainActivity.pickPicture(page: Page): BitmapFactory.Options {
        // The picked picture is copied into the chooser folder and scaled there; the returned size
        // is that of the file the page received.
        val started = answer(Intent().setData(Uri.fromFile(picture(File(cacheDir, "holiday.png")))))
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("image/*", started.intent.type)
        return size(page.files!!.single())
    }

    private fun size(uri: Uri) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(uri.path, this)
    }

    @Test
    fun photoUploadStartsCameraAndDeliversSmallThumbnailOfPhoto() {
        val activity = startGranted()
        val page = activity.fileInput(true, "image/*")
        // Peeking leaves the camera intent queued so that answer can still pop it; 294 is
        // CAPTURE_PICTURE.
        val camera = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        assertEquals(294, camera.requestCode)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.example.member.fileprovider", output.authority)
        // Writes the picture through the provider's output Uri, as the camera would; the camera
        // returns no data, so answer passes null.
        activity.contentResolver.openOutputStream(output)!!.use { picture(File(activity.cacheDir, "p.png")).inputStream().copyTo(it) }
        activity.answer(null)
        assertEquals("file", page.files!!.single().scheme)
        // With no size from the page, the small thumbnail uses scale 0.25, so 200 by 100 becomes
        // 50 by 25.
        assertEquals(50, size(page.files!!.single()).outWidth)
    }

    @Test
    fun imageUploadDeliversSmallThumbnailOfPickedImage() {
        val activity = startGranted()
        val page = activity.fileInput(false, "image/*")
        assertEquals(25, activity.pickPicture(page).outHeight)
    }

    @Test
    fun pageSizedImageFitsThatSizeOnceThenSizeIsReset() {
        val activity = startGranted()
        (shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface).setImageSize(40, 30)
        val page = activity.fileInput(false, "image/*")
        val size = activity.pickPicture(page)
        // The scale is min(40/200, 30/100, 1) = 0.2, so 200 by 100 becomes 40 by 20; afterwards
        // the size is back to 0, so the next pick uses 0.25 again.
        assertEquals(listOf(40, 20), listOf(size.outWidth, size.outHeight))
        assertEquals(listOf(0, 0), listOf(Constants.WIDTH, Constants.HEIGHT))
    }

    @Test
    fun documentUploadOffersTypesByAcceptAndDeliversChosenFile() {
        val activity = startGranted()
        activity.fileInput(false, "application/msword")
        // An accept list naming application/msword offers both Word types.
        assertArrayEquals(word, shadowOf(activity).nextStartedActivity.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val page = activity.fileInput(false)
        val document = File(activity.cacheDir, "statement.doc").apply { writeText("balance") }
        val started = activity.answer(Intent().setData(Uri.fromFile(document)))
        // With no accept types, the picker offers the Word types plus image/jpeg; the chosen file
        // is copied under its own name.
        assertArrayEquals(word + "image/jpeg", started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val delivered = File(page.files!!.single().path!!)
        assertEquals("statement.doc", delivered.name)
        assertEquals("balance", delivered.readText())
    }

    @Test
    fun cancelledPickAnswersEmptyAndALaterImagePickStillArrives() {
        val activity = startGranted()
        val cancelled = activity.fileInput(false)
        activity.answer(null, Activity.RESULT_CANCELED)
        // A cancelled pick answers with an empty array, not null.
        assertEquals(0, cancelled.files!!.size)
        val page = activity.fileInput(false, "image/*")
        assertEquals(50, activity.pickPicture(page).outWidth)
    }

    @Test
    fun missingPermissionsAreRequestedAndGrantOpensChooserOrRefusalShowsRationale() {
        val activity = start()
        activity.fileInput(false, "image/*")
        val request = shadowOf(activity).lastRequestedPermission
        // Without the permissions, opening the chooser asks for all three at once with request
        // code 101.
        assertEquals(101, request.requestCode)
        assertEquals(permissions.toSet(), request.requestedPermissions.toSet())
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true)
        // -1 is PackageManager.PERMISSION_DENIED; because a rationale should be shown, the refusal
        // opens a dialog.
        activity.onRequestPermissionsResult(101, permissions, IntArray(3) { -1 })
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        // All results are 0, PERMISSION_GRANTED, so the pending image request opens the picker
        // with request code 291, PICK_PICTURE.
        activity.onRequestPermissionsResult(101, permissions, IntArray(3))
        assertEquals(291, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun legacyChooserDeliversOneUriAndEmptyPathOnCancel() {
        val activity = startGranted()
        var received: Uri? = null
        // The older single-Uri callback, in both its one-argument and three-argument overloads,
        // receives one Uri: the copied document, under the original name.
        activity.chrome().openFileChooser(ValueCallback<Uri> { received = it })
        val document = File(activity.cacheDir, "form.docx").apply { writeText("form") }
        activity.answer(Intent().setData(Uri.fromFile(document)))
        assertEquals("form.docx", received!!.lastPathSegment)

        activity.chrome().openFileChooser(ValueCallback<Uri> { received = it }, "", "")
        activity.answer(null, Activity.RESULT_CANCELED)
        // On cancel it receives the file Uri of an empty path rather than null.
        assertEquals(Uri.fromFile(File("")), received)
    }

    @Test
    fun editedImageResultDeliversItsUri() {
        val activity = startGranted()
        val page = activity.fileInput(false, "image/*")
        val edited = Uri.parse("content://com.example.member.fileprovider/chooser/edited.jpg")
        // Constants is process-wide, so the edited image is set here and cleared in finally to
        // keep it from leaking into other tests.
        Constants.EDITED_IMAGE = Constants.EditedImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), edited)
        try {
            val editor = Intent("com.example.member.EDIT_IMAGE")
            activity.startActivityForResult(editor, 111)
            // A result for request code 111 delivers the Uri of Constants.EDITED_IMAGE to the
            // page.
            shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, Intent())
            assertArrayEquals(arrayOf(edited), page.files)
        } finally {
            Constants.EDITED_IMAGE = null
        }
    }
}
