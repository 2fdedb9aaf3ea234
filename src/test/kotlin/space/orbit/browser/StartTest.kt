/*
 * Checks a fresh Host: the UI page is served only for the bundled asset on the orbit.local origin,
 * and the app starts with a single active start tab.
 */
package space.orbit.browser

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class])
class StartTest {
    @Test fun servesThePageAndOpensOneStartTab() {
        val host = Host()
        val page = host.fetch("https://orbit.local/index.html")
        assertEquals("text/html", page.mimeType)
        assertArrayEquals(host.activity.assets.open("ui/index.html").readBytes(), page.data.readBytes())
        // Unknown names and other hosts still get a response, since fetch asserts non-null, but
        // its data is null.
        assertNull(host.fetch("https://orbit.local/secret.txt").data)
        assertNull(host.fetch("https://example.com/index.html").data)
        val tabs = host.state()
        assertEquals(1, tabs.length())
        val tab = tabs.getJSONObject(0)
        assertEquals(listOf(true, true, "Новая вкладка", ""), listOf(tab.getBoolean("start"), tab.getBoolean("active"), tab.getString("title"), tab.getString("url")))
    }
}
