package com.dorvitia.parlantia

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** One encrypted file of a book package: chunks of up to 65,536 plain bytes (all but the last
 *  full), each a 12-byte nonce and the AES-256-GCM ciphertext with its 16-byte tag, whose
 *  associated data is "$name:$index". */
class PackageFile(private val file: File, private val name: String, private val key: ByteArray) {
    /**
     * For example, 70,000 plain bytes are stored as 2 chunks of overhead 28 each: 70,056 bytes on
     * disk, and 70,056 − 56 gives 70,000.
     */
    val plainSize: Long

    init {
        val length = file.length()
        // Rounds up: each full stored chunk is 65,564 bytes, so 70,056 bytes make 2 chunks.
        val chunks = (length + STORED - 1) / STORED
        // The last chunk must hold at least its nonce and tag.
        if (chunks == 0L || length - (chunks - 1) * STORED < OVERHEAD) throw CorruptPackage("$name: bad length")
        plainSize = length - chunks * OVERHEAD
    }

    /** The plain bytes in [start, endEx); only the chunks that the range needs are decrypted,
     *  the first one before this returns. */
    fun open(start: Long = 0, endEx: Long = plainSize): InputStream {
        val raf = RandomAccessFile(file, "r")
        // Decrypting now makes a bad key or tag fail at open rather than at the first read. The
        // file is closed if it does.
        val first = try { chunk(raf, start / CHUNK) } catch (e: Exception) { raf.close(); throw e }
        return object : InputStream() {
            var position = start
            var index = start / CHUNK
            var plain = first

            override fun read(): Int {
                val one = ByteArray(1)
                return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (position >= endEx) return -1
                // A read never crosses a chunk boundary, so it may return fewer bytes than len.
                if (position / CHUNK != index) {
                    index = position / CHUNK
                    plain = chunk(raf, index)
                }
                // At position 65,530 the chunk index is 0 and at is 65,530, so at most 6 bytes
                // come from this chunk.
                val at = (position - index * CHUNK).toInt()
                val n = minOf(len.toLong(), (plain.size - at).toLong(), endEx - position).toInt()
                System.arraycopy(plain, at, b, off, n)
                position += n
                return n
            }

            override fun close() = raf.close()
        }
    }

    private fun chunk(raf: RandomAccessFile, index: Long): ByteArray {
        // The last chunk may be short; its stored size is whatever is left of the file.
        val stored = ByteArray(minOf(STORED, raf.length() - index * STORED).toInt())
        raf.seek(index * STORED)
        raf.readFully(stored)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, stored, 0, NONCE))
        // Name and index as associated data tie each chunk to its place. A chunk from another file
        // or position fails the tag.
        cipher.updateAAD("$name:$index".toByteArray())
        return try {
            cipher.doFinal(stored, NONCE, stored.size - NONCE)
        } catch (e: AEADBadTagException) {
            // A wrong key, name, index or altered byte all come out as CorruptPackage.
            throw CorruptPackage("$name: chunk $index")
        }
    }

    companion object {
        const val CHUNK = 65_536L
        const val NONCE = 12
        const val OVERHEAD = NONCE + 16L
        const val STORED = CHUNK + OVERHEAD
    }
}
