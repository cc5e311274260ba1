/*
 * Hosts a WebView portal and feeds its file inputs and long-press sharing. onCreate sets up the
 * WebView with JavaScript, a custom chrome client and a JavaScript bridge, clears cookies on a
 * fresh start and loads either a checked intent URL or the fixed login page. When the page asks
 * for a file, CustomWebChromeClient stores the pending callback and accept hints on the activity,
 * createTakePhotoPermission runs the permission flow, and startChooser opens an image or file
 * chooser. Results pass through onActivityResult into the chooser managers, whose listener
 * callbacks answer whichever callback mOsVersion selects and then clear it. Long-press items share
 * page text or a downloaded image.
 */
package com.tordetor.goldenwallet

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import com.kbeanie.imagechooser.api.ChosenFile
import com.kbeanie.imagechooser.api.ChosenImage
import com.kbeanie.imagechooser.api.ChosenImages
import com.kbeanie.imagechooser.api.FileChooserListener
import com.kbeanie.imagechooser.api.FileChooserManager
import com.kbeanie.imagechooser.api.ImageChooserListener
import com.kbeanie.imagechooser.api.ImageChooserManager

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

/**
 * The activity is itself the swipe, menu item and both chooser listeners, so every callback lands
 * on this instance and shares its fields.
 */
