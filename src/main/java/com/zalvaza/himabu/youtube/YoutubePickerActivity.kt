/*
 * Lets the user browse the mobile YouTube site in a WebView and return a chosen video id to the
 * caller as an activity result. Each time a page finishes loading, the current URL goes through
 * YoutubeRepository.extractIdFromWatchUrl. A watch page yields an id and shows the select button,
 * while any other page clears the id and hides the button. Pressing the button sets RESULT_OK with
 * the id under VIDEO_ID_KEY and finishes. Callers start the activity with createIntent and read
 * the id back with videoIdFrom.
 */
package com.zalvaza.himabu.youtube

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import app.qr.util.LogConfig
import jp.bralevio.android.utils.view.setLeftIcon
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.synthetic.main.activity_youtube_picker.*
import org.koin.android.ext.android.inject

class YoutubePickerActivity : BaseActivity() {

    private val repository: YoutubeRepository by inject()

    /**
     * Null whenever the last fully loaded page was not a watch URL. It drives both the button's
     * visibility and whether a click does anything.
     */
    private var selectedVideoId: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_picker)
        setTitle(R.string.youtube_picker_title)

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = PickerWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Once the page has finished loading, take the video id from the current watch URL
                if (newProgress == 100) {
                    if (LogConfig.level >= 2) {
                        Log.d(
                            LogConfig.tag + "." + LogConfig.tagFor(this),
                            Thread.currentThread().name + " " + "CurrentUrl: ${webView.url}"
                        )
                    }
                    // A non-watch URL makes extractIdFromWatchUrl return null, which also clears
                    // an id found on an earlier page.
                    selectedVideoId = webView.url?.let { repository.extractIdFromWatchUrl(it) }
                    updateSelectButton()
                }
                super.onProgressChanged(view, newProgress)
            }
        }
        webView.loadUrl("https://m.youtube.com/")

        textSelect.setLeftIcon(R.drawable.ic_box_in_up, R.color.ic_1_on_dark)
        // Clicks are ignored while no id is set, which is also when the button is hidden.
        buttonSelect.setOnThrottledClickListener {
            selectedVideoId?.let { id ->
                setResult(Activity.RESULT_OK, Intent().putExtra(Launcher.VIDEO_ID_KEY, id))
                finish()
            }
        }
        // Runs once before any page loads, hiding the button because no id is set yet.
        updateSelectButton()
    }

    private fun updateSelectButton() {
        buttonSelect.visibility =
            if (selectedVideoId == null) View.GONE else View.VISIBLE
    }

    /**
     * Walks back through the WebView's own history first, so back leaves the activity only from
     * the first page.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private class PickerWebViewClient : WebViewClient() {
        /**
         * Returning false lets the WebView load every link itself instead of handing it to another
         * app.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return false
        }
    }

    companion object Launcher {
        private const val VIDEO_ID_KEY = "video_id"

        fun createIntent(context: Context): Intent {
            return Intent(context, YoutubePickerActivity::class.java)
        }

        /**
         * Reads the extra set by the select button, so pass it the result intent of an activity
         * started with createIntent.
         */
        fun videoIdFrom(intent: Intent): String {
            return intent.getStringExtra(VIDEO_ID_KEY)
        }
    }
}
