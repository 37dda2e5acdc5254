/*
 * Serializes and parses the metadata header of an encrypted file: original extension, creation
 * time, a preview blob and the original name. encode writes the fields in a fixed big-endian
 * order, with each variable field preceded by its length. decode reads them back in exactly that
 * order and turns short or inconsistent input into CorruptedFileException.
 */
package com.garlefen.pfe.core

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

class PfeHeader(
    val originalExtension: String,
    val createdAtMillis: Long,
    val preview: ByteArray,
    val originalName: String
) {
    fun encode(): ByteArray {
        val ext = originalExtension.toByteArray(Charsets.UTF_8)
        val name = originalName.toByteArray(Charsets.UTF_8)
        require(ext.size <= PfeFormat.MAX_HEADER_TEXT_BYTES) { "Extension is too long" }
        require(name.size <= PfeFormat.MAX_HEADER_TEXT_BYTES) { "File name is too long" }
        // The size is each length prefix plus its payload: 2 for the extension length, 8 for the
        // timestamp, 4 for the preview length and 2 for the name length. For example, extension
        // "jpg", an empty preview and name "a" give 2+3+8+4+0+2+1 = 20 bytes.
        val buffer = ByteBuffer.allocate(2 + ext.size + 8 + 4 + preview.size + 2 + name.size)
        buffer.putShort(ext.size.toShort())
        buffer.put(ext)
        buffer.putLong(createdAtMillis)
        buffer.putInt(preview.size)
        buffer.put(preview)
        buffer.putShort(name.size.toShort())
        buffer.put(name)
        return buffer.array()
    }

    companion object {
        fun decode(data: ByteArray): PfeHeader {
            try {
                val buffer = ByteBuffer.wrap(data)
                // Masking with 0xFFFF reads the length as unsigned, so a prefix above 32767 does
                // not become negative.
                val extLen = buffer.short.toInt() and 0xFFFF
                val ext = ByteArray(extLen)
                buffer.get(ext)
                val created = buffer.long
                val previewLen = buffer.int
                if (previewLen < 0 || previewLen > buffer.remaining()) {
                    throw CorruptedFileException("Invalid preview length in the header")
                }
                val preview = ByteArray(previewLen)
                buffer.get(preview)
                val nameLen = buffer.short.toInt() and 0xFFFF
                val name = ByteArray(nameLen)
                buffer.get(name)
                return PfeHeader(
                    originalExtension = String(ext, Charsets.UTF_8),
                    createdAtMillis = created,
                    preview = preview,
                    originalName = String(name, Charsets.UTF_8)
                )
            } catch (e: BufferUnderflowException) {
                throw CorruptedFileException("Header is truncated", e)
            }
        }
    }
}
