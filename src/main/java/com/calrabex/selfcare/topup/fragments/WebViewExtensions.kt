package com.calrabex.selfcare.topup.fragments

import android.webkit.WebView

/** Clears the page; WebViewClient does not treat "about:blank" as a finished payment. */
fun WebView.loadBlankPage() = loadUrl("about:blank")
