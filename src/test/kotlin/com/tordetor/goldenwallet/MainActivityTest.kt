/*
 * Robolectric tests that drive MainActivity through its shadowed WebView, covering start-up and
 * notification loads, offline retry, recreation, refresh, back navigation around the login page
 * and logout on leaving. The top-level helpers start, visit and idle are also used by the other
 * test classes in this package. Constants is one process-wide object, so tests that read it set
 * its values first.
 */
package com.tordetor.goldenwallet

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.design.R.id.snackbar_action
import android.support.design.R.id.snackbar_text
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/**
 * Matches the prefix that OwnWebViewClient treats as the login page, so visiting this URL records
 * the login index.
 */
const val LOGIN = "https://member-portal.example/Login.aspx"
const val PAGE = "https://member-portal.example/Statement.aspx"

/**
 * setup() runs the activity through its start-up lifecycle until it is visible, so the first load
 * and the views exist on return.
 */
fun start(intent: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** What the WebView does when it reaches a page: a history entry, then onPageFinished. */
fun MainActivity.visit(url: String) {
    // The entry must be pushed first because onPageFinished reads the back-forward list's current
    // index to detect the login page and the page after it.
    shadowOf(webView).pushEntryToHistory(url)
    shadowOf(webView).webViewClient.onPageFinished(webView, url)
}

/**
 * Posted work and timed callbacks run when this advances the main looper's clock by the given
 * time.
 */
fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun connectivity() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))

    /** A pull on the page: the spinner shows and the layout calls its listener. */
    private fun MainActivity.pull() {
        // The layout keeps its listener in a private field, so the test reads it by reflection and
        // calls it as a real pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipeRefreshLayout.isRefreshing = true
        (listener.get(swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun startLoadsLoginPageWithClientsAndBridge() {
        val activity = start()
        val web = shadowOf(activity.webView)
        assertEquals(LOGIN, web.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(web.getJavascriptInterface("Android") is WebAppInterface)
        assertTrue(web.webViewClient is OwnWebViewClient)
        assertTrue(web.webChromeClient is MainActivity.CustomWebChromeClient)
    }

    @Test
    fun urlExtraOpensPortalPagesOnlyAndCancelsItsNotification() {
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        notifications.notify(7, Notification())
        // Each call starts a fresh activity with the url extra and the id of the notification
        // posted above, and returns the URL that activity loaded.
        fun open(url: String) = shadowOf(start(Intent().putExtra("url", url).putExtra("notifyId", 7)).webView).lastLoadedUrl
        assertEquals(PAGE, open(PAGE))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        // Another host, plain http, or user info in front of the right host all fall back to the
        // login page.
        assertEquals(LOGIN, open("https://other.example/Statement.aspx"))
        assertEquals(LOGIN, open("http://member-portal.example/Statement.aspx"))
        assertEquals(LOGIN, open("https://user@member-portal.example/Statement.aspx"))
    }

    @Test
    fun offlineShowsIndefiniteSnackbarWhoseRetryLoadsOnceOnline() {
        connectivity().setActiveNetworkInfo(null)
        val activity = start()
        // Thirty seconds pass, yet nothing is loaded and the snackbar is still found, which shows
        // it is indefinite rather than timed.
        idle(Duration.ofSeconds(30))
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(activity.getString(R.string.error_info), activity.findViewById<TextView>(snackbar_text).text.toString())
        val retry = activity.findViewById<TextView>(snackbar_action)
        assertEquals(activity.getString(R.string.refresh), retry.text.toString())

        connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        retry.performClick()
        assertEquals(LOGIN, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun recreatedActivityRestoresHistoryAndSetsUpWebViewAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().visit(LOGIN)
        controller.get().visit(PAGE)
        // recreate() destroys the activity and builds a new one from its saved state; the restored
        // WebView must still show PAGE at index 1 and have its settings, bridge and clients again.
        controller.recreate()
        val webView = controller.get().webView
        assertEquals(PAGE, webView.url)
        assertEquals(1, webView.copyBackForwardList().currentIndex)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)
        assertTrue(shadowOf(webView).webViewClient is OwnWebViewClient)
        assertTrue(shadowOf(webView).webChromeClient is MainActivity.CustomWebChromeClient)
    }

    @Test
    fun pullToRefreshReloadsOrLeavesErrorPageAndSpinnerStopsWhenPageFinishes() {
        val activity = start()
        activity.visit(LOGIN)
        activity.visit(PAGE)
        activity.pull()
        // A pull on a normal page reloads it once; the spinner keeps showing until the client's
        // onPageFinished turns it off.
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        assertTrue(activity.swipeRefreshLayout.isRefreshing)
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, PAGE)
        assertFalse(activity.swipeRefreshLayout.isRefreshing)

        // The error makes the client load Constants.errorPage; a pull there must not reload it,
        // and per the assertions it leaves the WebView on LOGIN.
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE)
        activity.pull()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        assertEquals(LOGIN, activity.webView.url)
    }

    @Test
    fun loadErrorShowsErrorPage() {
        val activity = start()
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", LOGIN)
        assertEquals(Constants.errorPage, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun javascriptRefreshReloadsPage() {
        val activity = start()
        activity.visit(LOGIN)
        (shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface).refresh()
        idle()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun backStepsThroughHistoryAndLeavesAtFirstEntry() {
        val activity = start()
        activity.visit(LOGIN)
        activity.visit(PAGE)
        activity.onBackPressed()
        assertEquals(LOGIN, activity.webView.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginTurnsStatusBarAndBackSkipsLoginThenLeavesFromBeforeIt() {
        // Reset first because Constants may still hold the flag from an earlier test.
        Constants.IS_LOGGED_IN = false
        val activity = start()
        activity.visit("https://member-portal.example/Home.aspx")
        activity.visit(PAGE)
        // History is now Home, PAGE and LOGIN at indexes 0, 1 and 2, so the client records login
        // index 2 and index 1 before it.
        activity.visit(LOGIN)
        assertFalse(Constants.IS_LOGGED_IN)
        activity.visit("https://member-portal.example/Account.aspx")
        // Account sits at index 3, one past the login index, so the user counts as logged in and
        // the status bar takes the logged-in colour.
        assertTrue(Constants.IS_LOGGED_IN)
        assertEquals(ContextCompat.getColor(activity, R.color.colorLoggedIn), activity.window.statusBarColor)

        // Back skips the login page and lands on PAGE, the page it was opened from; the visit then
        // reports that arrival as the WebView would.
        activity.onBackPressed()
        assertEquals(PAGE, activity.webView.url)
        activity.visit(PAGE)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingForegroundClearsCredentialsAndLoginState() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Constants.USER_NAME = "member"
        Constants.PASSWORD = "secret"
        Constants.IS_LOGGED_IN = true
        controller.pause().stop()
        assertNull(Constants.USER_NAME)
        assertNull(Constants.PASSWORD)
        assertFalse(Constants.IS_LOGGED_IN)
    }
}
