// Stand-in for the Chromium WebView engine's side of androidx.webkit under Robolectric (the engine
// itself is not rebuilt). androidx.webkit loads SupportLibReflectionUtil from the WebView's class
// loader, which the shadow below hands it; the glue offers the proxy override and keeps its rules.
package org.chromium.support_lib_glue

import android.webkit.WebView

import java.lang.reflect.InvocationHandler

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowEngineWebView : ShadowWebView() {
    companion object {
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader!!
    }
}

object SupportLibReflectionUtil {
    /** The proxy override's rule URLs ("host:port", "direct://"): empty once cleared, null before. */
    @Volatile
    var proxyRules: List<String>? = null

    private val proxyController = InvocationHandler { _, method, args ->
        @Suppress("UNCHECKED_CAST")
        when (method.name) {
            "setProxyOverride" -> proxyRules = (args[0] as Array<Array<String>>).map { it[1] }
            "clearProxyOverride" -> proxyRules = emptyList()
        }
        null
    }

    @JvmStatic
    fun createWebViewProviderFactory() = InvocationHandler { _, method, _ ->
        when (method.name) {
            "getSupportedFeatures" -> arrayOf("PROXY_OVERRIDE:3")
            "getProxyController" -> proxyController
            else -> null
        }
    }
}
