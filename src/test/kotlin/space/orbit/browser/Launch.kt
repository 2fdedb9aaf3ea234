/*
 * The start, a stand-in for the phone: Robolectric plays Android around the real MainActivity, and
 * Host plays the part that Robolectric's WebView leaves out. It loads the UI page through the
 * activity's own WebViewClient, prints every script the activity sends to the page, lets each tab
 * finish its loads and keep a history, and runs a FILE of calls the way the page and the user
 * would. Run: mvn -q test -Dtest=Launch -Dcalls=FILE. The tests build their activity through Host too.
 */
package space.orbit.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class])
class Launch {
    @Test fun run() {
        Host.log = ::println
        AiServer.start(); println("AI stand-in server: https://127.0.0.1:443 answers for the GPT, Claude and Gemini hosts")
        val host = Host()
        System.getProperty("calls")?.let { File(it).forEachLine(action = host::line) }
    }
}

/**
 * The device's WebView: each script is kept (the UI page's in order), the last one given a
 * callback waits for !js, and a tab's load, back and forward finish their page at once.
 */
@Implements(WebView::class)
class HostWebView : ShadowWebView() {
    @RealObject private lateinit var view: WebView
    private val isPage get() = getJavascriptInterface("OrbitNative") != null

    @Implementation override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        if (callback != null) waiting = callback
        if (isPage) { scripts.add(script); Host.log("page <- $script") } else Host.log("tab <- script (answer with !js)")
    }
    @Implementation override fun loadUrl(url: String) { super.loadUrl(url); if (!isPage) { pushEntryToHistory(url); finish() } }
    @Implementation override fun goBack() { super.goBack(); finish() }
    @Implementation override fun goForward() { super.goForward(); finish() }
    private fun finish() { webChromeClient?.onReceivedTitle(view, title); webViewClient?.onPageFinished(view, url) }

    companion object { val scripts = mutableListOf<String>(); var waiting: ValueCallback<String>? = null }
}

/** Builds the activity, serves and finishes its UI page, then plays the page, the user and the device. */
class Host {
    init { HostWebView.scripts.clear(); HostWebView.waiting = null }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    val ui = root.getChildAt(0) as WebView
    val scripts get() = HostWebView.scripts
    /** Every activity the app started, and what the page's file chooser callbacks received. */
    val started = mutableListOf<Intent>()
    val chosen = mutableListOf<List<Uri>?>()
    private var waitingForResult: ShadowActivity.IntentForResult? = null
    private val bridge = shadowOf(ui).getJavascriptInterface("OrbitNative") as MainActivity.Bridge
    private var ids = 0

    init {
        val page = fetch("https://orbit.local/index.html")
        log("UI page: ${page.mimeType}, ${page.data.use { it.readBytes().size }} bytes")
        shadowOf(ui).webViewClient.onPageFinished(ui, "https://orbit.local/index.html")
        drain()
    }

    fun fetch(url: String) = shadowOf(ui).webViewClient.shouldInterceptRequest(ui, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true; override fun isRedirect() = false
        override fun hasGesture() = false; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    })!!

    /** The last tab list sent to orbitState. */
    fun state(): JSONArray = JSONArray(scripts.last { it.startsWith(STATE) }.removePrefix(STATE).removeSuffix(")"))
    fun tab(index: Int) = root.getChildAt(index + 1) as WebView
    fun activeTab(): WebView { val s = state(); return tab((0 until s.length()).first { s.getJSONObject(it).getBoolean("active") }) }

    /**
     * What the page does: OrbitNative.call with a fresh id. Waits, boundedly, for its orbitResult or
     * for a script that waits for !js, and returns "ok,value" of the answer, or null before one came.
     */
    fun call(method: String, json: String = "{}"): String? {
        val prefix = "window.orbitResult(${JSONObject.quote("${++ids}")},"; val before = HostWebView.waiting
        bridge.call("$ids", method, json)
        val deadline = System.currentTimeMillis() + 70_000
        while (scripts.none { it.startsWith(prefix) } && HostWebView.waiting === before) { check(System.currentTimeMillis() < deadline) { "no answer to $method" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        drain()
        return scripts.lastOrNull { it.startsWith(prefix) }?.let(::answer)
    }
    /** "ok,value" of an orbitResult script, by default of the last one. */
    fun answer(script: String = scripts.last { it.startsWith("window.orbitResult(") }) = script.substringAfter(",").removeSuffix(")")

    /** One line of FILE: `METHOD JSON` is the page's call, a line starting with ! is the user's or the device's. */
    fun line(text: String) {
        val words = text.trim().split(Regex("\\s+"), 2); val rest = words.getOrElse(1) { "" }
        if (words[0].isEmpty() || words[0].startsWith("#")) return
        log("> ${text.trim()}")
        val args = rest.split(" ")
        when (words[0]) {
            "!back" -> activity.onBackPressed()
            "!js" -> HostWebView.waiting?.let { HostWebView.waiting = null; it.onReceiveValue(rest) }
            "!found" -> (WebView::class.java.getDeclaredField("mFindListener").apply { isAccessible = true }.get(activeTab()) as WebView.FindListener).onFindResultReceived(args[1].toInt(), args[0].toInt(), true)
            "!download" -> shadowOf(activeTab()).downloadListener.onDownloadStart(args[0], "Mozilla/5.0", "", args.getOrElse(1) { "" }, 0)
            "!choose" -> shadowOf(ui).webChromeClient.onShowFileChooser(ui, ValueCallback { log("file chooser got: ${it?.joinToString()}"); chosen.add(it?.toList()) }, object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN; override fun getAcceptTypes() = arrayOf("text/html"); override fun isCaptureEnabled() = false
                override fun getTitle() = null; override fun getFilenameHint() = null; override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            })
            "!pick" -> waitingForResult?.let { waitingForResult = null; val uri = rest.ifBlank { null }?.let(Uri::parse)
                // Robolectric's resolver writes a file: URI but fails to close it, so the host hands out the file itself.
                if (uri?.scheme == "file") shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(uri.path) }
                shadowOf(activity).receiveResult(it.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, uri?.let { picked -> Intent().setData(picked) }) }
            else -> log("answer: " + (call(words[0], rest.ifBlank { "{}" }) ?: "none yet"))
        }
        drain(); if (activity.isFinishing) log("activity finishing")
    }

    private fun drain() {
        while (true) {
            val next = shadowOf(activity).nextStartedActivityForResult ?: return
            log("activity started: ${next.intent.action} ${next.intent.type ?: ""} ${next.intent.getStringExtra(Intent.EXTRA_TITLE) ?: ""}".trim())
            started.add(next.intent); if (next.requestCode >= 0) waitingForResult = next
        }
    }

    companion object { const val STATE = "window.orbitState && window.orbitState("; var log: (String) -> Unit = {} }
}
