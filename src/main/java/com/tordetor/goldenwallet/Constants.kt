/*
 * Shared mutable state for the activity, the WebView client and the JavaScript bridge, kept in one
 * process-wide object until some code resets it.
 */
package com.tordetor.goldenwallet

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri

object Constants {

    var USER_NAME: String? = null
    var PASSWORD: String? = null
    var IS_LOGGED_IN: Boolean = false

    // Size asked by the page for the next picked image; 0 means no size.
    var WIDTH = 0
    var HEIGHT = 0

    var EDITED_IMAGE: EditedImage? = null

    const val errorPage = "file:///android_asset/error.html"

    fun checkInternetConnection(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null, the safe call gives null and the
        // comparison with true gives false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    class EditedImage(val croppedImage: Bitmap?, val imageUri: Uri)
}
