/*
 * Hosts a full-screen ad-blocking web view that loads the URL given in the "domain_menu" extra.
 * When "proxy_menu" is "true", that load goes through a proxy whose host and port come from a
 * remote endpoint. The same endpoint supplies credentials when a proxy asks for HTTP
 * authentication. Messaging, mail and phone links are handed to other apps. A page's file input is
 * bridged to the system picker through the shared uploadMessage field and chooseFileLauncher. Back
 * walks the web history first and then returns to MainActivity.
 */
package com.sytevel.MPOFAFA

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.HttpAuthHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import java.nio.charset.StandardCharsets

import org.adblockplus.libadblockplus.android.webview.AdblockWebView
import org.json.JSONObject

class MenuActivity : AppCompatActivity() {

    /**
     * Callback waiting for the page's file input. onShowFileChooser sets it, and
     * chooseFileLauncher answers it once and then clears it.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * On RESULT_OK it sends a one-element array with the picked Uri, or null when the intent has
     * no data; on cancel it sends null. Either way the callback is answered, so the page's file
     * input is not left waiting.
     */
    private val chooseFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data: Intent? = result.data
        if (result.resultCode == RESULT_OK) {
            // No pending request from a page, so there is nothing to answer.
            if (uploadMessage == null) return@registerForActivityResult
            var results: Array<Uri>? = null
            if (data != null && data.data != null) {
                results = arrayOf(data.data!!)
            }
            uploadMessage?.onReceiveValue(results)
            uploadMessage = null
        } else {
            if (uploadMessage != null) {
                uploadMessage?.onReceiveValue(null)
                uploadMessage = null
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate for the window to use it.
        setTheme(R.style.AppTheme_Translucent)
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        setContentView(R.layout.activity_menu)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.navigationBarColor = Color.parseColor("#000000")
        webview()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun webview() {
        val webView = findViewById<AdblockWebView>(R.id.webview)!!
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!

        // Keeps the default user agent and prepends a marker, so every request from this view
        // carries it.
        webView.settings.userAgentString = "ANDROID_APK ${webView.settings.userAgentString}"
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportZoom(false)
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Every load goes to the network rather than the HTTP cache.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        webView.requestFocus()

        webView.webViewClient = object : WebViewClient() {
            // The handler is answered later, from the async response: it either proceeds with
            // credentials or is cancelled, so the load cannot stay blocked.
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                // URL_PROXY holds the request URL in Base64.
                AndroidNetworking.get(decodeBase64(Config.env.get("URL_PROXY")))
                    .addHeaders("Authorization", "Bearer ${Config.env.get("TOKEN")}")
                    .addQueryParameter("web_id", Config.env.get("WEB_ID"))
                    .addQueryParameter("currency", Config.env.get("CURRENCY"))
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {
                            val data = response.getJSONObject("data")
                            // Credentials are sent only to the host that matches the proxy data;
                            // any other challenging host gets a cancel.
                            if (isProxyHost(data.getString("host"), host)) {
                                handler.proceed(data.getString("username"), data.getString("password"))
                            } else {
                                handler.cancel()
                            }
                        }

                        // Reports the failure with the web id and currency, then cancels so the
                        // page stops waiting for credentials.
                        override fun onError(anError: ANError) {
                            Slack.log("*File*\nwebview in MenuActivity\n*Error Message*\n$anError\n*Web Id*\n${Config.env.get("WEB_ID")}\n*Currency*\n${Config.env.get("CURRENCY")}")
                            handler.cancel()
                        }
                    })
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }

            // Returning true means the app handled the link; false lets the web view load it
            // itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()

                // Handle external links
                when {
                    // The contains checks match anywhere in the URL, so a link whose query merely
                    // mentions "facebook" is also sent out.
                    url.startsWith("whatsapp:") ||
                            url.contains("facebook") ||
                            url.contains("line.me") ||
                            url.startsWith("mailto:") ||
                            url.startsWith("tel:") ||
                            url.startsWith("tg:") ||
                            url.contains("telegram.me") ||
                            url.contains("wa.me") -> {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        // With no app to open it, the error is swallowed, but true is still
                        // returned so the web view does not try to load the scheme.
                        try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
                        return true
                    }
                }
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Full-screen content such as video is placed into the customView frame;
            // onHideCustomView hides the frame and empties it again.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                super.onShowCustomView(view, callback)
                findViewById<FrameLayout>(R.id.customView)!!.visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.customView)!!.addView(view)
            }

            override fun onHideCustomView() {
                super.onHideCustomView()
                findViewById<FrameLayout>(R.id.customView)!!.visibility = View.GONE
                findViewById<FrameLayout>(R.id.customView)!!.removeAllViews()
            }

            // Returning true commits to answering filePathCallback, which the launcher's result
            // does. A new request replaces any older pending one.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                // Picks a single image through the system file picker
                this@MenuActivity.uploadMessage = filePathCallback
                chooseFile()
                return true
            }
        }

        // Back Handler
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    val options = ActivityOptions.makeCustomAnimation(this@MenuActivity, R.anim.fadein, R.anim.fadeout)
                    // A missing "domain" extra becomes the text "null", because toString on a null
                    // String? returns "null".
                    val i = Intent(this@MenuActivity, MainActivity::class.java).putExtra("domain", intent.getStringExtra("domain").toString())
                    startActivity(i, options.toBundle())
                    finish()
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)

        // As above, a missing extra yields the literal URL "null".
        val url = intent.getStringExtra("domain_menu").toString()

        // The proxy path runs only when the extra is exactly the text "true".
        if (intent.getStringExtra("proxy_menu").toString() == "true") {
            AndroidNetworking.get(decodeBase64(Config.env.get("URL_PROXY")))
                .addHeaders("Authorization", "Bearer ${Config.env.get("TOKEN")}")
                .addQueryParameter("web_id", Config.env.get("WEB_ID"))
                .addQueryParameter("currency", Config.env.get("CURRENCY"))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(object: JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // The rule is "host:port", so host h with port 8080 gives "h:8080".
                        // addDirect adds a direct connection after the proxy rule.
                        val proxyConfig = ProxyConfig.Builder()
                            .addProxyRule(response.getJSONObject("data").getString("host") + ":" + response.getJSONObject("data").getString("port"))
                            .addDirect()
                            .build()
                        // The URL loads only in the listener, after the override is in place, so
                        // the first request already uses the proxy. The listener runs on the UI
                        // thread through runOnUiThread.
                        ProxyController.getInstance().setProxyOverride(proxyConfig, { runOnUiThread(it) }, { webView.loadUrl(url) })
                    }

                    // Without proxy data the URL is still loaded, and the proxy setting is left
                    // unchanged here.
                    override fun onError(anError: ANError) {
                        Slack.log("*File*\nwebview in MenuActivity\n*Error Message*\n$anError\n*Web Id*\n${Config.env.get("WEB_ID")}\n*Currency*\n${Config.env.get("CURRENCY")}")
                        webView.loadUrl(url)
                    }
                })
        } else {
            // ProxyController settings apply to all web views in the app, so an override left from
            // an earlier proxied load is cleared.
            ProxyController.getInstance().clearProxyOverride({ }, { })
            webView.loadUrl(url)
        }
    }

    /**
     * Asks for one openable image through a chooser; the result goes to chooseFileLauncher.
     */
    private fun chooseFile() {
        val rootIntent = Intent(Intent.ACTION_GET_CONTENT)
        rootIntent.addCategory(Intent.CATEGORY_OPENABLE)
        rootIntent.type = "image/*"
        chooseFileLauncher.launch(Intent.createChooser(rootIntent, "Select Picture"))
    }

    private fun isProxyHost(proxyHost: String, requestHost: String): Boolean {
        if (proxyHost.equals(requestHost, ignoreCase = true)) return true
        val parsedHost = Uri.parse(proxyHost).host
        return parsedHost != null && parsedHost.equals(requestHost, ignoreCase = true)
    }

    // Decodes a Base64 string into UTF-8 text
    private fun decodeBase64(base64Str: String): String {
        // Android's Base64.decode throws IllegalArgumentException on malformed input.
        val decodedBytes = Base64.decode(base64Str, Base64.DEFAULT)
        return String(decodedBytes, StandardCharsets.UTF_8)
    }
}
