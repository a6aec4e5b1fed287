/*
 * Displays the page from Constants.URL.LEGAL.web in a WebView with JavaScript on, covering it with
 * a ThreeBounce spinner until the first page is committed as visible. Links starting with tel: or
 * whatsapp: open through an ACTION_VIEW intent instead of inside the WebView. Every other URL
 * loads in place.
 */
package com.gallevex.thermomixandroid.activities.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.gallevex.thermomixandroid.R
import com.gallevex.thermomixandroid.common.Constants
import com.github.ybq.android.spinkit.SpinKitView
import com.github.ybq.android.spinkit.sprite.Sprite
import com.github.ybq.android.spinkit.style.ThreeBounce

class LegalActivity : AppCompatActivity() {
    private val threeBounce: Sprite = ThreeBounce()
    private lateinit var progressBar: ProgressBar
    /**
     * Guards the spinner, so only the first onPageCommitVisible hides it.
     */
    private var firstTime = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal)
        this.progressBar = findViewById<SpinKitView>(R.id.legal_pgBar)
        this.progressBar.indeterminateDrawable = threeBounce

        findViewById<ImageView>(R.id.legal_ivBack).setOnClickListener {
            finish()
        }

        // Web
        findViewById<WebView>(R.id.legal_webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.legal_webView).loadUrl(Constants.URL.LEGAL.web)
        findViewById<WebView>(R.id.legal_webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // The prefix check is case-sensitive, so for example "TEL:123" returns false and
                // is left to the WebView.
                return if (url.startsWith("tel:") || url.startsWith("whatsapp:")) {
                    createActivity(url)
                    // After the intercepted link is sent out, the WebView steps back one page in
                    // its history.
                    findViewById<WebView>(R.id.legal_webView).goBack()
                    true
                } else {
                    false
                }
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // spinner
                if (firstTime) {
                    progressBar.visibility = View.GONE
                    firstTime = false
                }
            }
        }
    }

    /**
     * Private
     */
    private fun createActivity(url: String) {
        // The whole URL, scheme included, becomes the intent data, so the system picks the handler
        // by its tel: or whatsapp: scheme.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
