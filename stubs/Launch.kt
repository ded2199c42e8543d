// The start command (mvn -q test -Dtest=Launch): Robolectric hosts the app, the stand-in servers
// hold a sample account and book, and the page's first request goes through the activity's own
// WebViewClient.
package stubs

import android.net.Uri
import android.webkit.WebResourceRequest
import com.dorvitia.parlantia.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() = StubServer().use { server ->
        server.account("lector@example.com", "parlantia", 2)
        server.book("muestra", "Libro de muestra", "1", mapOf("index.html" to "<h1>Hola</h1>".toByteArray()),
            mapOf("parte-1" to listOf("index.html")), byteArrayOf(-1, -40, -1, -39))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = shadowOf(activity.web).lastLoadedUrl
        val response = activity.web.webViewClient.shouldInterceptRequest(activity.web, pageRequest(url))!!
        val page = response.data.bufferedReader().readText()
        // A response made without a status is a 200 to the WebView.
        println("$url -> ${response.statusCode.takeIf { it > 0 } ?: 200} ${Regex("<title>(.*)</title>").find(page)?.groupValues?.get(1)}")
    }
}

/** A GET of the page, as the WebView hands it to its client. */
fun pageRequest(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}
