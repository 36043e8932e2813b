/*
 * Builds a full-size WebView for a given context with JavaScript, DOM storage and database
 * enabled. It exposes a new WebAppInterface to page scripts under the name Android.
 */
package com.elretor.admin

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import kotlin.jvm.internal.Ref

class WebViewFactory(private val webInterface : Ref.ObjectRef<CameraActivityNeet.WebAppInterface>) : Function1<Context, WebView> {
    override fun invoke(ctx: Context): WebView {

        // Initialize the WebView and WebInterface
        val webView = WebView(ctx)
        // The interface is stored in the shared reference, so other handlers that hold the same
        // reference can send data through it.
        webInterface.element = CameraActivityNeet.WebAppInterface(ctx, webView)

        // Now webInterface is set, so you can use it
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webInterface.element?.let {
            webView.addJavascriptInterface(it, "Android")
        }
        return webView
    }
}
