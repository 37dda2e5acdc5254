/*
 * Builds file names for encrypted and decrypted output. Encryption swaps the extension for a
 * masked one and can replace the stem with a timestamp. Decryption recovers the name from the
 * header or a legacy suffix, then sanitizes it for Windows and other filesystems.
 */
package com.garlefen.pfe.core

object PfeNaming {
    private val reservedWindowsNames = setOf(
        "con", "prn", "aux", "nul",
        "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
        "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"
    )

    fun extensionOf(fileName: String): String {
        return fileName.substringAfterLast('.', "")
    }

    fun nameWithoutExtension(fileName: String): String {
        return fileName.substringBeforeLast(".")
    }

    fun maskedExtension(sourceName: String): String {
        val extension = extensionOf(sourceName).lowercase()
        return when {
            extension in PfeFormat.IMAGE_EXTENSIONS -> PfeFormat.MASKED_IMAGE_EXTENSION
            extension in PfeFormat.VIDEO_EXTENSIONS -> PfeFormat.MASKED_VIDEO_EXTENSION
            else -> "e$extension"
        }
    }

    fun encryptedName(sourceName: String, rename: Boolean, nowMillis: Long): String {
        val masked = maskedExtension(sourceName)
        return if (rename) "$nowMillis.$masked" else "${nameWithoutExtension(sourceName)}.$masked"
    }

    fun decryptedName(header: PfeHeader, encryptedFileName: String, nowMillis: Long): String {
        val fromHeader = header.originalName.takeIf { it.isNotEmpty() }
            ?: encryptedFileName.takeIf { it.endsWith(PfeFormat.LEGACY_ENCRYPTED_SUFFIX) }?.removeSuffix(PfeFormat.LEGACY_ENCRYPTED_SUFFIX)

        val extension = header.originalExtension.takeIf { it.isNotEmpty() }?.let { ".$it" }.orEmpty()
        val suggested = fromHeader?.let { sanitizeFileName(it) }
        // Without a usable name, the result is "decrypted_" plus nowMillis plus the header
        // extension, for example "decrypted_123.jpg".
        return suggested ?: sanitizeFileName("decrypted_$nowMillis$extension") ?: "decrypted_$nowMillis"
    }

    fun sanitizeFileName(name: String): String? {
        var clean = name.substringAfterLast('/').substringAfterLast('\\')
        clean = clean.filter { it.code >= 32 && it !in "<>:\"|?*" }
        clean = clean.trimEnd('.', ' ')

        if (clean.isEmpty() || clean == "." || clean == "..") {
            return null
        }

        // Reserved device names are matched on the part before the first dot, so "con.txt" becomes
        // "_con.txt".
        val stem = clean.substringBefore('.').lowercase()
        if (stem in reservedWindowsNames) {
            clean = "_$clean"
        }

        return clean
    }
}
