/*
 * Exercises the app's screens under Robolectric, where a started activity is only recorded, so
 * tests build the next screen from the recorded intent and call the WebView clients by hand.
 * AppTest follows launcher, splash and MainActivity, and MainActivity's handoff of links to
 * MenuActivity; Launcher walks every screen the app opens in turn. MenuActivityTest covers page
 * settings, outside links, file upload, full-screen video, back navigation and the proxy.
 * StubServer answers the proxy API and the Slack webhook, and the engine glue records proxy
 * overrides. waitFor bridges the background request threads and the main looper.
 */
package com.sytevel.MPOFAFA

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import java.lang.reflect.Proxy
import java.time.Duration

import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun launchOpensTheSiteInMain() {
        val context = RuntimeEnvironment.getApplication()
        // The manifest's launcher intent must name the splash screen, or this assertion fails.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashscreenActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(SplashscreenActivity::class.java, launch).setup().get()
        // Advancing the main looper's clock by three seconds runs the splash's two-second delayed
        // post, which starts MainActivity and finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(splash).nextStartedActivity
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        // The recorded intent carries the domain extra, so building MainActivity from it replays
        // the real handoff.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(Config.env.get("DOMAIN"), shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun linkOnMainOpensMenu() {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("domain", "https://site.test/")).setup().get()
        val webView = main.findViewById<WebView>(R.id.webview)!!
        // Calling the client directly stands in for a click; true means the WebView did not
        // navigate itself.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("https://site.test/game")))

        // MenuActivity must receive the clicked URL, the PROXY setting and the domain that
        // MainActivity was given.
        val menu = shadowOf(main).nextStartedActivity
        assertEquals(MenuActivity::class.java.name, menu.component!!.className)
        assertEquals("https://site.test/game", menu.getStringExtra("domain_menu"))
        assertEquals(Config.env.get("PROXY"), menu.getStringExtra("proxy_menu"))
        assertEquals("https://site.test/", menu.getStringExtra("domain"))
    }
}

/** The start command (not in the test run): it starts the launcher and each screen it opens. */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun launch() {
        // The screens call the proxy API and Slack, so the stub server must be up before the first
        // one is built.
        StubServer.start()
        val context = RuntimeEnvironment.getApplication()
        // Each screen's next started intent becomes the next screen to build, and the walk ends at
        // the first screen that starts nothing.
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Screens without a webview view print no URL; the safe call handles findViewById
            // returning null.
            val url = activity.findViewById<WebView>(R.id.webview)?.let { shadowOf(it).lastLoadedUrl }
            println("Screen: ${type.simpleName}${url?.let { " loaded $it" } ?: ""}")
            // Three seconds of main-looper time covers the splash's two-second delay before the
            // next started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            intent = shadowOf(activity).nextStartedActivity
        }
    }
}

