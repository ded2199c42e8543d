/*
 * Hosts one WebView whose every request goes to Serving, and offers the account, device, library
 * and download tasks to the page's JavaScript as "parlantia". onCreate reads the installed version
 * code, builds Library, UiBundle and Serving, and wires the client and the bridge. It then becomes
 * the Progress listener, starts a background bundle update and loads the page. Every bridge method
 * runs its task through answer, so the page gets a JSON string, and a thrown Exception arrives as
 * {"error": ...}.
 */
package com.dorvitia.parlantia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

// La pantalla: una página web servida por Serving; la página llega a cada tarea por la
// interfaz "parlantia".
class MainActivity : Activity() {
    lateinit var web: WebView
    private lateinit var lib: Library
    private lateinit var ui: UiBundle
    private lateinit var serving: Serving
    /**
     * The installed version code: UiBundle is given it, and newerApp compares the server's latest
     * shell against it.
     */
    private var shell = 0L
    /**
     * Kept in one field so onDestroy can tell by identity whether it is still the listener.
     * runOnUiThread is needed because Progress may publish from any thread, and the WebView is
     * used on the UI thread.
     */
    private val toPage: (JSONObject) -> Unit = { message -> runOnUiThread { web.evaluateJavascript("onProgress($message)", null) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        shell = packageManager.getPackageInfo(packageName, 0).versionCode.toLong()
        lib = Library(this)
        ui = UiBundle(File(filesDir, "ui"), shell) { name -> URL("https://books.example/ui/$name").readBytes() }
        serving = Serving(this, lib, ui)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) = serving.answer(request)
        }
        web.addJavascriptInterface(this, "parlantia")
        setContentView(web)
        Progress.listener = toPage
        // A failed update leaves the installed page as it is.
        Thread { runCatching { ui.update() } }.start()
        web.loadUrl(Serving.ORIGIN + "/app/index.html")
    }

    override fun onDestroy() {
        // Another screen that took over as listener keeps it.
        if (Progress.listener === toPage) Progress.listener = null
        super.onDestroy()
    }

    // Cada llamada devuelve JSON; un fallo devuelve {"error": ...} en vez de lanzar.
    private fun answer(job: () -> JSONObject): String =
        try { job().toString() } catch (e: Exception) { JSONObject().put("error", e.message ?: e.toString()).toString() }

    @JavascriptInterface fun state() = answer { lib.state() }

    @JavascriptInterface fun signIn(email: String, password: String) = answer { lib.signIn(email, password) }

    @JavascriptInterface fun signOut() = answer { lib.signOut(); lib.state() }

    @JavascriptInterface fun library() = answer { lib.library() }

    @JavascriptInterface fun devices() = answer { lib.devices() }

    @JavascriptInterface fun freeDevice(id: String) = answer { lib.freeDevice(id); lib.devices() }

    @JavascriptInterface fun registerDevice() = answer { lib.registerDevice(); lib.state() }

    /** [parts] is a JSON array of part ids. */
    @JavascriptInterface fun download(book: String, parts: String) = answer {
        // A malformed array throws here, which answer returns as an error before any service
        // starts.
        val ids = JSONArray(parts).let { a -> Array(a.length()) { a.getString(it) } }
        startForegroundService(Intent(this, DownloadService::class.java).putExtra("book", book).putExtra("parts", ids))
        JSONObject().put("started", true)
    }

    @JavascriptInterface fun newerApp() = answer { JSONObject().put("newer", ui.latestShell() > shell) }
}
