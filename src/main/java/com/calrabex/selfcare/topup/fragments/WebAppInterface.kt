package com.calrabex.selfcare.topup.fragments

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * The payment page's "android" bridge. The page calls `android.postMessage("processing-payment")`;
 * the message is handed on on the main thread (the bridge is called on a WebView thread).
 */
class WebAppInterface(private val onMessage: (String?) -> Unit) {

    @JavascriptInterface
    fun postMessage(message: String?) {
        Handler(Looper.getMainLooper()).post { onMessage(message) }
    }
}
