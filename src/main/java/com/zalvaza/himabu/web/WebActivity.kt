/*
 * Displays one URL from the launching intent in a WebView with JavaScript enabled, under the title
 * passed alongside it. Callers build the intent with newIntent; if no URL arrives, the activity
 * closes at once, and up navigation just finishes it.
 */
package com.zalvaza.himabu.web

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import jp.bralevio.android.utils.web.DefaultWebViewClient
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActivity() {

    companion object {
        /**
         * The "url" and "title" keys must match the ones onCreate reads back.
         */
        fun newIntent(
            context: Context, url: String, title: String
        ): Intent {
            return Intent(context, WebActivity::class.java)
                .putExtra("url", url)
                .putExtra("title", title)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web)

        // A missing intent, extras bundle or key yields an empty string, which the check below
        // treats as no URL.
        val url = intent?.extras?.getString("url") ?: ""
        val title = intent?.extras?.getString("title") ?: ""

        if (url.isNotEmpty()) {
            setTitle(title)

            webView.webViewClient = DefaultWebViewClient()
            webView.settings.javaScriptEnabled = true
            webView.loadUrl(url)
        } else {
            finish()
        }
    }

    // Returning true reports up navigation as handled after finishing, so no parent activity is
    // opened.
    override fun onSupportNavigateUp(): Boolean {
        finish()

        return true
    }
}
