package com.ixmemex.coinbit.features.webView

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.ixmemex.coinbit.R

class LocalWebView : AppCompatActivity() {

    private val views = mutableMapOf<Int, View>()

    class LocalWebViewClient : WebViewClient() {
        // Loading the URL here and returning true keeps every link inside this WebView rather than
        // handing it to another app.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }
    }


    //Connect the activity to its XML layout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local)

        //Use the findViewById function to search for the WebView using it's id.
        val webView = findViewById<View>(R.id.localWebView) as WebView

        //Use the loadUrl method to set your URL as the URL to be searched for
        webView.loadUrl("https://www.sample-site.example/index.html")
        // These settings are applied after loadUrl has already been called on the same WebView.
        webView.settings.javaScriptEnabled = true
        webView.settings.saveFormData = true
        webView.settings.builtInZoomControls = true
        //Ensure the web view still loads within your web view instead of opening a new application
        webView.webViewClient = LocalWebViewClient()
    }



    companion object {
        /**
         * Callers start this screen through this intent so they need no knowledge of the activity
         * class.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, LocalWebView::class.java)
        }
    }
}
