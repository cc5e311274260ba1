/*
 * Replaces failed main-frame loads with the bundled error page. When a page finishes, it stops the
 * refresh spinner and stores the page's title and URL on the activity. It also records the login
 * page's history index, so that the next page after it marks the user as logged in.
 */
package com.tordetor.goldenwallet

import android.webkit.WebView
import android.webkit.WebViewClient

import kotlinx.android.synthetic.main.activity_main.*

class OwnWebViewClient(private val activity: MainActivity) : WebViewClient() {

    // Called for main-frame failures only, also by the newer overload's default implementation.
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        view.loadUrl(Constants.errorPage)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        activity.swipeRefreshLayout.isRefreshing = false
        activity.mTitle = view.title ?: ""
        activity.mUrl = url
        // The login page remembers its history index and the page it was opened from; the first
        // page past it means the user has logged in.
        val index = view.copyBackForwardList().currentIndex
        if (url.startsWith("https://member-portal.example/Login.aspx")) {
            activity.mLoginIndex = index
            activity.mIndex = index - 1
        } else if (activity.mLoginIndex > -1 && index == activity.mLoginIndex + 1) {
            activity.inAccount = true
            Constants.IS_LOGGED_IN = true
            activity.logInColorChange()
        }
    }
}
