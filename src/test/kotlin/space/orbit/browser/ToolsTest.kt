/*
 * Checks the page calls other than tabs, from zoom and find to downloads, reader, export, the file
 * chooser, theme and queries. Calls whose answer needs the user or the device return null from
 * Host.call; the test then plays that part with a Host.line command and reads the result with
 * answer or the last script.
 */
package space.orbit.browser

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class])
class ToolsTest {
    private val host = Host()
    private val up = """{"direction":1}"""
    private fun started() = host.started.last().let { listOf(it.action, it.type, it.getStringExtra(Intent.EXTRA_TITLE)) }

    @Test fun zoomStepsWithinItsBounds() {
        // Zoom starts at 100 and moves in steps of 10.
        assertEquals("true,\"110\"", host.call("zoom", up))
        assertEquals("true,\"100\"", host.call("zoom", """{"reset":true}"""))
        // Ten steps reach 200 and the eleventh is held there; fifteen steps down from 200 land on
        // 50, read through answer because repeat drops each reply.
        repeat(10) { host.call("zoom", up) }; assertEquals("true,\"200\"", host.call("zoom", up))
        repeat(15) { host.call("zoom", """{"direction":-1}""") }; assertEquals("true,\"50\"", host.answer())
    }

    @Test fun findReportsOrdinalsCountedFromOne() {
        assertEquals("true,null", host.call("find", """{"text":"orbit"}"""))
        // !found 3 1 reports 3 matches with the active one at zero-based 1, which reaches the page
        // as ordinal 2.
        host.line("!found 3 1"); assertEquals("window.orbitFindResult && window.orbitFindResult({matches:3,activeMatchOrdinal:2})", host.scripts.last())
        // With no matches the ordinal stays 0 instead of becoming 1.
        host.line("!found 0 0"); assertEquals("window.orbitFindResult && window.orbitFindResult({matches:0,activeMatchOrdinal:0})", host.scripts.last())
        assertEquals("true,null", host.call("find", """{"next":true}""")); assertEquals("true,null", host.call("find:stop"))
    }

    @Test fun downloadsAreListedAndCancelled() {
        // The name holds percent-encoded $ and +, which the listed name shows as underscores.
        host.line("!download https://example.com/files/a%24b%2Bc.pdf application/pdf")
        fun list() = JSONArray(host.call("downloads:list")!!.removePrefix("true,"))
        val row = list().getJSONObject(0); val id = row.getString("id")
        assertEquals(listOf("a_b_c.pdf", "progressing", 0L, 0L), listOf(row.getString("name"), row.getString("state"), row.getLong("bytes"), row.getLong("total")))
        // ShadowDownloadManager keeps the enqueued request under the listed id, so setting its
        // fields changes what the next list reads.
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(host.activity.getSystemService(DownloadManager::class.java)).getRequest(id.toLong()))
        request.bytesSoFar = 5; request.totalSize = 10
        val states = listOf(DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_FAILED).map { request.status = it; list().getJSONObject(0).let { r -> "${r.getString("state")} ${r.getLong("bytes")}/${r.getLong("total")}" } }
        // Each DownloadManager status maps to the page's state word, while bytes and total pass
        // through unchanged.
        assertEquals(listOf("progressing 5/10", "completed 5/10", "paused 5/10", "interrupted 5/10"), states)
        // Cancel removes the download, so the list is empty; show opens the system downloads
        // screen.
        host.call("downloads:action", """{"action":"cancel","id":"$id"}"""); assertEquals(0, list().length())
        host.call("downloads:action", """{"action":"show"}"""); assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, host.started.last().action)
    }

    @Test fun downloadErrors() {
        assertEquals("false,\"Это действие доступно в Windows\"", host.call("downloads:action", """{"action":"pause","id":"1"}"""))
        host.line("!download ftp://example.com/a.pdf application/pdf")
        // An ftp link fails a requirement, and the failure is written into the page's status
        // element rather than returned.
        assertEquals("document.getElementById('status').textContent=\"Ошибка загрузки: Failed requirement.\"", host.scripts.last())
    }

    @Test fun readerReturnsThePagesArticle() {
        // reader waits for the tab's script, so the call itself has no answer yet; !js then
        // supplies the article.
        host.call("navigate", """{"url":"a.org"}"""); assertNull(host.call("reader"))
        host.line("""!js {"title":"T","url":"https://a.org","text":"Текст"}""")
        assertEquals("Текст", JSONObject(host.answer().removePrefix("true,")).getString("text"))
    }

    @Test fun readerFailures() {
        assertEquals("false,\"Сначала откройте статью\"", host.call("reader"))
        // A start tab fails at once; an article script that answers null fails afterwards.
        host.call("navigate", """{"url":"a.org"}"""); host.call("reader"); host.line("!js null")
        assertEquals("false,\"Не удалось прочитать страницу\"", host.answer())
    }

    @Test fun exportWritesWhereTheUserSaves() {
        val notes = File.createTempFile("notes", ".txt")
        host.call("export", """{"text":"заметка"}"""); assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "text/plain", "orbit-notes.txt"), started())
        // The picked file URI receives the exported text.
        host.line("!pick ${notes.toURI()}"); assertEquals("заметка", notes.readText())
        host.call("exportBookmarks", """{"text":"<a>"}"""); assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "text/html", "ORBIT-bookmarks.html"), started())
        // A pick with no URI cancels, so the earlier file keeps its text.
        host.line("!pick"); assertEquals("заметка", notes.readText())
    }

    @Test fun fileChooserAnswersEachCallbackOnce() {
        host.line("!choose"); assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "text/html", null), started())
        host.line("!pick content://docs/bookmarks.html")
        host.line("!choose"); host.line("!pick")
        // The last two openings get no pick, yet after destroy there is exactly one entry per
        // callback: the URI, the cancel's null and two more nulls.
        host.line("!choose"); host.line("!choose"); host.controller.pause().stop().destroy()
        assertEquals(listOf(listOf(Uri.parse("content://docs/bookmarks.html")), null, null, null), host.chosen)
    }

    @Test fun themeColoursTheSystemBars() {
        fun bars() = host.activity.window.let { listOf(it.statusBarColor, it.navigationBarColor, it.decorView.systemUiVisibility) }
        // Dark colours both bars alike and clears the light-bar flags; light sets both flags so
        // the bars get dark icons.
        host.call("theme:set", """{"theme":"dark"}"""); assertEquals(listOf(Color.rgb(27, 32, 48), Color.rgb(27, 32, 48), 0), bars())
        host.call("theme:set", """{"theme":"light"}"""); assertEquals(listOf(Color.rgb(243, 245, 249), Color.rgb(243, 245, 249), View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR), bars())
    }

    @Test fun queriesAnswerWhatTheActivityKnows() {
        assertEquals("""true,{"extensions":false,"find":true,"zoom":true,"downloads":true,"downloadPause":false,"reader":true,"tabDuplicate":true}""", host.call("capabilities"))
        // After navigating, the title equals the URL, and org.json writes the slashes as \/.
        host.call("navigate", """{"url":"a.org"}"""); assertEquals("""true,{"url":"https:\/\/a.org","title":"https:\/\/a.org"}""", host.call("context"))
    }

    @Test fun badCallsFailWithTheirMessage() {
        assertEquals("false,\"Неизвестная команда\"", host.call("fly"))
        assertEquals("false,\"Некорректный запрос\"", host.call("new", "{"))
        // A missing id surfaces org.json's own message.
        assertEquals("false,\"No value for id\"", host.call("switch"))
    }
}
