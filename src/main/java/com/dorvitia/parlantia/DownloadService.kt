package com.dorvitia.parlantia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

// Descarga partes en un servicio de primer plano (aparece como tal en la barra). Verifica cada
// archivo contra su hash antes de marcarlo como descargado y publica el progreso.
class DownloadService : Service() {
    companion object {
        /**
         * A single thread runs downloads one at a time across all service starts, so two requests
         * never write the same files at once.
         */
        private val pool = Executors.newSingleThreadExecutor()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val book = intent?.getStringExtra("book")
        val parts = intent?.getStringArrayExtra("parts")?.toList()
        // Without a book and a parts list there is nothing to do, so the service stops before it
        // goes into the foreground.
        if (book == null || parts == null) { stopSelf(); return START_NOT_STICKY }

        val channel = NotificationChannel("downloads", "Descargas", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = Notification.Builder(this, "downloads")
            .setContentTitle("Descargando un libro")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1, notification)
        }

        pool.execute {
            try {
                download(book, parts)
                Progress.publish(JSONObject().put("book", book).put("done", true))
            } catch (e: Exception) {
                Progress.publish(JSONObject().put("book", book).put("error", e.message ?: "error"))
            } finally {
                // Stopping with this startId does not end the service while a later start request
                // is still pending; the service then stays in the foreground for that request.
                if (stopSelfResult(startId)) stopForeground(STOP_FOREGROUND_REMOVE)
            }
        }
        return START_NOT_STICKY
    }

    private fun download(book: String, parts: List<String>) {
        val library = Library(this)
        val cached = library.cachedBook(book) ?: error("unknown book")
        val version = cached.getString("version")
        val packageUrl = cached.getString("package_url")
        val manifest = library.manifest(book, version, packageUrl)

        // Reanudable y sin duplicar: si un archivo ya está completo en disco (nombre .enc y
        // tamaño exacto) se omite; si quedó a medias, se cuenta lo que ya hay en el .part.
        val files = manifest.getJSONObject("files")
        val manifestParts = manifest.getJSONArray("parts")
        val fileNames = (0 until manifestParts.length()).map { manifestParts.getJSONObject(it) }
            .filter { it.getString("id") in parts }
            .flatMap { part -> val a = part.getJSONArray("files"); (0 until a.length()).map { a.getString(it) } }
        val totalBytes = fileNames.sumOf { files.getJSONObject(it).getLong("size") }
        val destination = library.versionDir(book, version)
        var downloaded = 0L
        var lastProgressAt = 0L
        val startedAt = System.currentTimeMillis()
        var readThisSession = 0L
        for (fileName in fileNames) {
            val info = files.getJSONObject(fileName)
            val finished = File(destination, "$fileName.enc")
            if (finished.exists() && finished.length() == info.getLong("size")) {
                downloaded += finished.length()
                continue
            }
            val part = File(finished.path + ".part")
            // A leftover .part is counted up front so the reported bytes continue from where the
            // earlier attempt stopped instead of restarting at zero.
            if (part.exists()) downloaded += part.length()
            Api.fetchTo("https://books.example$packageUrl$fileName.enc", part) { chunk ->
                downloaded += chunk
                // Negative chunk values still move the shown total but never count toward the
                // measured network speed, which only adds what was actually read.
                readThisSession += maxOf(chunk, 0)
                // Reporte de progreso como mucho cada 300 ms.
                val now = System.currentTimeMillis()
                // Publishing is throttled. With callbacks every 50 ms, only about one in seven
                // produces a progress message.
                if (now - lastProgressAt > 300) {
                    lastProgressAt = now
                    Progress.publish(
                        JSONObject().put("book", book).put("done", false)
                            .put("bytes", downloaded).put("total", totalBytes)
                    )
                }
            }
            // The hash is checked before the rename, so a file only gets its final .enc name after
            // it matches the manifest. A mismatch deletes the .part, so the next attempt starts
            // that file from scratch.
            if (Api.sha256(part) != info.getString("sha256")) {
                part.delete()
                error("corrupt download: $fileName")
            }
            part.renameTo(finished)
        }
        // Parts are marked only after every file has been verified. If any file fails, no part of
        // this request is recorded as downloaded.
        for (partId in parts) library.markDownloaded(book, version, partId)

        // Mide la velocidad real con esta red. Solo se calcula con lo leido de la red en esta
        // sesion — los .part retomados no cuentan.
        val seconds = (System.currentTimeMillis() - startedAt) / 1000.0
        // Speeds are saved only after more than 1,000,000 bytes were read. For example, 5,000,000
        // bytes in 2.5 s stores 2,000,000 bytes per second.
        if (readThisSession > 1_000_000 && seconds > 0) {
            getSharedPreferences("session", MODE_PRIVATE).edit()
                .putLong("bytesPerSecond", (readThisSession / seconds).toLong()).apply()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
