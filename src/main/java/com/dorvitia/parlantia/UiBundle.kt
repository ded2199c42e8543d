package com.dorvitia.parlantia

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONObject

/** Updatable UI/player override, filled through a fetcher for the bundle's files.
 *  [file] gives the freshest compatible version on disk. Files are
 *  hash-verified against the manifest and the bundle installed whole per
 *  version before `current` switches. */
class UiBundle(
    private val root: File,
    private val shell: Long,
    private val fetch: (String) -> ByteArray,
) {
    private val currentFile = File(root, "current")
    private val latestFile = File(root, "latest-shell")

    private val current: String? get() =
        if (currentFile.exists()) currentFile.readText().trim() else null

    /** Resolves a serving path ("player/parlantia-player.js") to
     *  the override file, if the installed bundle has it: the path, taken
     *  without its app/ prefix, must be a clean relative name of a file in
     *  the current version. */
    fun file(name: String): File? {
        val version = current ?: return null
        val candidate = File(root, "$version/$name")
        // A name holding ".." is refused even when the file exists, so lookups stay inside the
        // version folder.
        return if (!name.contains("..") && candidate.isFile) candidate else null
    }

    /** Latest shell version reported by the most recent manifest, or the
     *  running shell version before any fetch. */
    fun latestShell(): Long =
        if (latestFile.exists()) latestFile.readText().trim().toLong() else shell

    /** Fetches the manifest and installs a new verified bundle
     *  when min_shell <= the running shell; prunes old versions.
     *  In order: download manifest → record latest-shell → skip if min_shell >
     *  shell or version == current → download files to <version>.part with
     *  sha256/escape checks → rename into place → switch `current`. On any
     *  failure throws IOException before `current` changes.
     *  Returns true if a new version became current. */
    fun update(): Boolean {
        val manifest = JSONObject(String(fetch("manifest.json"), Charsets.UTF_8))
        root.mkdirs()
        // The latest shell version is recorded before the compatibility check, so a too-new bundle
        // can still report that a newer shell exists.
        latestFile.writeText(manifest.getLong("shell_version").toString())
        val version = manifest.getString("version")
        // The version becomes a folder name, so only lowercase hex is accepted, keeping it inside
        // root.
        if (!SAFE_VERSION.matches(version)) throw IOException("bad version")
        if (manifest.getLong("min_shell") > shell) return false
        if (version == current) return false

        // Files are staged in <version>.part; a partial download never sits under the served
        // version name.
        val temp = File(root, "$version.part")
        temp.deleteRecursively()
        temp.mkdirs()
        val files = manifest.getJSONObject("files")
        for (name in files.keys()) {
            if (!SAFE_NAME.matches(name) || name.contains("..")) throw IOException("bad file name")
            val bytes = fetch("$version/$name")
            // Each file must match its manifest SHA-256 hex digest, or the whole update stops
            // before anything is switched.
            if (sha256(bytes) != files.getString(name)) {
                throw IOException("bad hash for $name")
            }
            val out = File(temp, name)
            out.parentFile?.mkdirs()
            out.writeBytes(bytes)
        }
        // Any earlier folder with the same version is removed first so the rename can land on a
        // free name.
        File(root, version).deleteRecursively()
        if (!temp.renameTo(File(root, version))) throw IOException("cannot install $version")
        // current is written through a temporary file and a rename, so readers see the old or the
        // new version, never a half-written one.
        val switch = File(root, "current.part")
        switch.writeText(version)
        if (!switch.renameTo(currentFile)) throw IOException("cannot switch to $version")
        // Every folder but the new version is removed, including leftover .part folders.
        root.listFiles()?.filter { it.isDirectory && it.name != version }?.forEach(File::deleteRecursively)
        return true
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        private val SAFE_VERSION = Regex("[a-f0-9]+")
        private val SAFE_NAME = Regex("[A-Za-z0-9._/-]+")
    }
}
