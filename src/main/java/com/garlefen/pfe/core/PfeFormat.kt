package com.garlefen.pfe.core

/**
 * Container format constants: file extensions and parameters.
 */
object PfeFormat {
    /** File signature, stored after the header length and the encryption type. */
    val MAGIC = byteArrayOf('P'.code.toByte(), 'F'.code.toByte(), 'E'.code.toByte(), 'C'.code.toByte())
    const val ENCRYPTION_TYPE_AES_GCM: Byte = 0

    const val HEADER_LEN_SIZE = 4
    const val ENCRYPTION_TYPE_SIZE = 1
    const val CHUNK_LEN_SIZE = 4

    /** Random prefix of each chunk nonce; the 4-byte chunk index completes it to the 12-byte GCM nonce. */
    const val CHUNK_NONCE_BASE_SIZE = 8
    const val GCM_NONCE_SIZE = 12
    const val GCM_TAG_BYTES = 16
    const val GCM_TAG_BITS = GCM_TAG_BYTES * 8

    /** 1 MiB plaintext block. */
    const val CHUNK_SIZE = 1 shl 20

    /** Protection against a corrupted header length (peak allocation when opening a file). */
    const val MAX_HEADER_SIZE = 10 * (1 shl 20)

    /** Maximum encrypted block size when reading: CHUNK_SIZE plus a reserve. Above that -> corruption. */
    const val MAX_READ_CHUNK_CIPHER_SIZE = 64 * (1 shl 20)

    const val PBKDF2_ITERATIONS = 50_000
    const val KEY_SIZE_BITS = 256
    const val KEY_ALGORITHM = "AES"
    const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
    const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"

    val SALT = byteArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    )

    val HEADER_AAD = "PFE-HEADER".toByteArray(Charsets.US_ASCII)

    val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")
    val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "3gp", "webm", "mov")

    const val MASKED_IMAGE_EXTENSION = "eim"
    const val MASKED_VIDEO_EXTENSION = "evi"
    const val LEGACY_ENCRYPTED_SUFFIX = ".pfeenc"

    const val MAX_HEADER_TEXT_BYTES = Short.MAX_VALUE.toInt()
}
