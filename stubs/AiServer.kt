/*
 * A stand-in for the three AI services that MainActivity.ask() calls: OpenAI's /v1/responses,
 * Anthropic's /v1/messages and Google's /v1beta/models/{model}:generateContent. It listens on
 * 127.0.0.1:443 over TLS with the key the build makes (target/ai.p12); the test JVM's hosts file
 * (stubs/hosts) points the three names here. It checks each service's key header, reads the body
 * in the shape ask() sends, and answers in the layout ask() reads, with a text computed from the
 * model and the prompt it got.
 */
package space.orbit.browser

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object AiServer {
    private var server: HttpsServer? = null

    /** Robolectric puts Conscrypt first among the providers, and the JDK's own TLS fails to start under it. */
    @Synchronized fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS", "Conscrypt").apply { init(managers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply { httpsConfigurator = HttpsConfigurator(tls); createContext("/", ::handle); start() }
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)); val headers = exchange.requestHeaders; val path = exchange.requestURI.rawPath
        val gemini = Regex("/v1beta/models/([^/]+):generateContent").matchEntire(path)
        val reply = when {
            path == "/v1/responses" && headers.getFirst("Authorization").orEmpty().removePrefix("Bearer ").isNotBlank() ->
                JSONObject().put("output", JSONArray().put(JSONObject().put("type", "message").put("content", JSONArray().put(JSONObject().put("type", "output_text").put("text", answer(body.getString("model"), body.getString("input")))))))
            path == "/v1/messages" && !headers.getFirst("x-api-key").isNullOrBlank() ->
                JSONObject().put("content", JSONArray().put(JSONObject().put("type", "text").put("text", answer(body.getString("model"), body.getJSONArray("messages").getJSONObject(0).getString("content")))))
            gemini != null && !headers.getFirst("x-goog-api-key").isNullOrBlank() ->
                JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", answer(URLDecoder.decode(gemini.groupValues[1], "UTF-8"), body.getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text"))))))))
            else -> null
        }
        val bytes = (reply ?: JSONObject().put("error", "no key or unknown path")).toString().toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(if (reply == null) 401 else 200, bytes.size.toLong()); exchange.responseBody.write(bytes)
    }

    private fun answer(model: String, prompt: String) = "$model получил ${prompt.length} симв.: $prompt"
}
