/*
 * Shows the page at Constants.URL.FORGOT.web in a JavaScript-enabled WebView, with a three-bounce
 * spinner over it until the first page becomes visible. The WebViewClient keeps ordinary links
 * inside the WebView. It hands tel: and whatsapp: links to whatever app handles an ACTION_VIEW
 * intent.
 */
package com.gallevex.thermomixandroid.activities.forgot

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

class ForgotDetailActivity : AppCompatActivity() {
    private val threeBounce: Sprite = ThreeBounce()
    private lateinit var progressBar: ProgressBar
    /**
     * Stays true until the first onPageCommitVisible; after that, later page loads leave the
     * spinner hidden.
     */
    private var firstTime = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_detail)
        this.progressBar = findViewById<SpinKitView>(R.id.forgotDetail_pgBar)
        this.progressBar.indeterminateDrawable = threeBounce

        findViewById<ImageView>(R.id.forgotDetail_ivBack).setOnClickListener {
            finish()
        }

        // Web
        findViewById<WebView>(R.id.forgotDetail_webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.forgotDetail_webView).loadUrl(Constants.URL.FORGOT.web)
        findViewById<WebView>(R.id.forgotDetail_webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true stops the WebView from loading the link itself; returning false
                // lets it load every other link in place.
                return if (url.startsWith("tel:") || url.startsWith("whatsapp:")) {
                    createActivity(url)
                    // Moves the WebView one entry back in its history after the link has been
                    // handed to another app.
                    findViewById<WebView>(R.id.forgotDetail_webView).goBack()
                    true
                } else {
                    false
                }
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // spinner
                if (firstTime) {
                    // GONE also frees the spinner's layout space, and nothing makes it visible
                    // again.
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
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
