package net.midemex.ui.meowalletWebview

import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import net.midemex.R
import net.midemex.databinding.ActivityIframeCardBinding
import net.midemex.util.Constants

/**
 * The payment page of a ride paid before it starts (the url of its pending payment). Once the
 * page has answered, the main screen asks the server whether the ride is paid.
 */
class MeowalletWebview : AppCompatActivity() {

    lateinit var binding: ActivityIframeCardBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIframeCardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.payment)

        // Only the WebView's page events end this screen; the result carries stSucesso and the
        // main screen checks the payment with the server.
        binding.webview.webViewClient = object : WebViewClient() {
            // Any page that finishes loading counts as answered, whatever it shows; whether the
            // ride was paid is asked afterwards.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                setResult(Constants.RESULT_WEBVIEW_MEOWALLET_CODE, Intent().putExtra("stSucesso", true))
                finish()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only the page itself failing ends the payment; a missing image does not
                if (request?.isForMainFrame != true) return
                setResult(Constants.RESULT_WEBVIEW_MEOWALLET_CODE, Intent().putExtra("stSucesso", false))
                finish()
            }
        }
        binding.webview.settings.javaScriptEnabled = true
        // The url extra is required; the screen throws without it.
        binding.webview.loadUrl(intent.getStringExtra("url")!!)
    }

    /**
     * Up closes with no result set, so the caller gets RESULT_CANCELED and asks nothing.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