/** A link the WebView is asked to open. */
fun request(url: String) = Proxy.newProxyInstance(WebResourceRequest::class.java.classLoader,
    arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest

/** Runs the main looper until the condition holds, while requests finish on their threads. */
fun waitFor(condition: () -> Boolean) {
    // Gives up after ten seconds with an IllegalStateException, so a request that never answers
    // fails the test instead of hanging it.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Sleeping lets the request threads finish, and idle() then runs the callbacks they posted
        // to the main looper; a reply that takes 100 ms is seen within about five passes.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Drives MenuActivity with the extras MainActivity would send, and checks its WebView clients, its
 * back handling and its use of the proxy API and Slack.
 */
@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {

    /**
     * start() reloads proxies.txt before every test, undoing tests that clear or edit the proxy
     * rows.
     */
    @Before
    fun startServer() = StubServer.start()

    private fun build(proxy: String) = Robolectric.buildActivity(MenuActivity::class.java,
        Intent().putExtra("domain_menu", "https://site.test/game").putExtra("proxy_menu", proxy)
            .putExtra("domain", "https://site.test/"))

    /**
     * Defaults to "false", so no proxy override is set; setup() runs the activity through create,
     * start and resume.
     */
    private fun launch(proxy: String = "false") = build(proxy).setup().get()

    private val Activity.webView get() = findViewById<WebView>(R.id.webview)!!

    @Test
    fun loadsTheLinkWithItsSettingsAndProgress() {
        val menu = launch()
        val settings = menu.webView.settings
        assertEquals("https://site.test/game", shadowOf(menu.webView).lastLoadedUrl)
        assertTrue(settings.userAgentString.startsWith("ANDROID_APK "))
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.cacheMode)

        val client = shadowOf(menu.webView).webViewClient
        val bar = menu.findViewById<ProgressBar>(R.id.progress_bar)!!
        // These calls stand in for a real page load: page start must show the progress bar and
        // page finish must hide it.
        client.onPageStarted(menu.webView, "https://site.test/game", null)
        assertEquals(View.VISIBLE, bar.visibility)
        client.onPageFinished(menu.webView, "https://site.test/game")
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun externalLinksOpenInAnotherApp() {
        val menu = launch()
        val client = shadowOf(menu.webView).webViewClient
        // A wa.me link is handed to another app as an ACTION_VIEW intent, and the WebView itself
        // does not navigate.
        assertTrue(client.shouldOverrideUrlLoading(menu.webView, request("https://wa.me/628123")))
        val sent = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://wa.me/628123", sent.dataString)

        // A link on site.test returns false, so the WebView loads it itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(menu.webView, request("https://site.test/other")))
        assertNull(shadowOf(menu).nextStartedActivity)
        // With checkActivities(true), startActivity throws when no app can handle the intent;
        // tg:resolve must still return true, so MenuActivity has to cope with that failure.
        shadowOf(menu.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(menu.webView, request("tg:resolve")))
    }

    @Test
    fun fileInputPicksOneImageAndAnswersOnce() {
        val menu = launch()
        val chrome = shadowOf(menu.webView).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        // createIntent returns null, so the chooser seen below must be built by MenuActivity from
        // the mode and accept types.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        // Each call opens the file chooser and returns the intent that MenuActivity started for a
        // result.
        fun choose(): Intent {
            assertTrue(chrome.onShowFileChooser(menu.webView, { answers += it?.toList() }, params))
            return shadowOf(menu).nextStartedActivityForResult.intent
        }

        val chooser = choose()
        // The chooser wraps the actual pick intent as its EXTRA_INTENT.
        @Suppress("DEPRECATION")
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${Intent.ACTION_GET_CONTENT} ${Intent.CATEGORY_OPENABLE} image/*", "${pick.action} ${pick.categories.single()} ${pick.type}")
        val image = Uri.parse("content://media/images/7")
        // RESULT_OK with data hands the callback a one-item list holding the picked URI.
        shadowOf(menu).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(listOf(image)), answers)

        // A cancelled pick answers null, so the answers become the image list followed by null.
        shadowOf(menu).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(image), null), answers)
        // Replaying the first chooser's result adds no third answer, so each chooser answers its
        // callback at most once.
        shadowOf(menu).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(2, answers.size)
    }

    @Test
    fun fullScreenVideoShowsAndHides() {
        val menu = launch()
        val chrome = shadowOf(menu.webView).webChromeClient
        val container = menu.findViewById<FrameLayout>(R.id.customView)!!
        val video = View(menu)
        // Showing a custom view makes the customView container visible and places the video view
        // inside it.
        chrome.onShowCustomView(video) {}
        assertEquals(View.VISIBLE, container.visibility)
        assertSame(container, video.parent)
        chrome.onHideCustomView()
        assertEquals(View.GONE, container.visibility)
    }

    @Test
    fun backWalksTheHistoryThenOpensMain() {
        val menu = launch()
        // Two history entries let the WebView go back exactly once.
        shadowOf(menu.webView).pushEntryToHistory("https://site.test/game")
        shadowOf(menu.webView).pushEntryToHistory("https://site.test/game/2")
        // The first back steps through the WebView history instead of leaving the screen.
        menu.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(menu.webView).goBackInvocations)
        assertFalse(menu.isFinishing)

        // With no history left, back starts MainActivity with the original domain and finishes
        // MenuActivity.
        menu.onBackPressedDispatcher.onBackPressed()
        val main = shadowOf(menu).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("https://site.test/", main.getStringExtra("domain"))
        assertTrue(menu.isFinishing)
    }

    @Test
    fun proxyOverrideFollowsTheSetting() {
        // With the proxy on, nothing is loaded right after create; the page loads only after the
        // background proxy lookup completes.
        val menu = build("true").create().get()
        assertNull(shadowOf(menu.webView).lastLoadedUrl)
        waitFor { shadowOf(menu.webView).lastLoadedUrl != null }
        assertEquals(listOf("localhost:3128", "direct://"), SupportLibReflectionUtil.proxyRules)
        launch("false")
        assertEquals(emptyList<String>(), SupportLibReflectionUtil.proxyRules)
    }

    @Test
    fun proxyApiErrorReachesSlack() {
        // With no proxy rows, /proxy answers 404; clearing reports lets single() prove that
        // exactly one error reached Slack.
        StubServer.proxies.clear()
        StubServer.reports.clear()
        launch("true")
        waitFor { StubServer.reports.isNotEmpty() }
        assertTrue(StubServer.reports.single().contains("HTTP 404"))
    }

    /**
     * Answers an HTTP auth request for the host, then waits, because the proceed or cancel can
     * arrive later on the main looper.
     */
    private fun challenge(menu: Activity, host: String): String {
        var answer: String? = null
        shadowOf(menu.webView).webViewClient.onReceivedHttpAuthRequest(menu.webView, object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answer = "$username:$password" }
            override fun cancel() { answer = "cancel" }
        }, host, "proxy")
        waitFor { answer != null }
        return answer!!
    }

    @Test
    fun authChallengeGetsCredentialsOnlyForTheProxyHost() {
        val menu = launch()
        // Only the proxy host receives the proxy's username and password; another host, or the
        // proxy host once no proxy row matches, is cancelled.
        assertEquals("proxyuser:proxypass", challenge(menu, "localhost"))
        assertEquals("cancel", challenge(menu, "elsewhere.test"))
        StubServer.proxies.clear()
        assertEquals("cancel", challenge(menu, "localhost"))
    }

    @Test
    fun proxyHostGivenAsUrlStillMatches() {
        // Rewrites the first row's host field (index 3) to a URL; a challenge for the bare host
        // localhost must still receive the credentials.
        StubServer.proxies[0] = StubServer.proxies[0].toMutableList().apply { this[3] = "http://localhost:3128" }
        assertEquals("proxyuser:proxypass", challenge(launch(), "localhost"))
    }
}