@SuppressLint("SetJavaScriptEnabled")
class MainActivity : AppCompatActivity(),
        MenuItem.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshListener,
        ImageChooserListener, FileChooserListener {

    /**
     * Start URL from the intent. It is null when the extra is absent or isPortalUrl rejects it,
     * and setWebView then loads the login page.
     */
    var url: String? = null
    /**
     * Set false by chooseImage and true by chooseFile; onActivityResult uses it to send a
     * successful result to the file or image manager.
     */
    private var mIsFileChooser: Boolean = false
    private lateinit var permissions: ArrayList<String>
    /**
     * Subset of permissionsToRequest still denied after a permission answer; only its first entry
     * decides whether a rationale is shown.
     */
    private lateinit var permissionsRejected: ArrayList<String>
    /**
     * Rebuilt on each createTakePhotoPermission call; getRuntimePermission checks exactly these
     * again after the user answers.
     */
    private lateinit var permissionsToRequest: ArrayList<String>
    /**
     * Path returned by the last choose() call, used to reinitialize a manager that
     * onActivityResult has to recreate.
     */
    var mFilePath: String? = null
    /**
     * Pending callback from the legacy openFileChooser signatures; answered once, then set to
     * null.
     */
    var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending Lollipop+ callback; onShowFileChooser completes any earlier one with null before
     * replacing it.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Filled only by onShowFileChooser; the legacy callbacks never set it.
     */
    var mAcceptTypes: Array<String>? = null
    /**
     * Request code for the permission request; getRuntimePermission starts the chooser only for
     * this code.
     */
    val IMAGE_PICKER_CAPTURE = 101
    /**
     * When true, startChooser opens the image chooser whatever the accept types are.
     */
    var mIsCapturedEnabled: Boolean = false
    // 4 marks the pre-Lollipop chooser callback, 5 the Lollipop+ one
    var mOsVersion: Int = 0

    /**
     * Title and URL used as text by Share Page and Share Image with details; both must be assigned
     * before those items run, since reading an unassigned lateinit throws.
     */
    lateinit var mTitle: String
    lateinit var mUrl: String
    /**
     * History indices used by onBackPressed; -1 means unset, and either being -1 disables the jump
     * back from the entry after the login page.
     */
    var mIndex = -1
    /**
     * When true, onBackPressed leaves the activity once the current entry is no more than one step
     * past mIndex.
     */
    var inAccount: Boolean = false
    var mLoginIndex = -1

    /**
     * Created by chooseImage or chooseFile, and recreated in onActivityResult when null.
     */
    private var mImageChooserManager: ImageChooserManager? = null
    private var mFileChooserManager: FileChooserManager? = null
    /**
     * Request code under which onActivityResult also delivers the edited image held in
     * Constants.EDITED_IMAGE.
     */
    val IMAGE_EDIT = 111

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val extras = intent.extras
        if (extras != null) {
            // takeIf drops any URL that isPortalUrl rejects, leaving url null.
            url = extras.getString("url")?.takeIf { isPortalUrl(it) }
            // getInt gives 0 when notifyId is missing, so cancel(0) is issued in that case.
            val notifyId = extras.getInt("notifyId")
            val nMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMgr.cancel(notifyId)
        }
        swipeRefreshLayout.isEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = OwnWebViewClient(this)

        webView.webChromeClient = CustomWebChromeClient()
        // Page scripts reach WebAppInterface through the global name Android.
        webView.addJavascriptInterface(
                WebAppInterface(webView, this, this),
                "Android")

        // Only on API 19 exactly, cached content is preferred over the network.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        // Long presses on the WebView now reach onCreateContextMenu.
        registerForContextMenu(webView)
        // Every instance configures its new WebView. Fresh starts clear cookies and load the first
        // page; a restored instance reloads history saved by onSaveInstanceState.
        if (savedInstanceState == null) {
            val cookieManager = CookieManager.getInstance()
            //This will reset cookies of the previous session
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With a null callback the removal is not awaited before setWebView starts
                // loading.
                cookieManager.removeAllCookies(null)
            } else {
                cookieManager.removeAllCookie()
            }
            setWebView()
        } else
            webView.restoreState(savedInstanceState)
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Saves the WebView history so onCreate restores it instead of clearing cookies and
        // loading again.
        webView.saveState(outState)
    }

    /**
     * Accepts a candidate only if its scheme and host match the login page URL ignoring case and
     * it has no user-info part; path, port and query are not compared. A candidate on the same
     * host with another path passes, while another host, another scheme or a user@ prefix fails,
     * and a string with no scheme fails because equals against a null scheme is false.
     */
    private fun isPortalUrl(candidate: String): Boolean {
        val home = Uri.parse("https://member-portal.example/Login.aspx")
        val uri = Uri.parse(candidate)
        return home.scheme.equals(uri.scheme, ignoreCase = true) &&
                uri.userInfo == null &&
                home.host.equals(uri.host, ignoreCase = true)
    }

    private fun setWebView() {
        if (Constants.checkInternetConnection(this)) {
            // Falls back to the login page when url is null.
            webView.loadUrl(url ?: "https://member-portal.example/Login.aspx")
        } else {
            showSnackBar()
        }
    }

    /**
     * Lollipop+ only; drawing system bar backgrounds must be enabled and translucency cleared for
     * statusBarColor to take effect.
     */
    fun logInColorChange() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorLoggedIn)
        }
    }

    /**
     * The indefinite snackbar stays until its action retries setWebView, which shows a new
     * snackbar if still offline.
     */
    private fun showSnackBar() {
        Snackbar.make(webView, getString(R.string.error_info), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.refresh) {
                    setWebView()
                }
                .show()
    }

    /**
     * Builds the long-press menu from the WebView hit test. Item id 1 shares the page, ids 2 and 3
     * share the pressed image without or with title and URL; onMenuItemClick and
     * AsyncTaskLoadImage match these ids.
     */
    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val result = webView.hitTestResult
        // An unknown hit adds no items; a shift key press is dispatched instead.
        if (result.type == WebView.HitTestResult.UNKNOWN_TYPE) {
            emulateShiftHeld(webView)
        } else {
            menu!!.add(0, 1, 0, "Share Page")
                    .setOnMenuItemClickListener(this)
        }
        // Image hits are not UNKNOWN_TYPE, so they get Share Page as well as both image items.
        if (result.type == WebView.HitTestResult.IMAGE_TYPE ||
                result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu?.add(0, 2, 0, "Share Image")?.setOnMenuItemClickListener(this)
            menu?.add(0, 3, 0, "Share Image with details")?.setOnMenuItemClickListener(this)
        }
    }

    /**
     * Dispatches a shift-down KeyEvent to the view; any exception is logged, not rethrown, so menu
     * creation still completes.
     */
    private fun emulateShiftHeld(view: WebView?) {
        try {
            KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0).dispatch(view)
            Toast.makeText(this, "select_text_now", Toast.LENGTH_SHORT).show()
        } catch (e: java.lang.Exception) {
            Log.e("dd", "Exception in emulateShiftHeld()", e)
        }

    }

    override fun onBackPressed() {
        val mWebBackForwardList = webView.copyBackForwardList()
        /*
         * if your WebView has visited pages and can go back
         */
        if (mWebBackForwardList.currentIndex > 0) {
            val item = mWebBackForwardList.getItemAtIndex(
                    mWebBackForwardList.currentIndex)
            val url = item?.url
            // Jump case: the current entry sits right after mLoginIndex. An exact login URL leaves
            // the activity; otherwise the WebView moves to mIndex, or one entry earlier when the
            // URL only starts with the login URL.
            if (mLoginIndex > -1 && mIndex > -1 && (mWebBackForwardList.currentIndex == mLoginIndex + 1)) {
                if (url == "https://member-portal.example/Login.aspx") {
                    super.onBackPressed()
                } else {
                    // Worked example: mIndex 2, mLoginIndex 4, current 5. A non-login URL gives 2
                    // - 0 - 5 = -3, landing on entry 2; a login URL with extra query gives 2 - 1 -
                    // 5 = -4, landing on entry 1.
                    webView.goBackOrForward(mIndex -
                            (if (url!!.indexOf("https://member-portal.example/Login.aspx", 0, false) == 0)
                                1 else 0) -
                            mWebBackForwardList.currentIndex)
                }
            } else {
                // Example: inAccount with mIndex 3 leaves at current 4 because 4 >= 4, but goes
                // back one page at current 5.
                if (!webView.canGoBack() || (inAccount && (mIndex + 1) >= mWebBackForwardList.currentIndex))
                    super.onBackPressed()
                else
                    webView.goBack()
            }
        } else
        // your WebView cannot go back
            super.onBackPressed()
    }

    /**
     * Runs whenever the activity stops being visible, so Constants.USER_NAME, PASSWORD and
     * IS_LOGGED_IN are reset even if it resumes later.
     */
    override fun onStop() {
        super.onStop()
        Constants.USER_NAME = null
        Constants.PASSWORD = null
        Constants.IS_LOGGED_IN = false
    }

    /**
     * Pull-to-refresh: a page whose URL starts with Constants.errorPage is left by going back
     * rather than reloaded; with no loaded URL nothing happens.
     */
    override fun onRefresh() {
        if (webView.url != null) {
            val url = webView.url!!
            if (url.indexOf(Constants.errorPage, 0, false) == 0)
                webView.goBack()
            else
                webView.reload()
        }
    }

    /**
     * Item 1 shares title and URL as plain text. Any other id reads the hit test again and
     * downloads its extra with that id, so id 3 also attaches text. Returning false lets default
     * handling continue.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (item!!.itemId != 1) {
            val webView = findViewById<WebView>(R.id.webView)
            val result = webView.hitTestResult
            val imgUrl = result.extra
            // isValidUrl returns false for a null extra or a non-URL string, and then nothing is
            // shared.
            if (URLUtil.isValidUrl(imgUrl)) {
                AsyncTaskLoadImage(item.itemId).execute(imgUrl)
            }
        } else {
            val sharingIntent = Intent(Intent.ACTION_SEND).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(Intent.EXTRA_TEXT, mTitle + '\n' + mUrl)
                type = "text/plain"
            }
            startActivity(Intent.createChooser(sharingIntent, item.title))
        }
        return false
    }

    /**
     * Receives file input requests through the legacy openFileChooser signatures and
     * onShowFileChooser, stores the callback and hints on the activity, then starts the permission
     * flow.
     */
    inner class CustomWebChromeClient : WebChromeClient() {

        /**
         * Values written to mOsVersion; the result handlers compare against 4 to choose
         * mUploadMessage, and any other value selects mFilePathCallback.
         */
        val OS_BEFORE_5 = 4
        val OS_5 = 5

        // Legacy file chooser callback
        fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
            Log.i("Tag", "openFileChooser: 3.0")
            mOsVersion = OS_BEFORE_5
            mUploadMessage = uploadMsg
            createTakePhotoPermission()
        }

        // Legacy file chooser callback with accept type and capture hints
        override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
            Log.i("Tag", "openFileChooser: 4.1")
            mOsVersion = OS_BEFORE_5
            mUploadMessage = uploadMsg
            createTakePhotoPermission()
        }

        // For Android version 5.0+
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                                       fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            Log.i("Tag", "openFileChooser: 5.0")
            mOsVersion = OS_5
            if (mFilePathCallback != null) {
                // An earlier unanswered callback is completed with null before it is replaced, so
                // the page is not left waiting on it.
                mFilePathCallback!!.onReceiveValue(null)
            }
            mFilePathCallback = filePathCallback

            mAcceptTypes = fileChooserParams.acceptTypes
            mIsCapturedEnabled = fileChooserParams.isCaptureEnabled
            createTakePhotoPermission()
            // Returning true tells WebView that filePathCallback will be answered later.
            return true
        }


        /**
         * Only logs.
         */
        fun onSelectionStart(view: WebView) {
            Log.i("DroidGap", "onSelectionStart called")
        }
    }

    /**
     * Rebuilds the permission lists for each request. On M+ missing permissions are requested, and
     * the answer comes back through onRequestPermissionsResult into getRuntimePermission; with
     * none missing getRuntimePermission is called at once and starts the chooser. Below M the
     * chooser starts directly.
     */
    fun createTakePhotoPermission() {
        permissions = ArrayList()
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        permissions.add(Manifest.permission.CAMERA)
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissionsToRequest = findUnAskedPermissions(permissions)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionsToRequest.size > 0) {
                requestPermissions(permissionsToRequest.toTypedArray(),
                        IMAGE_PICKER_CAPTURE)
            } else
                getRuntimePermission(IMAGE_PICKER_CAPTURE)
        } else {
            startChooser()
        }
    }

    /**
     * Called directly and after each permission answer; requestCode is passed on to any new
     * request and to the cancellation, so the same flow repeats.
     */
    private fun getRuntimePermission(requestCode: Int) {
        permissionsRejected = ArrayList()
        for (perm in permissionsToRequest) {
            if (!hasPermission(perm)) {
                permissionsRejected.add(perm)
            }
        }

        // Only the first rejected permission decides whether a rationale is shown. If permissions
        // are still missing and no rationale applies, the pending callback is answered as a
        // cancelled pick.
        if (permissionsRejected.size > 0) {

            //Need Rationale
            var message = "These permissions are mandatory for the application. Please allow access."
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (shouldShowRequestPermissionRationale(permissionsRejected[0])) {
                    showMessageOKCancel(message,
                            DialogInterface.OnClickListener { _, _ ->
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // OK asks again for the rejected permissions, which leads back
                                    // here through onRequestPermissionsResult.
                                    requestPermissions(permissionsRejected.toTypedArray(),
                                            requestCode)
                                }
                            })
                    return
                }
            }
            // Goes to the RESULT_CANCELED branch of onActivityResult, which answers the pending
            // callback with no file and clears it.
            onActivityResult(requestCode, Activity.RESULT_CANCELED, null)
        } else {
            // Any other request code with everything granted does nothing.
            if (requestCode == IMAGE_PICKER_CAPTURE) {
                startChooser()
            }
        }
    }

    /**
     * grantResults is not read; getRuntimePermission checks the current grant state itself.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        getRuntimePermission(requestCode)
    }

    /**
     * Returns the wanted permissions not currently granted, in their original order; below M every
     * permission counts as granted, so the result is empty.
     */
    private fun findUnAskedPermissions(wanted: ArrayList<String>): ArrayList<String> {
        val result = ArrayList<String>()

        for (perm in wanted) {
            if (!hasPermission(perm)) {
                result.add(perm)
            }
        }

        return result
    }


    /**
     * Only above LOLLIPOP_MR1 is the grant checked; earlier versions count as granted because
     * permissions are granted at install there.
     */
    private fun hasPermission(permission: String): Boolean {
        if (usesRuntimePermissions()) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            } else true
        }
        return true
    }

    private fun usesRuntimePermissions(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    /**
     * Builds a dialog with only an OK button, whose listener the caller supplies.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show()
    }

    /**
     * On RESULT_OK the intent goes to the file or image manager according to mIsFileChooser,
     * recreating a null manager and reinitializing it with mFilePath; the listener callbacks then
     * answer the page. On any other result code the callback chosen by mOsVersion is answered with
     * no file and cleared. Constants.WIDTH and HEIGHT are reset after each answer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && mIsFileChooser) {
                if (mFileChooserManager == null) {
                    mFileChooserManager = FileChooserManager(this)
                    mFileChooserManager!!.setFileChooserListener(this)
                    mFileChooserManager!!.reinitialize(mFilePath)
                }
                mFileChooserManager!!.submit(requestCode, data)
            } else {
                if (mImageChooserManager == null) {
                    mImageChooserManager = ImageChooserManager(this, requestCode, true)
                    mImageChooserManager!!.setImageChooserListener(this)
                    mImageChooserManager!!.setExtras(Bundle())
                    mImageChooserManager!!.reinitialize(mFilePath)
                }
                mImageChooserManager!!.submit(requestCode, data)
                // For IMAGE_EDIT the edited image URI is delivered here, after submit, but only
                // when a cropped image exists.
                if (IMAGE_EDIT == requestCode) {
                    if (Constants.EDITED_IMAGE != null && Constants.EDITED_IMAGE!!.croppedImage != null) {
                        val photoFilePath = Constants.EDITED_IMAGE!!.imageUri
                        if (mOsVersion == 4) {
                            mUploadMessage!!.onReceiveValue(photoFilePath)
                            mUploadMessage = null
                        } else {
                            mFilePathCallback!!.onReceiveValue(arrayOf(photoFilePath))
                            mFilePathCallback = null
                        }
                    }
                    Constants.WIDTH = 0
                    Constants.HEIGHT = 0
                }
            }
        } else {
            if (mOsVersion == 4) {
                val photoFilePath = Uri.fromFile(File(""))
                mUploadMessage!!.onReceiveValue(photoFilePath)
                mUploadMessage = null
                Constants.WIDTH = 0
                Constants.HEIGHT = 0
                // Returning here skips the second reset of WIDTH and HEIGHT below.
                return
            } else {
                // An empty array answers the Lollipop+ callback with no files.
                mFilePathCallback!!.onReceiveValue(arrayOf())
                mFilePathCallback = null
            }
            Constants.WIDTH = 0
            Constants.HEIGHT = 0
        }
    }

    /**
     * Runs on the UI thread via runOnUiThread, turns the chosen path into a file Uri, gives it to
     * the callback chosen by mOsVersion and clears that callback, so a later pick needs a new
     * request.
     */
    override fun onFileChosen(chosenFile: ChosenFile?) {
        runOnUiThread {
            val file = chosenFile!!.filePath
            val photoFilePath = Uri.fromFile(File(file))
            if (mOsVersion == 4) {
                mUploadMessage!!.onReceiveValue(photoFilePath)
                mUploadMessage = null
            } else {
                mFilePathCallback!!.onReceiveValue(arrayOf(photoFilePath))
                mFilePathCallback = null
            }
            Constants.WIDTH = 0
            Constants.HEIGHT = 0
        }
    }

    override fun onError(reason: String?) {
        TODO("not implemented")
    }

    /**
     * Delivers the small thumbnail's path, not the original, as the file Uri, after logging the
     * three paths.
     */
    override fun onImageChosen(chosenImage: ChosenImage?) {
        runOnUiThread {
            Log.i("OkHttp", "Chosen Image: O - " + chosenImage!!.filePathOriginal)
            Log.i("OkHttp", "Chosen Image: T - " + chosenImage.fileThumbnail)
            Log.i("OkHttp", "Chosen Image: Ts - " + chosenImage.fileThumbnailSmall)
            if (chosenImage != null) {
                Log.i("OkHttp", "Chosen Image: Is not null " + chosenImage.filePathOriginal)
                val photoFilePath = Uri.fromFile(File(chosenImage.fileThumbnailSmall))
                if (mOsVersion == 4) {
                    mUploadMessage!!.onReceiveValue(photoFilePath)
                    mUploadMessage = null
                } else {
                    mFilePathCallback!!.onReceiveValue(arrayOf(photoFilePath))
                    mFilePathCallback = null
                }
                Constants.WIDTH = 0
                Constants.HEIGHT = 0
            } else
                Log.i("OkHttp", "Chosen Image: Is null")
        }
    }

    override fun onImagesChosen(images: ChosenImages?) {
        TODO("not implemented")
    }

    private fun startChooser() {
        // Capture takes precedence over accept types. Only the first accept type is examined. An
        // empty or missing list (the legacy callbacks set none) gets documents plus JPEG, and a type
        // containing "application/msword" gets documents only.
        if (mIsCapturedEnabled) {
            chooseImage(294)
        } else {
            if (mAcceptTypes.isNullOrEmpty())
                chooseFile(1)
            else if (mAcceptTypes!!.isNotEmpty()) {
                if (mAcceptTypes!![0].contains("application/msword")) {
                    chooseFile(0)
                } else {
                    chooseImage(291)
                }
            }
        }
    }

    /**
     * Creates a new manager for each request, clears its old files and applies Constants.WIDTH and
     * HEIGHT only when both are nonzero. The path choose() returns goes into mFilePath for
     * onActivityResult. If choose throws, ty is reported as a cancelled result so the page
     * callback is still answered.
     */
    private fun chooseImage(ty: Int) {
        mIsFileChooser = false
        mImageChooserManager = ImageChooserManager(this, ty, true)
        mImageChooserManager!!.setApplicationId("com.example.member")
        mImageChooserManager!!.setImageChooserListener(this)
        mImageChooserManager!!.clearOldFiles()
        if (Constants.WIDTH != 0 && Constants.HEIGHT != 0)
            mImageChooserManager!!.setWidthAndHeight(Constants.WIDTH, Constants.HEIGHT)
        try {
            mFilePath = mImageChooserManager!!.choose()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            onActivityResult(ty, Activity.RESULT_CANCELED, null)
        } catch (e: Exception) {
            e.printStackTrace()
            onActivityResult(ty, Activity.RESULT_CANCELED, null)
        }

    }

    /**
     * type 0 offers the two Word MIME types, 1 adds JPEG, and any other value offers JPEG only.
     * mIsFileChooser is set before choose so the result goes to the file manager.
     */
    private fun chooseFile(type: Int) {
        mFileChooserManager = FileChooserManager(this)
        mFileChooserManager!!.setFileChooserListener(this)
        mFileChooserManager!!.clearOldFiles()
        mIsFileChooser = true
        when (type) {
            0 -> mFilePath = mFileChooserManager!!.choose("application/vnd.openxmlformats-officedocument.wordprocessingml.document" + "," + "application/msword")
            1 -> mFilePath = mFileChooserManager!!.choose("application/vnd.openxmlformats-officedocument.wordprocessingml.document" + "," + "application/msword" + "," + "image/jpeg")
            else -> mFilePath = mFileChooserManager!!.choose("image/jpeg")
        }
    }

    /**
     * Load Image as bitmap from server
     */
    inner class AsyncTaskLoadImage(val mId: Int) : AsyncTask<String, String, Bitmap>() {

        /**
         * Blocks touches on the whole window and shows the progress bar until onPostExecute clears
         * both.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            progressBar.visibility = View.VISIBLE
        }

        /**
         * Runs off the main thread; the URL content is cast to InputStream, decoded and closed by
         * use. An IOException yields null, and decodeStream also returns null for data it cannot
         * decode.
         */
        override fun doInBackground(vararg args: String): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                bitmap = (URL(args[0]).content as InputStream).use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                Log.e("Async", e.message)
            }

            return bitmap
        }

        /**
         * Writes the bitmap to shareImg.png in the external cache, replacing any earlier share,
         * makes it readable by all and shares it as a file Uri; id 3 adds title and URL. A null
         * bitmap shows a connection toast instead.
         */
        override fun onPostExecute(bitmap: Bitmap?) {
            window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            progressBar.visibility = View.GONE
            bitmap?.let {
                val mFile = File(externalCacheDir, "shareImg.png")
                val stream = FileOutputStream(mFile)
                // PNG is lossless, so the quality value 100 is ignored.
                it.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.flush()
                stream.close()
                mFile.setReadable(true, false)
                val sharingIntent = Intent(Intent.ACTION_SEND).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile))
                    if (mId == 3)
                        putExtra(Intent.EXTRA_TEXT, mTitle + '\n' + mUrl)
                    type = "image/png"
                }
                startActivity(Intent.createChooser(sharingIntent, "Share image"))
            } ?: Toast.makeText(this@MainActivity, "Please Check your internet connection", Toast.LENGTH_LONG).show()
        }
    }
}
