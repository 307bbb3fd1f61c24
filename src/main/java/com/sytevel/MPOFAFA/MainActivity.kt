/*
 * Shows the site handed over by the splash screen in a JavaScript-enabled WebView, and sends every
 * link opened from it to MenuActivity instead of loading it here. Along with the clicked URL it
 * forwards the PROXY setting and the original domain, which MenuActivity hands back when it
 * returns to this screen.
 */
package com.sytevel.MPOFAFA

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/** Shows the "domain" extra; a link opened from it goes to MenuActivity. */
class MainActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val domain = intent.getStringExtra("domain").toString()
        val webView = findViewById<WebView>(R.id.webview)!!
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val i = Intent(this@MainActivity, MenuActivity::class.java)
                    .putExtra("domain_menu", request.url.toString())
                    .putExtra("proxy_menu", Config.env.get("PROXY"))
                    .putExtra("domain", domain)
                startActivity(i)
                // Returning true keeps this WebView on its current page, so the link opens only in
                // MenuActivity.
                return true
            }
        }
        webView.loadUrl(domain)
    }
}
