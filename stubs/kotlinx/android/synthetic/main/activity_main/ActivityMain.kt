// Stand-in for the views that the Kotlin Android Extensions plugin generated from
// res/layout/activity_main.xml: that plugin no longer exists for this Kotlin and does not load
// in Maven. Each property looks its view up by id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.webkit.WebView
import android.widget.ProgressBar
import com.tordetor.goldenwallet.R

/**
 * Runs findViewById on every read; the plugin caches views per activity.
 */
val Activity.webView: WebView get() = findViewById(R.id.webView)
val Activity.swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
