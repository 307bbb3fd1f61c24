// Stand-in for the Chromium WebView engine's side of androidx.webkit under Robolectric (the engine
// itself is not rebuilt). androidx.webkit loads SupportLibReflectionUtil from the WebView's class
// loader, which the shadow below hands it; the glue offers the proxy override,
// keeps its rules and calls back once they are set.
package org.chromium.support_lib_glue

import android.webkit.WebView

import java.lang.reflect.InvocationHandler
import java.util.concurrent.Executor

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

    /**
     * Rules are only recorded and no traffic goes through them, and clearProxyOverride never runs
     * its listener, whereas the engine routes requests and calls back after either call.
     */
    private val proxyController = InvocationHandler { _, method, args ->
        @Suppress("UNCHECKED_CAST")
        when (method.name) {
            "setProxyOverride" -> {
                proxyRules = (args[0] as Array<Array<String>>).map { it[1] }
                (args[3] as Executor).execute(args[2] as Runnable)
            }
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
