/*
 * Sends the ai call through the page bridge for each provider and for bad input; replies must
 * carry the model name and prompt length that AiServer echoes, and failures must carry their
 * message.
 */
package space.orbit.browser

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class])
class AiTest {
    /**
     * Builds the JSON by interpolation, so values must hold no quotes or backslashes.
     */
    private fun ask(provider: String, key: String = "k", model: String = "m-1", prompt: String = "Привет, мир") =
        Host().call("ai", """{"provider":"$provider","key":"$key","model":"$model","prompt":"$prompt"}""")

    @Test fun eachProviderAnswersThroughItsOwnLayout() {
        AiServer.start()
        assertEquals("true,\"gpt-x получил 11 симв.: Привет, мир\"", ask("GPT", model = "gpt-x"))
        assertEquals("true,\"claude-y получил 2 симв.: ok\"", ask("Claude", model = "claude-y", prompt = "ok"))
        // The space in gemini z survives because AiServer URL-decodes the model it takes from the
        // path.
        assertEquals("true,\"gemini z получил 11 симв.: Привет, мир\"", ask("Gemini", model = "gemini z"))
    }

    @Test fun blankFieldsAndUnknownProvidersFail() {
        assertEquals("false,\"Failed requirement.\"", ask("GPT", key = " "))
        assertEquals("false,\"Неизвестная модель\"", ask("Llama"))
    }
}
