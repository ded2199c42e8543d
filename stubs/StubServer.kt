// Stand-in for the two servers that the app talks to: https://accounts.example (sign-in) and
// https://books.example (devices, catalog, book keys, packages, covers and the UI bundle), as one
// loopback HTTP server. It also holds the setting that sends both hosts to this machine.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class StubServer : AutoCloseable {
    private class Account(val password: String, val limit: Int) {
        val devices = LinkedHashMap<String, Pair<String, PublicKey>>()
    }

    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, String>()
    private val catalog = JSONArray()
    private val bookKeys = HashMap<String, ByteArray>()
    private var nextDevice = 1

    /** What GET answers, by "/<host><path>"; tests may change a served file. */
    val files = HashMap<String, ByteArray>()

    /** When false, a Range header is ignored and the whole file comes with 200. */
    var ranges = true

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        setup()
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        System.setProperty(PORT, server.address.port.toString())
    }

    override fun close() = server.stop(0)

    fun account(email: String, password: String, deviceLimit: Int) {
        accounts[email] = Account(password, deviceLimit)
    }

    /** Packs a book for real: each file encrypted under its path, and an encrypted manifest. */
    fun book(id: String, title: String, version: String, content: Map<String, ByteArray>,
             parts: Map<String, List<String>>, cover: ByteArray) {
        val key = ByteArray(32).also { random.nextBytes(it) }
        bookKeys[id] = key
        val base = "/packages/$id/$version/"
        val listed = JSONObject()
        for ((path, bytes) in content) {
            val packed = pack(bytes, path, key)
            files["/books.example$base$path.enc"] = packed
            listed.put(path, JSONObject().put("size", packed.size).put("sha256", hex(packed)))
        }
        val manifestParts = JSONArray()
        for ((part, paths) in parts) manifestParts.put(JSONObject().put("id", part).put("files", JSONArray(paths)))
        val manifest = JSONObject().put("files", listed).put("parts", manifestParts)
        files["/books.example${base}manifest.json.enc"] = pack(manifest.toString().toByteArray(), "manifest.json", key)
        files["/books.example/covers/$id.jpg"] = cover
        val partList = JSONArray()
        for (part in parts.keys) partList.put(JSONObject().put("id", part).put("title", part))
        catalog.put(JSONObject().put("id", id).put("title", title).put("version", version)
            .put("package_url", base).put("cover_url", "/covers/$id.jpg").put("parts", partList))
    }

    /** Publishes a UI bundle; its version is the hex of a hash of its files' names and hashes. */
    fun uiBundle(content: Map<String, ByteArray>, minShell: Long, shellVersion: Long) {
        val listed = JSONObject()
        for ((name, bytes) in content.toSortedMap()) listed.put(name, hex(bytes))
        val version = hex(listed.toString().toByteArray()).take(16)
        for ((name, bytes) in content) files["/books.example/ui/$version/$name"] = bytes
        files["/books.example/ui/manifest.json"] = JSONObject().put("version", version)
            .put("min_shell", minShell).put("shell_version", shellVersion).put("files", listed).toString().toByteArray()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().let { if (it.isEmpty()) JSONObject() else JSONObject(String(it)) }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val email = sessions[token]
        val account = accounts[email]
        fun json(code: Int, answer: JSONObject) = send(exchange, code, answer.toString().toByteArray())
        fun refuse(code: Int, error: String) = json(code, JSONObject().put("error", error))
        when {
            path == "/accounts.example/api/sessions" && method == "POST" -> {
                val wanted = accounts[body.optString("email")]
                if (wanted == null || wanted.password != body.optString("password")) return refuse(401, "Correo o contraseña incorrectos")
                val fresh = UUID.randomUUID().toString()
                sessions[fresh] = body.getString("email")
                json(200, JSONObject().put("token", fresh))
            }
            path == "/accounts.example/api/sessions" && method == "DELETE" -> { sessions.remove(token); json(200, JSONObject()) }
            path.startsWith("/books.example/api/") && account == null -> refuse(401, "Sesión no válida")
            path == "/books.example/api/devices" && method == "POST" -> {
                if (account!!.devices.size >= account.limit) return refuse(409, "Límite de dispositivos alcanzado")
                val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("public_key"))))
                val id = "d${nextDevice++}"
                account.devices[id] = body.getString("name") to key
                json(200, JSONObject().put("id", id))
            }
            path == "/books.example/api/devices" -> {
                val list = JSONArray()
                for ((id, device) in account!!.devices) list.put(JSONObject().put("id", id).put("name", device.first))
                json(200, JSONObject().put("devices", list))
            }
            path.startsWith("/books.example/api/devices/") && method == "DELETE" -> {
                account!!.devices.remove(path.substringAfterLast('/'))
                json(200, JSONObject())
            }
            path == "/books.example/api/library" -> json(200, JSONObject().put("books", catalog))
            path.startsWith("/books.example/api/books/") && path.endsWith("/key") -> {
                val device = account!!.devices[exchange.requestURI.query.orEmpty().substringAfter("device=")]
                val key = bookKeys[path.removePrefix("/books.example/api/books/").substringBefore('/')]
                if (device == null || key == null) return refuse(403, "Dispositivo no autorizado")
                val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
                cipher.init(Cipher.ENCRYPT_MODE, device.second,
                    OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
                json(200, JSONObject().put("wrapped_key", Base64.getEncoder().encodeToString(cipher.doFinal(key))))
            }
            else -> {
                val bytes = files[path] ?: return refuse(404, "No encontrado")
                // Only the open form bytes=N- is matched. A closed range such as bytes=0-9, or a
                // start at or past the end, gets the whole file with 200, where HTTP range rules
                // call for 206 or 416.
                val from = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").matchEntire(it) }
                    ?.groupValues?.get(1)?.toLong()
                if (ranges && from != null && from < bytes.size) {
                    exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                    send(exchange, 206, bytes.copyOfRange(from.toInt(), bytes.size))
                } else {
                    send(exchange, 200, bytes)
                }
            }
        }
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val PORT = "stubs.port"
        private val random = SecureRandom()

        /** The phone's key store, fresh, and once per JVM the setting that sends
         *  https://accounts.example and https://books.example to the server started last. */
        fun setup() {
            StubKeyStore.install()
            if (System.getProperty(PORT) != null) return
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection {
                        if (url.host != "accounts.example" && url.host != "books.example") throw IOException("no route to ${url.host}")
                        // The https URL is opened as plain http to the loopback port, so no TLS
                        // takes place, unlike a real https connection.
                        return URL("http", "127.0.0.1", System.getProperty(PORT).toInt(), "/${url.host}${url.file}").openConnection()
                    }
                }
            }
        }

        /** PackageFile's layout: 65,536-byte chunks, each a nonce and its AES-GCM ciphertext. */
        fun pack(plain: ByteArray, name: String, key: ByteArray): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            var index = 0
            var at = 0
            do {
                val nonce = ByteArray(12).also { random.nextBytes(it) }
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                cipher.updateAAD("$name:${index++}".toByteArray())
                val end = minOf(plain.size, at + 65_536)
                out.write(nonce)
                out.write(cipher.doFinal(plain, at, end - at))
                at = end
            } while (at < plain.size)
            return out.toByteArray()
        }

        private fun hex(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
