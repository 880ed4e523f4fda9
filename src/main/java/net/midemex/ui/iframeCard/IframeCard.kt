/*
 * Shows a card payment page in a WebView and closes itself when navigation reaches certain
 * checkout URLs. The start URL comes from the config value url_my_pos or a built-in default, with
 * the login id and branch appended. shouldOverrideUrlLoading sets flags on exact URL matches and
 * keeps every navigation inside the webview. onPageFinished then reads those flags to reveal the
 * page or to return a result and finish.
 */
package net.midemex.ui.iframeCard

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.data.DataManager
import net.midemex.databinding.ActivityIframeCardBinding
import net.midemex.util.Constants

class IframeCard : AppCompatActivity() {

    lateinit var binding: ActivityIframeCardBinding

    private lateinit var dataManager: DataManager
    /**
     * These flags are written in shouldOverrideUrlLoading and never reset, so once set they stay
     * true for the life of the screen.
     */
    var success: Boolean = false
    val TAG = "TAG_IFRAME_CARD"
    var closeLoading: Boolean = false
    var closePage: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIframeCardBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        dataManager = (this.application as MvpApp).dataManager
        val configService = (this.application as MvpApp).configService
        var dataLogin = dataManager.getDataLogin_2()
        // A null config value falls back to the built-in default URL.
        var url_my_pos = configService.getConfigWithName("url_my_pos") ?: "https://portal.example/suporte/php/MyPos/index_api.php"


        binding.webview.webViewClient = object : WebViewClient() {
            // Tracks checkout progress by URL and keeps every navigation in this webview
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                Log.d(TAG, url)
                // The match is on the exact string, so a URL with a query string or a trailing
                // slash matches no branch.
                when (url) {
                    "https://mypos.eu/vmp/checkout/pmnt" -> {
                        closeLoading = true
                    }

                    "https://mypos.eu/vmp/checkout/userCancel" -> {
                        closePage = true
                    }

                    "https://mypos.eu/vmp/checkout/userOk" -> {
                        closePage = true
                    }

                    "https://mypos.eu/vmp/checkout/pmnt/paymentSuccess" -> {
                        success = true
                    }

                    "http://portal.example/suporte/handler/interacao/MyPosCallBack.ashx" -> {
                        closePage = true
                    }
                }
                if (view != null) {
                    // Loading the URL in the same view and returning true keeps navigation in this
                    // webview instead of handing it to a browser.
                    view.loadUrl(url)
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Only after the payment URL has been seen does this swap the progress bar for the
                // webview.
                if (closeLoading) {
                    binding.progressBar.visibility = View.GONE
                    binding.webview.visibility = View.VISIBLE
                }

                // Cancel, OK and the portal callback all end with result code 33: the caller reads
                // the cards again from the server, which holds any card added.
                if (closePage) {
                    setResult(Constants.RESULT_IFRAME_CODE, Intent())
                    finish()
                }

            }
        }
        binding.webview.settings.javaScriptEnabled = true
        // The page is keyed by the login id and the branch.
        binding.webview.loadUrl("$url_my_pos?id=" + dataLogin.id + "&filial=" + configService.cdFilial)

    }

    /**
     * Home finishes without setting a result, so the caller receives the default cancelled result
     * instead of code 33.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
