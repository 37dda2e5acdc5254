/*
 * Checks PfeCipher containers at byte level: a round trip with password-derived keys, header
 * fields read back, multi-chunk data, and detection of damage. It also checks how a wrong key and
 * foreign input are told apart. Each case maps to a distinct exception.
 */
package com.garlefen.pfe.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class PfeCipherTest {
    /**
     * A fixed test key, so every container in the class is readable by the same cipher.
     */
    private val cipher = PfeCipher(SecretKeySpec(ByteArray(32) { 1 }, "AES"))
    private val header = PfeHeader("bin", 42L, byteArrayOf(9, 8), "data.bin")

    private fun encrypt(data: ByteArray, with: PfeCipher = cipher): ByteArray =
        ByteArrayOutputStream().also { with.encrypt(ByteArrayInputStream(data), header, it) }.toByteArray()

    private fun decrypt(container: ByteArray): ByteArray =
        ByteArrayOutputStream().also { cipher.decrypt(ByteArrayInputStream(container), it) }.toByteArray()

    @Test
    fun `another program writes and reads a container with a derived key`() {
        assertTrue(PfePassword.isValid("pw!~".toCharArray()))
        // Two keys derived separately from one password must match, or the reader could not
        // decrypt what the writer produced.
        val writer = PfeCipher(PfeKeyDerivation.deriveKey("pw!~".toCharArray()))
        val reader = PfeCipher(PfeKeyDerivation.deriveKey("pw!~".toCharArray()))
        val container = encrypt("hello".toByteArray(), writer)
        assertTrue(PfeCipher.isPfe(ByteArrayInputStream(container)))

        // readHeader returns every header field the writer stored, and decrypt returns the same
        // header alongside the plaintext.
        val read = reader.readHeader(ByteArrayInputStream(container))
        assertEquals("data.bin", read.originalName)
        assertEquals("bin", read.originalExtension)
        assertEquals(42L, read.createdAtMillis)
        assertContentEquals(byteArrayOf(9, 8), read.preview)
        val out = ByteArrayOutputStream()
        assertEquals("data.bin", reader.decrypt(ByteArrayInputStream(container), out).originalName)
        assertEquals("hello", out.toString())
    }

    @Test
    fun `data over one chunk round-trips and any damage is detected`() {
        // CHUNK_SIZE + 10 bytes make one full chunk and a second chunk of 10 bytes.
        val data = Random(1).nextBytes(PfeFormat.CHUNK_SIZE + 10)
        val container = encrypt(data)
        assertContentEquals(data, decrypt(container))

        // Changes one byte in the middle of the container.
        val flipped = container.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        // Size of the whole final chunk: length prefix, 10 data bytes and tag; cutting exactly
        // that ends the file on a chunk boundary, which must still count as corrupted.
        val lastBlock = PfeFormat.CHUNK_LEN_SIZE + 10 + PfeFormat.GCM_TAG_BYTES
        for (damaged in listOf(flipped, container.copyOf(container.size - 5), container.copyOf(container.size - lastBlock))) {
            assertFailsWith<CorruptedFileException> { decrypt(damaged) }
        }
    }

    @Test
    fun `a wrong key or a foreign file is told apart`() {
        val container = encrypt(ByteArray(3))
        // A wrong key raises WrongPasswordException, while two bytes of input or foreign data
        // raise NotPfeFileException.
        assertFailsWith<WrongPasswordException> { PfeCipher(SecretKeySpec(ByteArray(32), "AES")).readHeader(ByteArrayInputStream(container)) }
        assertFailsWith<NotPfeFileException> { cipher.readHeader(ByteArrayInputStream(byteArrayOf(0, 0))) }
        val foreign = "%PDF-1.7 not a container".toByteArray()
        assertFalse(PfeCipher.isPfe(ByteArrayInputStream(foreign)))
        assertFailsWith<NotPfeFileException> { cipher.readHeader(ByteArrayInputStream(foreign)) }
    }

    @Test
    fun `a truncated header or a bad preview length is corrupted`() {
        val encoded = header.encode()
        assertFailsWith<CorruptedFileException> { PfeHeader.decode(encoded.copyOf(encoded.size - 1)) }
        // Writes 1000 into the 4 bytes at offset 13, where the test places the preview length, so
        // the length overruns the encoded header.
        val badPreview = encoded.copyOf().also { ByteBuffer.wrap(it).putInt(2 + 3 + 8, 1000) }
        assertFailsWith<CorruptedFileException> { PfeHeader.decode(badPreview) }
    }
}
