/*
 * Checks two rules without the activity. PackageFile decrypts a range across chunks and rejects a
 * wrong name, a changed byte and a short file. Api.fetchTo resumes on 206 and restarts on 200.
 */
package com.dorvitia.parlantia

import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

// Under Robolectric too: android-all is on the class path, and touched outside it, it breaks later tests.
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val dir = Files.createTempDirectory("rules").toFile()
    private val server = StubServer()

    @After fun stop() { server.close(); dir.deleteRecursively() }

    @Test fun packageRangeAcrossChunksAndDamage() {
        val plain = Random(1).nextBytes(70_000)
        val key = Random(2).nextBytes(32)
        // 70,000 plain bytes are stored as 65,564 + 4,492 = 70,056, so plainSize is 70,056 − 2 ×
        // 28 = 70,000.
        val file = File(dir, "a.enc").apply { writeBytes(StubServer.pack(plain, "audio/a.mp3", key)) }
        val pack = PackageFile(file, "audio/a.mp3", key)
        assertEquals(70_000L, pack.plainSize)
        assertArrayEquals(plain.copyOfRange(65_530, 65_545), pack.open(65_530, 65_545).readBytes())
        // Another name is other associated data, so the tag fails.
        assertThrows(CorruptPackage::class.java) { PackageFile(file, "b.mp3", key).open() }
        val bytes = file.readBytes().also { it[100] = (it[100] + 1).toByte() }
        file.writeBytes(bytes)
        // Byte 100 lies in chunk 0, and open decrypts the first chunk before returning, so it is
        // open that throws.
        assertThrows(CorruptPackage::class.java) { pack.open() }
        // 20 bytes cannot hold one 28-byte nonce and tag, so the constructor throws.
        file.writeBytes(bytes.copyOf(20))
        assertThrows(CorruptPackage::class.java) { PackageFile(file, "audio/a.mp3", key) }
    }

    @Test fun fetchResumesOn206AndRestartsOn200() {
        val whole = Random(3).nextBytes(100_000)
        server.files["/books.example/f.bin"] = whole
        // With 40,000 of 100,000 bytes held, the Range request gets 206 and 60,000 bytes are
        // appended.
        val part = File(dir, "f.bin.part").apply { writeBytes(whole.copyOf(40_000)) }
        val chunks = ArrayList<Long>()
        Api.fetchTo("https://books.example/f.bin", part) { chunks += it }
        assertArrayEquals(whole, part.readBytes())
        assertEquals(60_000L, chunks.sum())

        server.ranges = false
        part.writeBytes(whole.copyOf(40_000))
        chunks.clear()
        Api.fetchTo("https://books.example/f.bin", part) { chunks += it }
        assertArrayEquals(whole, part.readBytes())
        // The server now answers 200, so fetchTo first reports −40,000 and then the full 100,000,
        // a net 60,000.
        assertEquals(-40_000L, chunks.first())
        assertEquals(60_000L, chunks.sum())
    }
}
