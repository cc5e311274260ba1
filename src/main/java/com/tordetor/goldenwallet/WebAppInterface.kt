/*
 * Bridge whose page-called methods either pass a reload request to the listener or store, in
 * Constants, a size for the next picked image.
 */
package com.tordetor.goldenwallet

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * The page's "Android" JavaScript bridge. Its methods run on the WebView's JavaScript thread.
 */
class WebAppInterface(private val webView: WebView, context: Context,
                      private val listener: RefreshListener) {

    @JavascriptInterface
    fun refresh() {
        // Posting moves the listener call from the JavaScript thread onto the WebView's UI thread.
        webView.post { listener.onRefresh() }
    }

    // The size applies to the next picked image; MainActivity resets it after delivery.
    @JavascriptInterface
    fun setImageSize(width: Int, height: Int) {
        Constants.WIDTH = width
        Constants.HEIGHT = height
    }
}
