package com.elretor.admin

import android.webkit.WebView

// Update action that loads the URL into the web view
class LoadUrlAction(private val url: String) : Function1<WebView, Unit> {
    /**
     * Each call reloads the page, even when the url is unchanged.
     */
    override fun invoke(webView: WebView) {
        webView.loadUrl(url)
    }
}
