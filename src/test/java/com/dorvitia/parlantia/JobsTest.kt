/*
 * Robolectric tests that drive the activity's bridge methods and its WebViewClient against
 * StubServer. They cover sign-in, the device limit, the offline library, downloads through
 * DownloadService, book files with byte ranges, covers, UI bundle updates and offline sign-out.
 * Setup publishes one account with a device limit of 1 and one book "b1", version v1, with parts
 * p1 and p2, and only then builds the activity. The download tests pump the main looper by hand,
 * because the service's progress reaches the page through posted UI tasks.
 */
package com.dorvitia.parlantia

import android.os.Looper
import android.webkit.WebResourceResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import stubs.pageRequest

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val server = StubServer()
    private lateinit var app: MainActivity
    private val page = "<title>Libro</title>".toByteArray()
    /**
     * 70,000 bytes, so the audio spans two 65,536-byte package chunks.
     */
    private val audio = ByteArray(70_000) { it.toByte() }
    private val cover = byteArrayOf(-1, -40, -1, 1)

    @Before fun publish() {
        // A limit of 1 is what the devices test relies on to exhaust the account.
        server.account("ana@example.com", "clave", 1)
        server.book("b1", "Libro", "v1", mapOf("index.html" to page, "audio/a.mp3" to audio),
            mapOf("p1" to listOf("index.html"), "p2" to listOf("audio/a.mp3")), cover)
        // Built after StubServer, whose constructor installs the key store and routes the servers'
        // hosts to it.
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After fun stop() = server.close()

    private fun json(text: String) = JSONObject(text)

    /**
     * Calls the activity's client directly, as the WebView would, adding a Range header only when
     * one is given.
     */
    private fun get(path: String, range: String? = null): WebResourceResponse =
        app.web.webViewClient.shouldInterceptRequest(app.web, pageRequest(Serving.ORIGIN + path, listOfNotNull(range?.let { "Range" to it }).toMap()))!!

    private fun body(path: String) = get(path).data.readBytes()

    private fun signedIn() = assertTrue(json(app.signIn("ana@example.com", "clave")).getBoolean("deviceReady"))

    /** Runs the download that the page asks for, through the service, and gives the page's messages up to the last. */
    private fun runDownload(): List<String> {
        json(app.library())
        app.download("b1", "[\"p1\",\"p2\"]")
        // Robolectric records the started service without running it, so the intent is taken from
        // the shadow application and the service is run here by hand.
        val intent = shadowOf(app.application).nextStartedService
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        val looper = shadowOf(Looper.getMainLooper())
        val seen = ArrayList<String>()
        val deadline = System.currentTimeMillis() + 30_000
        while (seen.none { "\"done\":true" in it || "error" in it } && System.currentTimeMillis() < deadline) {
            // When the looper is idle, other threads may still be working, so the loop waits
            // briefly before checking again.
            if (looper.isIdle) { Thread.sleep(10); continue }
            looper.runOneTask()
            // Only the latest evaluated script is visible. A message is added when it is a
            // different string object, so a repeated text from a new call is still kept.
            shadowOf(app.web).lastEvaluatedJavascript?.let { if (seen.lastOrNull() !== it) seen += it }
        }
        return seen
    }

    private fun eventually(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        // Fails the test once 30 seconds pass without the check holding.
        while (!check()) { assertTrue(System.currentTimeMillis() < deadline); Thread.sleep(20) }
    }

    @Test fun start() {
        assertEquals(Serving.ORIGIN + "/app/index.html", shadowOf(app.web).lastLoadedUrl)
        assertArrayEquals(app.assets.open("app/index.html").readBytes(), body("/app/index.html"))
    }

    @Test fun signIn() {
        assertTrue(json(app.signIn("ana@example.com", "mala")).has("error"))
        assertFalse(json(app.state()).getBoolean("signedIn"))
        signedIn()
    }

    @Test fun devices() {
        signedIn()
        val listed = json(app.devices())
        assertEquals(listed.getString("current"), listed.getJSONArray("devices").getJSONObject(0).getString("id"))
        app.signOut()
        // The stub keeps the earlier device after sign-out, so with a limit of 1 sign-in reports
        // an error and the phone is left without a device.
        assertTrue(json(app.signIn("ana@example.com", "clave")).has("error"))
        assertFalse(json(app.state()).getBoolean("deviceReady"))
        app.freeDevice(listed.getString("current"))
        assertTrue(json(app.registerDevice()).getBoolean("deviceReady"))
    }

    @Test fun library() {
        signedIn()
        // A second Library on the same context sees this mark, so only p2 counts as downloaded.
        Library(app).markDownloaded("b1", "v1", "p2")
        val parts = json(app.library()).getJSONArray("books").getJSONObject(0).getJSONArray("parts")
        assertFalse(parts.getJSONObject(0).getBoolean("downloaded"))
        assertTrue(parts.getJSONObject(1).getBoolean("downloaded"))
        // With the server gone, the library is served offline and keeps the local download marks.
        server.close()
        val offline = json(app.library())
        assertTrue(offline.getBoolean("offline"))
        assertTrue(offline.getJSONArray("books").getJSONObject(0).getJSONArray("parts").getJSONObject(1).getBoolean("downloaded"))
    }

    @Test fun download() {
        signedIn()
        val seen = runDownload()
        assertTrue(seen.first(), "\"done\":false" in seen.first())
        assertTrue(seen.last(), "\"done\":true" in seen.last())
        assertTrue(Library(app).isDownloaded("b1", "v1", "p1") && Library(app).isDownloaded("b1", "v1", "p2"))
    }

    @Test fun downloadOfDamagedFile() {
        signedIn()
        // Replaces the file after publishing, so the manifest's size and hash still describe the
        // old file; as a package, 40 bytes would also fail the tag check.
        server.files["/books.example/packages/b1/v1/index.html.enc"] = ByteArray(40)
        assertTrue(runDownload().last().contains("corrupt download"))
        // p2's file was sound, yet a failed download marks neither part.
        assertFalse(Library(app).isDownloaded("b1", "v1", "p1") || Library(app).isDownloaded("b1", "v1", "p2"))
    }

    @Test fun read() {
        signedIn()
        runDownload()
        assertArrayEquals(page, body("/books/b1/"))
        // Bytes 65,530 to 65,539 inclusive are 10 bytes: 6 come from the end of chunk 0 and 4 from
        // chunk 1.
        val ranged = get("/books/b1/audio/a.mp3", "bytes=65530-65539")
        assertEquals(206, ranged.statusCode)
        assertEquals("bytes 65530-65539/70000", ranged.responseHeaders["Content-Range"])
        assertArrayEquals(audio.copyOfRange(65_530, 65_540), ranged.data.readBytes())
        assertArrayEquals(app.assets.open("app/player/parlantia-player.js").readBytes(), body("/books/b1/book/parlantia-player.js"))
        val stored = java.io.File(Library(app).versionDir("b1", "v1"), "index.html.enc")
        // Byte 20 lies in chunk 0's ciphertext, after its 12-byte nonce, so the tag check fails
        // and the page gets 500.
        stored.writeBytes(stored.readBytes().also { it[20] = (it[20] + 1).toByte() })
        assertEquals(500, get("/books/b1/index.html").statusCode)
    }

    @Test fun covers() {
        signedIn()
        app.library()
        assertEquals("image/jpeg", get("/covers/b1").mimeType)
        server.close()
        // The cover fetched during library() is still served after the server closes.
        assertArrayEquals(cover, body("/covers/b1"))
        assertEquals(404, get("/covers/b2").statusCode)
    }

    @Test fun uiUpdate() {
        // With min_shell 2, the bundle is not installed and the asset page stays, yet
        // shell_version 2 makes newerApp report true.
        server.uiBundle(mapOf("index.html" to "<title>Nueva</title>".toByteArray()), 2, 2)
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        eventually { json(app.newerApp()).getBoolean("newer") }
        assertArrayEquals(app.assets.open("app/index.html").readBytes(), body("/app/index.html"))
        server.uiBundle(mapOf("index.html" to "<title>Nueva</title>".toByteArray()), 1, 2)
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The update runs on a background thread, so the new page is awaited.
        eventually { "Nueva" in String(body("/app/index.html")) }
    }

    @Test fun signOut() {
        signedIn()
        server.close()
        assertFalse(json(app.signOut()).getBoolean("signedIn"))
    }
}
