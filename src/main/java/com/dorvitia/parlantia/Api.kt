package com.dorvitia.parlantia

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import org.json.JSONObject

/** JSON calls to the account and book servers, resumable downloads and file hashes. */
object Api {
    /**
     * Returns the parsed body, or an empty object when the body is blank. Any status of 400 or
     * more throws IOException with the server's "error" text, or "HTTP <code>" when the body is
     * not JSON or lacks that field.
     */
    fun call(method: String, url: String, token: String?, body: JSONObject? = null): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        // Either stream may be null when the answer has no body; the text is then empty.
        val text = (if (code >= 400) connection.errorStream else connection.inputStream)
            ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
        // The server's own "error" text is what the page shows.
        if (code >= 400) throw IOException(runCatching { JSONObject(text).getString("error") }.getOrElse { "HTTP $code" })
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /** Downloads into [file], continuing after the bytes it already holds. [onChunk] gets each
     *  block's size; a server that ignores the range restarts the file and first gets minus what
     *  the file held. */
    fun fetchTo(url: String, file: File, onChunk: (Long) -> Unit) {
        val held = if (file.exists()) file.length() else 0L
        val connection = URL(url).openConnection() as HttpURLConnection
        // Open-ended range from the held length to the end: 40,000 bytes held gives
        // "bytes=40000-".
        if (held > 0) connection.setRequestProperty("Range", "bytes=$held-")
        val code = connection.responseCode
        if (code >= 400) throw IOException("HTTP $code: $url")
        // Only 206 means the range was honoured. A 200 carries the whole file, so it is rewritten
        // from the start and the held bytes are taken back first.
        val append = code == 206
        if (!append && held > 0) onChunk(-held)
        file.parentFile?.mkdirs()
        connection.inputStream.use { input ->
            FileOutputStream(file, append).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    onChunk(n.toLong())
                }
            }
        }
    }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(file.inputStream(), digest).use { input ->
            val buffer = ByteArray(64 * 1024)
            // Reading alone feeds the digest; the bytes themselves are dropped.
            while (input.read(buffer) >= 0) Unit
        }
        // Lowercase hex, two digits per byte, so 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
