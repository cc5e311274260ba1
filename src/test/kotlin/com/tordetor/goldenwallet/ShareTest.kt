/*
 * Robolectric tests of the WebView's long-press menu: which items each hit type offers, sharing
 * the page's title and URL, and sharing an image downloaded from a local HTTP server.
 */
package com.tordetor.goldenwallet

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.android.internal.view.menu.ContextMenuBuilder
import com.sun.net.httpserver.HttpServer
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareTest {

    /** A long press on the page: the WebView tells what is under the finger and builds the menu. */
    private fun MainActivity.longPress(type: Int, extra: String? = null): ContextMenuBuilder {
        // The hit test result is set before the menu is built, because the activity's context-menu
        // code reads it while createContextMenu fills the builder.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
        return ContextMenuBuilder(this).also { webView.createContextMenu(it) }
    }

    /**
     * The started activity is a chooser; the share intent itself travels in the chooser's
     * EXTRA_INTENT extra.
     */
    private fun MainActivity.sharedIntent(): Intent =
            shadowOf(this).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!

    private fun MainActivity.shareImage(url: String, item: Int): Intent? {
        longPress(WebView.HitTestResult.IMAGE_TYPE, url).performIdentifierAction(item, 0)
        // The download runs off the main thread. Each round runs due main-looper work for 50 ms of
        // looper time and returns once the progress bar is gone; otherwise it sleeps 50 ms of real
        // time. After 100 rounds it gives up with null.
        repeat(100) {
            idle(Duration.ofMillis(50))
            if (progressBar.visibility != View.VISIBLE) return shadowOf(this).nextStartedActivity
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun longPressMenuDependsOnWhatIsPressed() {
        val activity = start()
        // Pressing an unknown kind of element gives an empty menu and a toast instead.
        assertEquals(0, activity.longPress(WebView.HitTestResult.UNKNOWN_TYPE).size())
        assertEquals("select_text_now", ShadowToast.getTextOfLatestToast())
        val link = activity.longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, PAGE)
        assertEquals(listOf("Share Page"), (0 until link.size()).map { link.getItem(it).title })
        val image = activity.longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, PAGE)
        assertEquals(listOf("Share Page", "Share Image", "Share Image with details"),
                (0 until image.size()).map { image.getItem(it).title })
    }

    @Test
    fun sharePageSendsTitleAndUrlOfFinishedPage() {
        val activity = start()
        // Visiting first lets onPageFinished store the title and URL that the share text is built
        // from.
        activity.visit(PAGE)
        activity.longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, PAGE).performIdentifierAction(1, 0)
        val shared = activity.sharedIntent()
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals(activity.webView.title + "\n" + PAGE, shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareImageDownloadsSavesAndSharesPngWithOrWithoutDetails() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Served as octet-stream: for image types the JVM's URL.getContent, unlike Android's,
        // answers with an image producer instead of a stream.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/logo.png") { exchange ->
            exchange.responseHeaders.add("Content-Type", "application/octet-stream")
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val activity = start()
            activity.visit(PAGE)
            val url = "http://127.0.0.1:${server.address.port}/logo.png"
            // Per the assertions, item 2 shares the image alone and item 3 adds the page title and
            // URL as text; both save the image as shareImg.png in the external cache.
            for (item in listOf(2, 3)) {
                val shared = activity.shareImage(url, item)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                assertEquals("image/png", shared.type)
                val file = File(shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
                assertEquals(File(activity.externalCacheDir, "shareImg.png"), file)
                // A width of 20 shows that the shared file holds the served 20 by 10 picture.
                assertEquals(20, BitmapFactory.decodeFile(file.path).width)
                assertEquals(if (item == 3) activity.webView.title + "\n" + PAGE else null,
                        shared.getStringExtra(Intent.EXTRA_TEXT))
            }
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun imageThatCannotBeDownloadedShowsToast() {
        // Binding port 0 and then closing the socket gives a port that most likely has no
        // listener, so the download fails to connect.
        val free = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val activity = start()
        // Null means no share was started.
        assertNull(activity.shareImage("http://127.0.0.1:$free/logo.png", 2))
        assertEquals("Please Check your internet connection", ShadowToast.getTextOfLatestToast())
    }
}
