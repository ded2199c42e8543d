/*
 * Answers WebView GET requests for the app-assets host by path prefix: UI assets (a UiBundle
 * override first, else the APK), decrypted book package files, and cover images cached on disk
 * after their first download. Book responses take their length and any byte range from the
 * PackageFile's plaintext size and stream from its decrypting open. Inside the dispatch,
 * IOException becomes 404 and CorruptPackage becomes 500. Every error response comes from status,
 * so it has an empty body and no-store.
 */
package com.dorvitia.parlantia

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File

/** Answers requests to the app-assets host: app assets from the UI bundle
 *  override or the APK, encrypted book files (with byte-Range support),
 *  and cached covers. */
class Serving(
    private val context: Context,
    private val lib: Library,
    private val ui: UiBundle,
) {
    /**
     * The name keeps its "app/" prefix. The override lookup strips that prefix, but the APK lookup
     * uses the full name.
     */
    private fun asset(name: String): WebResourceResponse {
        if (name.contains("..")) return status(404, "Not Found")
        val override = ui.file(name.removePrefix("app/"))
        val stream = if (override != null) {
            java.io.FileInputStream(override)
        } else {
            context.assets.open(name)
        }
        return WebResourceResponse(mime(name), "utf-8", stream)
    }

    fun answer(request: WebResourceRequest): WebResourceResponse {
        val url = request.url
        // Requests for any other host, or with any method other than GET, are refused before their
        // path is examined.
        if (url.host != HOST || request.method != "GET") return status(403, "Forbidden")
        val path = url.path ?: "/"
        return try {
        // Book and cover handlers may throw. The try maps those exceptions to 404 or 500 status
        // responses.
        when {
            path.startsWith("/app/") -> asset(path.removePrefix("/"))
            path.startsWith("/books/") -> book(path, request.requestHeaders)
            path.startsWith("/covers/") -> cover(path.removePrefix("/covers/"))
            else -> status(404, "Not Found")
        }
        } catch (e: java.io.IOException) {
            status(404, "Not Found")
        } catch (e: CorruptPackage) {
            status(500, "Corrupt")
        }
    }

    /** Serves a book package file, decrypting on the fly, for the
     *  URL path `/books/<id>/<rel>` and request headers (optional Range),
     *  with 200, 206 or 404: resolve current version → ciphertext file → answer full or
     *  ranged from the decrypting package file. */
    private fun book(path: String, headers: Map<String, String>): WebResourceResponse {
        val rest = path.removePrefix("/books/")
        val bookId = rest.substringBefore('/')
        // For example, "/books/abc/book/ch1.html" gives bookId "abc" and rel "book/ch1.html".
        // "/books/abc" gives an empty rel, which ends in 404.
        var rel = rest.substringAfter('/', "")
        // A directory URL such as "/books/abc/book/" is served as "book/index.html".
        if (path.endsWith("/")) rel += "index.html"
        if (rel.contains("..") || rel.isEmpty()) return status(404, "Not Found")
        // The player script comes from the UI assets, not the book package, so a bundle override
        // also applies inside books.
        if (rel == "book/parlantia-player.js") return asset("app/player/parlantia-player.js")
        val version = lib.currentVersion(bookId) ?: return status(404, "Not Found")
        // Ciphertext lives under the book's current version directory as rel plus ".enc".
        val ciphertext = File(lib.versionDir(bookId, version), "$rel.enc")
        if (!ciphertext.exists()) return status(404, "Not Found")
        val file = PackageFile(ciphertext, rel, lib.contentKey(bookId))
        val headersOut = mutableMapOf(
            "Accept-Ranges" to "bytes",
            "Cache-Control" to "no-store",
        )
        // Files under extras/ get an open CORS header and a CSP naming the app origin. All other
        // files get a CSP limited to 'self'.
        if (rel.startsWith("extras/")) {
            headersOut["Access-Control-Allow-Origin"] = "*"
            headersOut["Content-Security-Policy"] =
                "default-src $ORIGIN 'unsafe-inline' data: blob:"
        } else {
            headersOut["Content-Security-Policy"] =
                "default-src 'self' 'unsafe-inline' data: blob:"
        }
        // The Range header is looked up case-insensitively, because header-name casing varies.
        val range = headers.entries.firstOrNull { it.key.equals("Range", true) }?.value
        val byteRange = parseRange(range, file.plainSize)
        val type = mime(rel)
        // With no usable range, the full plaintext is sent as 200.
        return if (byteRange == null) {
            headersOut["Content-Length"] = file.plainSize.toString()
            WebResourceResponse(type, "utf-8", 200, "OK", headersOut, file.open())
        } else {
            val (start, endEx) = byteRange
            // Content-Range uses an inclusive end. For example, "bytes=0-99" on a 1000-byte file
            // gives (0,100), "bytes 0-99/1000" and Content-Length 100.
            headersOut["Content-Range"] = "bytes $start-${endEx - 1}/${file.plainSize}"
            headersOut["Content-Length"] = (endEx - start).toString()
            WebResourceResponse(
                type, "utf-8", 206, "Partial Content", headersOut, file.open(start, endEx),
            )
        }
    }

    private fun status(code: Int, reason: String): WebResourceResponse =
        WebResourceResponse(
            "text/plain", "utf-8", code, reason,
            mapOf("Cache-Control" to "no-store"), java.io.ByteArrayInputStream(ByteArray(0)),
        )

    /** Serves library-shelf covers, downloaded once from the server into
     *  app storage. */
    private fun cover(id: String): WebResourceResponse {
        // Only lowercase letters, digits and hyphens are allowed, so the id can't name a path
        // outside covers/.
        if (!id.matches(Regex("[a-z0-9-]+"))) return status(404, "Not Found")
        val dest = File(context.filesDir, "covers/$id.jpg")
        // The cover is downloaded only when no copy is on disk, so later requests read the stored
        // file.
        if (!dest.exists()) {
            val remote = lib.cachedBook(id)?.optString("cover_url")
            if (remote.isNullOrEmpty()) return status(404, "Not Found")
            dest.parentFile?.mkdirs()
            // Writing to ".part" first and then renaming means dest appears only after the copy
            // has finished.
            val tmp = File(dest.path + ".part")
            java.net.URL("https://books.example" + remote).openStream().use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
            tmp.renameTo(dest)
        }
        return WebResourceResponse("image/jpeg", null, java.io.FileInputStream(dest))
    }

    companion object {
        const val HOST = "appassets.androidplatform.net"
        const val ORIGIN = "https://$HOST"

        private val MIME = mapOf(
            "html" to "text/html", "js" to "text/javascript", "css" to "text/css",
            "json" to "application/json", "svg" to "image/svg+xml",
            "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
            "webp" to "image/webp",
            "woff2" to "font/woff2", "opus" to "audio/ogg", "mp3" to "audio/mpeg",
            "ogg" to "audio/ogg", "wav" to "audio/wav", "webmanifest" to "application/manifest+json",
        )

        /**
         * The lookup is case-insensitive on the last extension. For example, "x/B.MP3" gives
         * audio/mpeg. A name with no dot gives application/octet-stream.
         */
        fun mime(name: String): String =
            MIME[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

        /** Parses a `bytes=a-b` header into a half-open [a, b) range, clamped
         *  to [size]. Only the simple single-range form is accepted; an absent
         *  or unsatisfiable header gives null, for the full body. */
        fun parseRange(header: String?, size: Long): Pair<Long, Long>? {
            if (header == null) return null
            val match = Regex("bytes=(\\d*)-(\\d*)").matchEntire(header.trim()) ?: return null
            val (startStr, endStr) = match.destructured
            val start: Long
            val end: Long
            // Suffix form: "bytes=-500" on size 1000 gives (500,1000). A suffix longer than the
            // file is clamped to start 0.
            if (startStr.isEmpty()) {
                if (endStr.isEmpty()) return null
                start = maxOf(0, size - endStr.toLong())
                end = size
            } else {
                start = startStr.toLong()
                // The header's inclusive end gets +1 and is clamped to size. For example,
                // "bytes=900-5000" on size 1000 gives (900,1000).
                end = if (endStr.isEmpty()) size else minOf(size, endStr.toLong() + 1)
            }
            // For example, "bytes=1000-" on size 1000 gives null, so the caller sends the whole
            // file as 200.
            if (start >= end || start >= size) return null
            return start to end
        }
    }
}
