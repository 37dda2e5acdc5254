package com.garlefen.pfe.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * PFEC format encryption/decryption.
 *
 * Layout:
 *   encrypted header length (4 bytes, big-endian, including the GCM tag)
 *   encryption type (1 byte: 0x00 = AES-256-GCM)
 *   signature "PFEC"
 *   chunk nonce base (8 bytes — chunk nonce = base || chunk index)
 *   GCM nonce for the header, then the encrypted header
 *   Then blocks BlockLen(4) | Data with GCM tag.
 */
class PfeCipher(
    private val key: SecretKey,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Encrypts [source] into [out]: first the header, then the data in 1 MiB chunks.
     * A full chunk is only flushed once the next block is already known — that's how
     * the last block is identified without a byte-by-byte prefetch.
     */
    fun encrypt(
        source: InputStream,
        header: PfeHeader,
        out: OutputStream,
        onProgress: (Long) -> Unit = {},
    ) {
        val base = ByteArray(PfeFormat.CHUNK_NONCE_BASE_SIZE)
        random.nextBytes(base)
        val headerNonce = ByteArray(PfeFormat.GCM_NONCE_SIZE)
        random.nextBytes(headerNonce)
        val metaCipher = seal(headerNonce, PfeFormat.HEADER_AAD, header.encode())

        out.write(intBytes(metaCipher.size))
        out.write(byteArrayOf(PfeFormat.ENCRYPTION_TYPE_AES_GCM))
        out.write(PfeFormat.MAGIC)
        out.write(base)
        out.write(headerNonce)
        out.write(metaCipher)

        var current = ByteArray(PfeFormat.CHUNK_SIZE)
        var next = ByteArray(PfeFormat.CHUNK_SIZE)
        var currentLen = readFully(source, current)
        var dataProcessed = 0L
        var index = 0
        while (true) {
            val nextLen = if (currentLen == PfeFormat.CHUNK_SIZE) readFully(source, next) else 0
            val isLast = nextLen == 0
            val encrypted = seal(chunkNonce(base, index), chunkAad(index, isLast), current, currentLen)
            out.write(intBytes(encrypted.size))
            out.write(encrypted)
            dataProcessed += currentLen
            onProgress(dataProcessed)
            if (isLast) break
            val swap = current
            current = next
            next = swap
            currentLen = nextLen
            index++
        }
    }

    /**
     * Parses the file header (hard structural errors -> Not/Corrupted) and returns a
     * [Decryption] session over the remaining stream. The GCM header failure is
     * reported as WrongPasswordException (most common cause: incorrect password).
     */
    fun openDecryption(input: InputStream): Decryption {
        val prefix = readPrefix(input)
        val headerPlain = try {
            open(prefix.headerNonce, PfeFormat.HEADER_AAD, prefix.headerCipher)
        } catch (e: GeneralSecurityException) {
            throw WrongPasswordException()
        }
        return Decryption(input, prefix.chunkNonceBase, PfeHeader.decode(headerPlain))
    }

    /** Reads and decrypts only the header. */
    fun readHeader(input: InputStream): PfeHeader = openDecryption(input).header

    /** Reads the header and writes the data in one call. */
    fun decrypt(input: InputStream, out: OutputStream, onProgress: (Long) -> Unit = {}): PfeHeader {
        val decryption = openDecryption(input)
        decryption.writeTo(out, onProgress)
        return decryption.header
    }

    /** A decryption session: the header is already read, the data is not. */
    inner class Decryption(
        private val input: InputStream,
        private val chunkNonceBase: ByteArray,
        val header: PfeHeader,
    ) {
        /**
         * Reads the next block, checking the next block's presence to flag the final block.
         * Truncation / damage breaks the GCM tag -> CorruptedFileException, before that the
         * partial output stays in [out] (everything before the first bad chunk is written).
         */
        fun writeTo(out: OutputStream, onProgress: (Long) -> Unit = {}) {
            var current = readChunk(input) ?: throw CorruptedFileException("No data after the header")
            var dataProcessed = 0L
            var index = 0
            while (true) {
                dataProcessed += PfeFormat.CHUNK_LEN_SIZE + current.size.toLong()
                val next = readChunk(input)
                val isLast = next == null
                val plain = try {
                    open(chunkNonce(chunkNonceBase, index), chunkAad(index, isLast), current)
                } catch (e: GeneralSecurityException) {
                    throw CorruptedFileException("Block $index is damaged, truncated or replaced", e)
                }
                out.write(plain)
                onProgress(dataProcessed)
                if (next == null) return
                current = next
                index++
            }
        }
    }

    private fun readPrefix(input: InputStream): Prefix {
        val lenBytes = ByteArray(PfeFormat.HEADER_LEN_SIZE)
        if (readFully(input, lenBytes) != lenBytes.size) {
            throw NotPfeFileException("File is too short")
        }
        val headerLen = ByteBuffer.wrap(lenBytes).int
        if (headerLen < PfeFormat.GCM_TAG_BYTES || headerLen > PfeFormat.MAX_HEADER_SIZE) {
            throw NotPfeFileException("Invalid header length")
        }
        if (input.read() != PfeFormat.ENCRYPTION_TYPE_AES_GCM.toInt()) {
            throw NotPfeFileException("Unknown encryption type")
        }
        val magic = ByteArray(PfeFormat.MAGIC.size)
        if (readFully(input, magic) != magic.size || !magic.contentEquals(PfeFormat.MAGIC)) {
            throw NotPfeFileException("No PFEC signature")
        }
        val base = ByteArray(PfeFormat.CHUNK_NONCE_BASE_SIZE)
        val headerNonce = ByteArray(PfeFormat.GCM_NONCE_SIZE)
        val headerCipher = ByteArray(headerLen)
        if (readFully(input, base) != base.size ||
            readFully(input, headerNonce) != headerNonce.size ||
            readFully(input, headerCipher) != headerCipher.size
        ) {
            throw CorruptedFileException("File is truncated at the start of the container")
        }
        return Prefix(base, headerNonce, headerCipher)
    }

    /**
     * Reads the next block. null = EOF exactly at the block boundary. Partial bytes of the
     * length, a length below the GCM tag size or above [PfeFormat.MAX_READ_CHUNK_CIPHER_SIZE],
     * or a short block -> CorruptedFileException.
     */
    private fun readChunk(input: InputStream): ByteArray? {
        val lenBytes = ByteArray(PfeFormat.CHUNK_LEN_SIZE)
        val got = readFully(input, lenBytes)
        if (got == 0) return null
        if (got != lenBytes.size) {
            throw CorruptedFileException("File is truncated: incomplete block length")
        }
        val chunkLen = ByteBuffer.wrap(lenBytes).int
        if (chunkLen < PfeFormat.GCM_TAG_BYTES || chunkLen > PfeFormat.MAX_READ_CHUNK_CIPHER_SIZE) {
            throw CorruptedFileException("Invalid block length: $chunkLen")
        }
        val data = ByteArray(chunkLen)
        if (readFully(input, data) != chunkLen) {
            throw CorruptedFileException("File is truncated: incomplete block")
        }
        return data
    }

    private fun seal(nonce: ByteArray, aad: ByteArray, data: ByteArray, length: Int = data.size): ByteArray =
        Cipher.getInstance(PfeFormat.CIPHER_TRANSFORMATION).run {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(PfeFormat.GCM_TAG_BITS, nonce))
            updateAAD(aad)
            doFinal(data, 0, length)
        }

    private fun open(nonce: ByteArray, aad: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance(PfeFormat.CIPHER_TRANSFORMATION).run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(PfeFormat.GCM_TAG_BITS, nonce))
            updateAAD(aad)
            doFinal(data)
        }

    private class Prefix(val chunkNonceBase: ByteArray, val headerNonce: ByteArray, val headerCipher: ByteArray)

    companion object {
        internal fun chunkNonce(base: ByteArray, index: Int): ByteArray =
            ByteBuffer.allocate(PfeFormat.GCM_NONCE_SIZE).put(base).putInt(index).array()

        internal fun chunkAad(index: Int, isLast: Boolean): ByteArray =
            ByteBuffer.allocate(5).putInt(index).put(if (isLast) 1.toByte() else 0.toByte()).array()

        internal fun intBytes(value: Int): ByteArray = ByteBuffer.allocate(4).putInt(value).array()

        internal fun readFully(input: InputStream, buffer: ByteArray): Int {
            var total = 0
            while (total < buffer.size) {
                val read = input.read(buffer, total, buffer.size - total)
                if (read == -1) break
                total += read
            }
            return total
        }

        /** Checks that the file starts with the PFEC signature after the length and type bytes. */
        fun isPfe(input: InputStream): Boolean {
            val prefix = ByteArray(PfeFormat.HEADER_LEN_SIZE + PfeFormat.ENCRYPTION_TYPE_SIZE + PfeFormat.MAGIC.size)
            return try {
                readFully(input, prefix) == prefix.size &&
                    PfeFormat.MAGIC.indices.all { i -> prefix[PfeFormat.HEADER_LEN_SIZE + PfeFormat.ENCRYPTION_TYPE_SIZE + i] == PfeFormat.MAGIC[i] }
            } catch (e: IOException) {
                false
            }
        }
    }
}
