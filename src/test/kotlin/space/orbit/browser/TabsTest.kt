/*
 * Drives tab handling through Host.call and checks the last tab list the activity sent to
 * orbitState. The helpers reparse that list on every use, so tab objects taken earlier keep their
 * old values, which the tests rely on when they compare ids.
 */
package space.orbit.browser

import android.view.View
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class])
class TabsTest {
    private val host = Host()
    private fun tabs() = host.state().let { s -> (0 until s.length()).map { s.getJSONObject(it) } }
    private fun active() = tabs().single { it.getBoolean("active") }
    private fun url() = active().getString("url")
    private fun go(url: String) = host.call("navigate", JSONObject().put("url", url).toString())
    private fun id(tab: JSONObject) = JSONObject().put("id", tab.getString("id")).toString()

    @Test fun tabsOpenSwitchAndClose() {
        // A URL with a space is rejected, so no tab is added and the count below stays 3.
        assertTrue(host.call("new", """{"url":"http://a b"}""")!!.startsWith("false,"))
        host.call("new", """{"url":"a.org"}"""); host.call("new")
        val (first, second, third) = tabs().also { assertEquals(3, it.size) }
        assertEquals(listOf(true, false, true), listOf(first, second, third).map { it.getBoolean("start") })
        assertEquals("https://a.org", second.getString("url"))
        host.call("switch", id(second)); assertEquals(second.getString("id"), active().getString("id"))
        host.call("switch", """{"id":"none"}"""); assertEquals(second.getString("id"), active().getString("id"))
        // Closing the active middle tab keeps the others in order and makes the first one active.
        host.call("close", id(second)); assertEquals(listOf(first.getString("id"), third.getString("id")), tabs().map { it.getString("id") })
        assertEquals(first.getString("id"), active().getString("id"))
        host.call("closeOthers"); assertEquals(listOf(first.getString("id")), tabs().map { it.getString("id") })
        // Closing the only tab leaves a fresh start tab with a new id instead of no tab.
        host.call("close"); assertTrue(tabs().single().getBoolean("start")); assertFalse(tabs().single().getString("id") == first.getString("id"))
    }

    @Test fun duplicateAndReopen() {
        go("a.org")
        // The copy sits right after its source, at index 1, and the answer is its id.
        val duplicate = host.call("duplicate"); assertEquals("true,${JSONObject.quote(tabs()[1].getString("id"))}", duplicate)
        assertEquals(listOf("https://a.org", "https://a.org"), tabs().map { it.getString("url") })
        host.call("start"); host.call("duplicate"); assertTrue(active().getBoolean("start"))
        assertEquals("true,null", host.call("reopen"))
        // 21 tabs are opened and closed, one more than reopen gives back: s20 down to s1 return
        // newest first, s0 is dropped, and the next reopen answers null.
        repeat(21) { host.call("new", """{"url":"s$it.org"}"""); host.call("close") }
        val reopened = (20 downTo 1).map { val answer = host.call("reopen"); assertEquals("true,${JSONObject.quote(active().getString("id"))}", answer); url() }
        assertEquals((20 downTo 1).map { "https://s$it.org" }, reopened)
        assertEquals("true,null", host.call("reopen"))
    }

    @Test fun navigationMovesThroughHistory() {
        go("example.com"); assertEquals(listOf("https://example.com", false), listOf(url(), active().getBoolean("start")))
        // Text with a space becomes a search whose query is UTF-8 percent-encoded, with + for the
        // space.
        go("два слова"); assertEquals("https://www.google.com/search?q=%D0%B4%D0%B2%D0%B0+%D1%81%D0%BB%D0%BE%D0%B2%D0%B0", url())
        go("http://x.org/a"); assertEquals("http://x.org/a", url())
        // Two backs from the third entry land on the first, so back is off and forward is on.
        host.call("back"); host.call("back"); assertEquals(listOf("https://example.com", false, true), listOf(url(), active().getBoolean("canGoBack"), active().getBoolean("canGoForward")))
        host.call("forward"); assertTrue(url().startsWith("https://www.google.com/search"))
        host.call("reload"); assertEquals(1, shadowOf(host.activeTab()).reloadInvocations)
        // The start page hides the URL yet keeps canGoBack, and back leaves it for the page the
        // tab was on.
        host.call("start"); assertEquals(listOf("", true, true), listOf(url(), active().getBoolean("start"), active().getBoolean("canGoBack")))
        host.call("back"); assertFalse(active().getBoolean("start")); assertTrue(url().startsWith("https://www.google.com/search"))
    }

    @Test fun backKeyAsksThePageFirst() {
        go("a.org"); go("b.org")
        // !back sends the page a script that waits for an answer; true means the page handled it,
        // so the URL stays.
        host.line("!back"); host.line("!js true"); assertEquals("https://b.org", url())
        host.line("!back"); host.line("!js false"); assertEquals("https://a.org", url())
        // false on the start page returns to the tab's page, not to an earlier entry.
        host.call("start"); host.line("!back"); host.line("!js false"); assertEquals("https://a.org", url())
        assertFalse(host.activity.isFinishing)
        host.line("!back"); host.line("!js false"); assertTrue(host.activity.isFinishing)
    }

    /**
     * xhdpi gives density 2, so page pixels double: x 10, y 20 and 360 by 500 become margins 20
     * and 40 and a size of 720 by 1000.
     */
    @Test @Config(qualifiers = "xhdpi") fun boundsPlaceOnlyTheActiveTab() {
        go("a.org"); host.call("new", """{"url":"b.org"}""")
        fun placed() = host.activeTab().let { val p = it.layoutParams as FrameLayout.LayoutParams; listOf(p.width, p.height, p.leftMargin, p.topMargin, it.visibility) }
        host.call("bounds", """{"x":10,"y":20,"width":360,"height":500}""")
        assertEquals(listOf(720, 1000, 20, 40, View.VISIBLE), placed()); assertEquals(View.GONE, host.tab(0).visibility)
        host.call("bounds", """{"x":10,"y":20,"width":360,"height":500,"visible":false}"""); assertEquals(View.GONE, host.activeTab().visibility)
        host.call("bounds"); assertEquals(listOf(600, 800, 0, 240, View.VISIBLE), placed())
    }
}
