/*
 * Shows the terms page in a WebView with JavaScript enabled and lets the user accept or decline.
 * Accepting finishes with RESULT_OK and the starting intent, and declining finishes without
 * setting a result.
 */
package com.zalvaza.himabu.setting.activity

import android.os.Bundle
import android.webkit.WebViewClient
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.synthetic.main.activity_terms.*

class TermsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        setTitle(R.string.terms_title_himabu)

        with(webView) {
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            webViewClient = WebViewClient()
            settings.apply {
                javaScriptEnabled = true
            }
        }
        webView.loadUrl(getString(R.string.url_terms))

        buttonYes.setOnClickAction {
            setResult(RESULT_OK, intent)
            finish()
        }
        buttonNo.setOnClickAction {
            finish()
        }
    }
}
