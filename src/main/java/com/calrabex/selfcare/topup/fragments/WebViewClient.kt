/*
 * Turns WebView events into the two callbacks the fragment supplies. A main-frame load error, or
 * an HTTP error on any address without "favicon" or "fontawesome" in it, calls loadBlankPage and
 * reports the error's text. A finished page whose host contains ".carrier.example" and whose path
 * contains "/submitted" signals a completed payment.
 */
package com.calrabex.selfcare.topup.fragments

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import java.net.MalformedURLException
import java.net.URL

internal class WebViewClient(private val onPaymentComplete: () -> Unit, private val onReceivedError: (String?) -> Unit) : android.webkit.WebViewClient() {

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // A failed script or image leaves the page as it is.
        if (request?.isForMainFrame == false) return
        view?.loadBlankPage()

        onReceivedError.invoke(error?.toString())
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)

        // A null request turns into the text "null", which matches neither word, so it counts as
        // an error.
        if (!request?.url.toString().contains("favicon") &&
            !request?.url.toString().contains("fontawesome")) {
            view?.loadBlankPage()

            onReceivedError.invoke(errorResponse?.toString())
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // The blank page is never checked as a payment page.
        if (url != "about:blank") {
            // Check if payment is completed
            // A null address, or one whose scheme URL cannot read, is no payment page.
            val urlObject = try { URL(url) } catch (e: MalformedURLException) { return }
            val host = urlObject.host
            if (host.contains(".carrier.example")) {
                val path = urlObject.path
                if (path.contains("/submitted")) {
                    onPaymentComplete()
                }
            }
        }
    }
}
