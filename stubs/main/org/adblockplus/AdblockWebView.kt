// Stand-in for Adblock Plus's AdblockWebView, which no registry here serves: a plain WebView
// that inflates from a layout and blocks nothing.
package org.adblockplus.libadblockplus.android.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class AdblockWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
