/*
 * Keeps the signed-in session, the book catalog and the downloaded files for each book. Token,
 * email and device id live in the "session" preferences; signIn stores the first two, then
 * registerDevice adds the device id. The catalog is saved to library.json and read back when the
 * network fails or through cachedBook. Files sit under books/<book>/<version>, with empty marker
 * files recording which parts are complete. manifest reads an encrypted manifest with the book key
 * from contentKey, which needs the device id first.
 */
package com.dorvitia.parlantia

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Library(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val root = File(context.filesDir, "books")
    private val cacheFile = File(context.filesDir, "library.json")
    /**
     * Unwrapped content keys by book id, kept only as long as this instance and read or written
     * under the lock in contentKey.
     */
    private val keys = HashMap<String, ByteArray>()

    val token get() = prefs.getString("token", null)
    val email get() = prefs.getString("email", null)
    private val device get() = prefs.getString("device", null)

    fun signIn(email: String, password: String): JSONObject {
        val body = JSONObject().put("email", email.trim()).put("password", password)
        val session = Api.call("POST", "https://accounts.example/api/sessions", null, body)
        // The token must be saved before registerDevice runs, because that call sends it.
        prefs.edit().putString("token", session.getString("token")).putString("email", email.trim()).apply()
        registerDevice()
        return state()
    }

    // Registra este teléfono como dispositivo y envía su llave pública.
    fun registerDevice() {
        val name = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val response = Api.call(
            "POST", "https://books.example/api/devices", token,
            JSONObject().put("public_key", DeviceKey.publicKeyBase64()).put("name", name)
        )
        // contentKey sends this id when asking for a book key, and deviceReady in state() depends
        // on it.
        prefs.edit().putString("device", response.getString("id")).apply()
    }

    fun signOut() {
        runCatching { Api.call("DELETE", "https://accounts.example/api/sessions", token) }
        // Clears the whole "session" file, including bytesPerSecond, even when the server call
        // above failed.
        prefs.edit().clear().apply()
    }

    fun state(): JSONObject = JSONObject()
        .put("signedIn", token != null)
        .put("email", email)
        .put("deviceReady", device != null)

    fun library(): JSONObject {
        val fresh = runCatching { Api.call("GET", "https://books.example/api/library", token) }
        fresh.getOrNull()?.let { cacheFile.writeText(it.toString()) }
        // Fresh data comes first, then the saved copy, then an empty books list.
        val shown = fresh.getOrNull() ?: (if (cacheFile.exists()) JSONObject(cacheFile.readText()) else JSONObject().put("books", JSONArray()))
        // Marca qué partes ya están en este teléfono para la versión actual.
        val books = shown.getJSONArray("books")
        for (i in 0 until books.length()) {
            val book = books.getJSONObject(i)
            val version = book.optString("version", "")
            val parts = book.optJSONArray("parts") ?: continue
            for (j in 0 until parts.length()) {
                val part = parts.getJSONObject(j)
                part.put("downloaded", isDownloaded(book.getString("id"), version, part.getString("id")))
            }
        }
        // offline is true whenever the request failed, even if a saved catalog is shown.
        return shown.put("offline", fresh.isFailure)
    }

    // Busca el libro en el último catálogo guardado; funciona sin red.
    fun cachedBook(id: String): JSONObject? {
        if (!cacheFile.exists()) return null
        val books = JSONObject(cacheFile.readText()).getJSONArray("books")
        for (i in 0 until books.length()) {
            if (books.getJSONObject(i).getString("id") == id) return books.getJSONObject(i)
        }
        return null
    }

    fun devices(): JSONObject = Api.call("GET", "https://books.example/api/devices", token).put("current", device)

    fun freeDevice(id: String) { Api.call("DELETE", "https://books.example/api/devices/$id", token) }

    fun versionDir(book: String, version: String) = File(root, "$book/$version")

    private fun marker(book: String, version: String, part: String) =
        File(versionDir(book, version), ".parts/" + part.replace(':', '_'))

    fun isDownloaded(book: String, version: String, part: String) = marker(book, version, part).exists()

    fun markDownloaded(book: String, version: String, part: String) {
        val m = marker(book, version, part)
        m.parentFile?.mkdirs()
        // Only the file's existence matters; it stays empty.
        m.writeText("")
    }

    /**
     * A missing or empty version gives null.
     */
    fun currentVersion(book: String): String? = cachedBook(book)?.optString("version")?.ifEmpty { null }

    fun contentKey(book: String): ByteArray = synchronized(this) {
        keys[book]?.let { return@synchronized it }
        // The wrapped key is stored per book, not per version, so every version reuses it.
        val wrappedFile = File(root, "$book/wrapped.key")
        if (!wrappedFile.exists()) {
            // Asked from the server only when no wrapped key is saved on disk.
            val response = Api.call("GET", "https://books.example/api/books/$book/key?device=$device", token)
            wrappedFile.parentFile?.mkdirs()
            wrappedFile.writeBytes(Base64.decode(response.getString("wrapped_key"), Base64.DEFAULT))
        }
        DeviceKey.unwrap(wrappedFile.readBytes()).also { keys[book] = it }
    }

    fun manifest(book: String, version: String, packageUrl: String): JSONObject {
        val encrypted = File(versionDir(book, version), "manifest.json.enc")
        if (!encrypted.exists()) {
            val part = File(encrypted.path + ".part")
            // Drops any leftover partial file, so the manifest is downloaded whole and renamed
            // only after the fetch returns.
            part.delete()
            Api.fetchTo("https://books.example$packageUrl" + "manifest.json.enc", part) {}
            part.renameTo(encrypted)
        }
        return JSONObject(PackageFile(encrypted, "manifest.json", contentKey(book)).open().bufferedReader().use { it.readText() })
    }
}
