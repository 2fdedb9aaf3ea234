/*
 * Runs a browser whose interface is an HTML page loaded from bundled assets into one WebView (ui),
 * while each tab is a separate native WebView laid over it in the shared FrameLayout root. The
 * page drives everything through Bridge.call, and every call is answered through
 * window.orbitResult. The native side pushes tab state back with emit() into window.orbitState,
 * and positions tabs with place() using the rectangle the page last sent as bounds. Several paths
 * share state: the tabs map, whose insertion order is the tab order, the active id, startTabs, and
 * the closedTabs history. AI requests run on a pool thread, and every result is posted back to the
 * UI thread before ui is touched.
 */
package space.orbit.browser

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var root: FrameLayout
    private lateinit var ui: WebView
    /**
     * Keys are random UUID strings from newTab. LinkedHashMap keeps creation order, so emit lists
     * tabs in that order, and close falls back to the oldest remaining tab.
     */
    private val tabs = LinkedHashMap<String, WebView>()
    /**
     * An empty string means there is no tab. newTab, switch and close set it, and close resets it
     * to the first remaining key or to empty.
     */
    private var active = ""
    /**
     * Holds the pending callback of the UI page's file chooser. A new chooser, onActivityResult
     * and onDestroy each answer it with null or a Uri before dropping it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the text waiting for the save dialog opened by export or exportBookmarks. It is
     * written in onActivityResult and then cleared whatever the result.
     */
    private var exportText = ""
    /**
     * Holds the address each tab was asked to load. It is used when the WebView has no url yet,
     * for duplicate and for the closed-tab history.
     */
    private val targetURLs = mutableMapOf<String, String>()
    /**
     * Tabs whose own WebView is hidden so the page can draw its start screen. A tab can stay here
     * after a page has loaded under it, which lets back leave the start screen to show that page.
     */
    private val startTabs = mutableSetOf<String>()
    /**
     * URLs of closed tabs, oldest first, capped at 20 entries. reopen takes from the end.
     */
    private val closedTabs = mutableListOf<String>()
    /**
     * Maps DownloadManager ids to sanitized names in enqueue order. Only ids enqueued by this
     * activity instance appear in downloads:list.
     */
    private val downloadIds = LinkedHashMap<Long, String>()
    /**
     * Holds a rectangle in dp. When keys are missing, place falls back to 300x400 at (0,120),
     * visible.
     */
    private var bounds = JSONObject()
    /**
     * Three threads run ai requests so network calls stay off the UI thread. It is shut down in
     * onDestroy.
     */
    private val pool = Executors.newFixedThreadPool(3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // theme:set restores this same colour and flag value whenever the theme is not dark.
        window.statusBarColor = Color.rgb(243, 245, 249); window.navigationBarColor = window.statusBarColor
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        root = FrameLayout(this); setContentView(root)
        // Pads the root by the system window insets so both the UI page and the tab views sit
        // inside them, and returns the insets unchanged.
        root.setOnApplyWindowInsetsListener { v, i -> v.setPadding(i.systemWindowInsetLeft,i.systemWindowInsetTop,i.systemWindowInsetRight,i.systemWindowInsetBottom); i }
        ui = WebView(this)
        ui.settings.javaScriptEnabled = true; ui.settings.domStorageEnabled = true
        // Content access is on for the UI page only; newTab turns it off for every tab.
        ui.settings.allowFileAccess = false; ui.settings.allowContentAccess = true
        // The page calls OrbitNative.call(id, method, json); Bridge is the only native entry point
        // exposed to it.
        ui.addJavascriptInterface(Bridge(), "OrbitNative")
        ui.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // An earlier chooser still waiting is answered with null before the new callback
                // is stored, since only one can be held.
                fileCallback?.onReceiveValue(null); fileCallback = callback
                // Request code 11 routes the picked document back to fileCallback in
                // onActivityResult. If starting the picker throws, the callback is answered with
                // null at once and false is returned.
                return try { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/html"), 11); true }
                catch (_: Exception) { fileCallback = null; callback.onReceiveValue(null); false }
            }
        }
        ui.webViewClient = object : WebViewClient() {
            // Serves only the bundled UI files from assets; everything else gets an empty response.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val u = request.url
                if (u.scheme != "https" || u.host != "orbit.local") return WebResourceResponse("text/plain", "UTF-8", null)
                val file = u.path?.removePrefix("/").orEmpty()
                // Matching is by exact name, so a request for /sub/app.js becomes sub/app.js and
                // is refused.
                val allowed = listOf("index.html","app.js","navigation.js","extensions.js","workspace.js","browser.js","experience.js","motion.js","grouping.js","links.js","popovers.js","theme-init.js","style.css","mobile.js","mobile.css")
                if (file !in allowed) return WebResourceResponse("text/plain", "UTF-8", null)
                // The content type follows the ending: app.js gives application/javascript,
                // style.css gives text/css, and index.html falls through to text/html.
                val type = if (file.endsWith("js")) "application/javascript" else if (file.endsWith("css")) "text/css" else "text/html"
                return WebResourceResponse(type, "UTF-8", assets.open("ui/$file"))
            }
            // Returning true keeps the UI WebView from navigating anywhere, so it stays on
            // index.html.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
            // The first tab is created only after the UI page has loaded, so emit can reach
            // window.orbitState. Later reloads add nothing while tabs exist.
            override fun onPageFinished(view: WebView, url: String) { if (tabs.isEmpty()) newTab("orbit:start") }
        }
        root.addView(ui, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        ui.loadUrl("https://orbit.local/index.html")
    }

    private fun emit() {
        // A start tab reports a fixed title and an empty url. It reports canGoBack as true when
        // its WebView has a page loaded, because back then just leaves the start screen (see
        // browserBack).
        val arr = JSONArray(); tabs.forEach { (id, view) -> arr.put(JSONObject().put("id", id).put("title", if (id in startTabs) "Новая вкладка" else view.title ?: "Вкладка").put("url", if (id in startTabs) "" else view.url ?: "").put("active", id == active).put("start", id in startTabs).put("canGoBack", if (id in startTabs) !view.url.isNullOrBlank() else view.canGoBack()).put("canGoForward", view.canGoForward())) }
        // The guard turns the call into a no-op until the page defines orbitState.
        ui.evaluateJavascript("window.orbitState && window.orbitState($arr)", null)
    }
    private fun place() {
        val density = resources.displayMetrics.density
        tabs.forEach { (id, view) ->
            view.visibility = if (id == active && id !in startTabs && bounds.optBoolean("visible", true)) View.VISIBLE else View.GONE
            // Converts dp to px. For example, width 360 at density 2.0 gives 720 px, and a size
            // that rounds to 0 is raised to 1.
            view.layoutParams = FrameLayout.LayoutParams((bounds.optDouble("width", 300.0)*density).toInt().coerceAtLeast(1),(bounds.optDouble("height", 400.0)*density).toInt().coerceAtLeast(1)).apply{leftMargin=(bounds.optDouble("x",0.0)*density).toInt();topMargin=(bounds.optDouble("y",120.0)*density).toInt()}
        }
    }
    private fun address(input: String): String { val trimmed = input.trim(); val url = if(trimmed.startsWith("https://")||trimmed.startsWith("http://"))trimmed else if(trimmed.matches(Regex("^[\\w.-]+\\.[a-z]{2,}([/:?#].*)?$")))"https://$trimmed" else "https://www.google.com/search?q="+URLEncoder.encode(trimmed,"UTF-8"); require(URI(url).scheme in listOf("http","https")); return url }
    private fun newTab(url: String) {
        // Every tab gets a fresh WebView and id; views are never reused after close. The address
        // is made first, so one that can't be parsed fails before any tab is stored.
        val target = if (url == "orbit:start") url else address(url); val id = UUID.randomUUID().toString(); val view = WebView(this)
        view.settings.javaScriptEnabled = true; view.settings.domStorageEnabled = true; view.settings.useWideViewPort = true; view.settings.loadWithOverviewMode = true; view.settings.setSupportZoom(true); view.settings.builtInZoomControls = true; view.settings.displayZoomControls = false
        view.settings.allowFileAccess = false; view.settings.allowContentAccess = false; view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Tabs follow http and https links in place. Returning true for any other scheme blocks
        // the load, and nothing else is done with it.
        view.webViewClient = object: WebViewClient(){override fun onPageFinished(v: WebView,url: String)=emit(); override fun shouldOverrideUrlLoading(v:WebView,r:WebResourceRequest)=r.url.scheme !in listOf("https","http")}
        view.webChromeClient = object: WebChromeClient(){override fun onReceivedTitle(v:WebView,title:String)=emit()}
        view.setFindListener { activeMatchOrdinal, numberOfMatches, isDoneCounting ->
            if (isDoneCounting) ui.evaluateJavascript("window.orbitFindResult && window.orbitFindResult({matches:$numberOfMatches,activeMatchOrdinal:${if(numberOfMatches>0)activeMatchOrdinal+1 else 0}})",null)
        }
        view.setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, _ ->
            try {
                // Only http(s) downloads are enqueued. Any other scheme throws here and ends in
                // the catch below.
                require(URI(downloadUrl).scheme in listOf("https", "http"))
                val guessed = URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType)
                // Replaces every character except letters, digits, dot, underscore, space and
                // hyphen with an underscore, then cuts the name to 160 chars. For example,
                // a/b?.pdf becomes a_b_.pdf, and a blank result becomes download.
                val fileName = guessed.replace(Regex("[^\\p{L}\\p{N}._ -]"), "_").take(160).ifBlank { "download" }
                val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                val request = DownloadManager.Request(Uri.parse(downloadUrl))
                    .setTitle(fileName).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "${UUID.randomUUID().toString().take(8)}-$fileName")
                    .addRequestHeader("User-Agent", userAgent)
                if (!mimeType.isNullOrBlank()) request.setMimeType(mimeType)
                // The id returned by enqueue is the key that downloadList later queries and that
                // downloads:action cancel expects.
                downloadIds[manager.enqueue(request)] = fileName
            } catch (error: Exception) {
                // The message is JSON-quoted so it reaches the page's status element as a string
                // literal.
                ui.evaluateJavascript("document.getElementById('status').textContent=${JSONObject.quote("Ошибка загрузки: ${error.message}")}", null)
            }
        }
        // A new tab always becomes active, including tabs made by duplicate and reopen.
        tabs[id] = view; targetURLs[id] = url; active = id
        // orbit:start marks a start tab and loads nothing, leaving its WebView blank.
        if (url == "orbit:start") startTabs.add(id)
        // place runs before the load so the new view gets its size and visibility at once. emit
        // then tells the page about the tab.
        root.addView(view); place(); if (url != "orbit:start") view.loadUrl(target); emit()
    }
    /**
     * Encodes value as JavaScript: null as null, a JSON object or array as-is, and anything else
     * as a quoted string, so zoom's 120 arrives as "120". Posting to the UI thread lets pool
     * threads and WebView callbacks call this directly.
     */
    private fun result(id: String, ok: Boolean, value: Any?) { val encoded = when(value){null->"null";is JSONObject,is JSONArray->value.toString();else->JSONObject.quote(value.toString())}; runOnUiThread { ui.evaluateJavascript("window.orbitResult(${JSONObject.quote(id)},$ok,$encoded)",null) } }
    private fun downloadList(): JSONArray {
        val output = JSONArray(); val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // Ids that DownloadManager no longer holds, such as cancelled ones, give an empty cursor
        // and are left out.
        downloadIds.forEach { (id, name) -> manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor -> if (cursor.moveToFirst()) {
            // Any status other than these three, such as pending or running, is reported as
            // progressing.
            val status = when(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))){DownloadManager.STATUS_SUCCESSFUL->"completed";DownloadManager.STATUS_PAUSED->"paused";DownloadManager.STATUS_FAILED->"interrupted";else->"progressing"}
            output.put(JSONObject().put("id", id.toString()).put("name", name).put("state", status).put("bytes", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))).put("total", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))))
        } } }
        return output
    }
    private fun ask(a: JSONObject): String {
        // All four fields are required. A missing one throws from getString and a blank one from
        // require, and the ai branch sends either as a failure.
        val provider=a.getString("provider"); val key=a.getString("key"); val model=a.getString("model"); val prompt=a.getString("prompt"); require(key.isNotBlank()&&model.isNotBlank()&&prompt.isNotBlank())
        // Each provider needs its own endpoint and body shape. The model goes into the body,
        // except for Gemini, where it is URL-encoded into the path.
        val (url,body)=when(provider){
            "GPT"->"https://api.openai.com/v1/responses" to JSONObject().put("model",model).put("input",prompt)
            "Claude"->"https://api.anthropic.com/v1/messages" to JSONObject().put("model",model).put("max_tokens",2048).put("messages",JSONArray().put(JSONObject().put("role","user").put("content",prompt)))
            "Gemini"->"https://generativelanguage.googleapis.com/v1beta/models/${URLEncoder.encode(model,"UTF-8")}:generateContent" to JSONObject().put("contents",JSONArray().put(JSONObject().put("parts",JSONArray().put(JSONObject().put("text",prompt)))))
            else->throw IllegalArgumentException("Неизвестная модель")
        }
        // This is a blocking network call and is reached only from a pool thread.
        val c=URL(url).openConnection() as HttpURLConnection
        // The key goes in the header each provider expects, redirects are not followed, and any
        // non-2xx status throws with its code. The reply's text pieces are collected according to
        // each provider's JSON layout, blank ones are dropped, and the rest are joined by
        // newlines. If nothing is left, an exception is thrown.
        try{c.requestMethod="POST";c.connectTimeout=20000;c.readTimeout=60000;c.instanceFollowRedirects=false;c.doOutput=true;c.setRequestProperty("Content-Type","application/json");if(provider=="Claude"){c.setRequestProperty("x-api-key",key);c.setRequestProperty("anthropic-version","2023-06-01")}else if(provider=="Gemini"){c.setRequestProperty("x-goog-api-key",key)}else{c.setRequestProperty("Authorization","Bearer $key")};c.outputStream.use{it.write(body.toString().toByteArray(Charsets.UTF_8))};if(c.responseCode !in 200..299)throw Exception("$provider: HTTP ${c.responseCode}");val j=JSONObject(c.inputStream.bufferedReader().readText()); val parts=mutableListOf<String>(); if(provider=="Claude"){val ar=j.optJSONArray("content")?:JSONArray();for(i in 0 until ar.length())parts.add(ar.getJSONObject(i).optString("text"))}else if(provider=="Gemini"){val ar=j.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")?:JSONArray();for(i in 0 until ar.length())parts.add(ar.getJSONObject(i).optString("text"))}else{val ar=j.optJSONArray("output")?:JSONArray();for(i in 0 until ar.length()){val ca=ar.getJSONObject(i).optJSONArray("content")?:continue;for(k in 0 until ca.length())parts.add(ca.getJSONObject(k).optString("text"))}};return parts.filter{it.isNotBlank()}.joinToString("\n").ifBlank{throw Exception("Модель вернула пустой ответ")}}
        finally{c.disconnect()}
    }

    /**
     * The page gets the first chance at back. The callback receives the JSON-encoded result, so
     * native history runs unless the page returns exactly true, including when orbitMobileBack is
     * undefined.
     */
    @Deprecated("Legacy Android back handling") override fun onBackPressed() { ui.evaluateJavascript("window.orbitMobileBack ? window.orbitMobileBack() : false") { if (it != "true") browserBack() } }
    /**
     * A start tab over a loaded page first just drops the start screen. Otherwise tab history is
     * used, and with no history the activity's default back runs.
     */
    private fun browserBack() { val view = tabs[active]; when { active in startTabs && !view?.url.isNullOrBlank() -> { startTabs.remove(active); place(); emit() }; view?.canGoBack()==true -> view.goBack(); else -> super.onBackPressed() } }
    override fun onActivityResult(requestCode:Int,resultCode:Int,data:Intent?){
        super.onActivityResult(requestCode,resultCode,data)
        // 11: file chooser of the UI page, 10: save dialog for exported text
        if(requestCode==11){fileCallback?.let{it.onReceiveValue(if(resultCode==RESULT_OK&&data?.data!=null)arrayOf(data.data!!) else null)};fileCallback=null;return}
        // exportText is cleared after every non-11 result, including a cancelled save.
        if(requestCode==10&&resultCode==RESULT_OK&&data?.data!=null)contentResolver.openOutputStream(data.data!!)?.use{it.write(exportText.toByteArray(Charsets.UTF_8))};exportText=""
    }
    /**
     * The pending chooser is answered before teardown, and shutdownNow drops queued ai requests.
     */
    override fun onDestroy(){fileCallback?.onReceiveValue(null);fileCallback=null;pool.shutdownNow();tabs.values.forEach{it.destroy()};ui.destroy();super.onDestroy()}

    /**
     * JavaScript interface calls arrive off the UI thread, so every branch that touches views is
     * posted with runOnUiThread. Each call is answered through result with the caller's id, and
     * JSON that fails to parse is answered by the outer catch.
     */
    inner class Bridge { @JavascriptInterface fun call(id: String,method: String,json: String){ try{
        val a=JSONObject(json)
        // reader extracts the active tab's article, main or body text through its own script,
        // capped at 120000 chars.
        if(method=="reader"){runOnUiThread{val view=tabs[active]
            if(view==null||active in startTabs){result(id,false,"Сначала откройте статью");return@runOnUiThread}
            // evaluateJavascript hands the returned object back as JSON text. A page returning
            // nothing yields null, which JSONObject rejects, so the failure message is sent.
            view.evaluateJavascript("(()=>{const node=document.querySelector('article,main,[role=main]')||document.body;return {title:document.title,url:location.href,text:(node.innerText||'').trim().slice(0,120000)}})()"){raw->try{result(id,true,JSONObject(raw))}catch(_:Exception){result(id,false,"Не удалось прочитать страницу")}}};return}
        // ai runs on the pool so the network call blocks neither the calling thread nor the UI
        // thread.
        if(method=="ai"){pool.execute{try{result(id,true,ask(a))}catch(error:Exception){result(id,false,error.message?:"Ошибка запроса")}};return}
        // Every other command runs here on the UI thread. view is the active tab read once, before
        // commands like new or close change active. Commands with no answer send null, duplicate
        // and reopen send the new active id, and zoom sends the new textZoom, which steps by 10
        // within 50..200: 190 plus one step gives 200, and another step stays 200. close and
        // closeOthers keep closedTabs at 20 entries by dropping the oldest, and closing the last
        // tab opens a fresh start tab.
        runOnUiThread{try{val view=tabs[active];val value:Any?=when(method){
            "new"->{newTab(a.optString("url","orbit:start"));null}
            "duplicate"->{newTab(if(active in startTabs)"orbit:start" else view?.url?:targetURLs[active]?:"orbit:start");active}
            "closeOthers"->{tabs.keys.toList().filter{it!=active}.forEach{key->tabs.remove(key)?.let{closed->closedTabs.add(if(key in startTabs)"orbit:start" else closed.url?:targetURLs[key]?:"orbit:start");root.removeView(closed);closed.destroy()};startTabs.remove(key);targetURLs.remove(key)};while(closedTabs.size>20)closedTabs.removeAt(0);place();emit();null}
            "switch"->{if(tabs.containsKey(a.getString("id")))active=a.getString("id");place();emit();null}
            "start"->{startTabs.add(active);view?.stopLoading();place();emit();null}
            "close"->{val key=a.optString("id",active);tabs.remove(key)?.let{closedTabs.add(if(key in startTabs)"orbit:start" else it.url?:targetURLs[key]?:"orbit:start");if(closedTabs.size>20)closedTabs.removeAt(0);startTabs.remove(key);targetURLs.remove(key);root.removeView(it);it.destroy()};if(active==key)active=tabs.keys.firstOrNull()?:"";if(tabs.isEmpty())newTab("orbit:start");place();emit();null}
            "reopen"->if(closedTabs.isNotEmpty()){newTab(closedTabs.removeAt(closedTabs.lastIndex));active}else null
            "navigate"->{val url=address(a.getString("url"));startTabs.remove(active);targetURLs[active]=url;place();view?.loadUrl(url);null}
            "reload"->{view?.reload();null}
            "back"->{when{active in startTabs&&!view?.url.isNullOrBlank()->{startTabs.remove(active);place();emit()};view?.canGoBack()==true->view.goBack()};null}
            "forward"->{if(view?.canGoForward()==true)view.goForward();null}
            "zoom"->{if(view!=null){view.settings.textZoom=if(a.optBoolean("reset"))100 else (view.settings.textZoom+if(a.optInt("direction")==-1)-10 else 10).coerceIn(50,200)}; view?.settings?.textZoom ?: 100}
            "find"->{if(a.optBoolean("next"))view?.findNext(a.optBoolean("forward",true)) else view?.findAllAsync(a.optString("text").take(2000));null}
            "find:stop"->{view?.clearMatches();null}
            "downloads:list"->downloadList()
            "downloads:action"->{val manager=getSystemService(DOWNLOAD_SERVICE) as DownloadManager;when(a.getString("action")){"show"->startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));"cancel"->manager.remove(a.getString("id").toLong());else->throw IllegalArgumentException("Это действие доступно в Windows")};null}
            "capabilities"->JSONObject().put("extensions",false).put("find",true).put("zoom",true).put("downloads",true).put("downloadPause",false).put("reader",true).put("tabDuplicate",true)
            "bounds"->{bounds=a;place();null}
            "export"->{exportText=a.getString("text");startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain").putExtra(Intent.EXTRA_TITLE,"orbit-notes.txt"),10);null}
            "exportBookmarks"->{exportText=a.getString("text");startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/html").putExtra(Intent.EXTRA_TITLE,"ORBIT-bookmarks.html"),10);null}
            "theme:set"->{val dark=a.optString("theme")=="dark";window.statusBarColor=if(dark)Color.rgb(27,32,48)else Color.rgb(243,245,249);window.navigationBarColor=window.statusBarColor;window.decorView.systemUiVisibility=if(dark)0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;null}
            "context"->JSONObject().put("url",view?.url?:"").put("title",view?.title?:"")
            else->throw IllegalArgumentException("Неизвестная команда")}
            // This line is reached only when the command did not throw. A missing key, bad id or
            // unknown command goes to the catch and is sent as a failure with its message.
            result(id,true,value)
        }catch(error:Exception){result(id,false,error.message?:"Ошибка")}}
    } catch(_:Exception){result(id,false,"Некорректный запрос")} } }
}
