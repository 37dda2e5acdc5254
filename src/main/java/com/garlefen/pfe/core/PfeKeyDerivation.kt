/*
 * Derives a secret key from a password. The password is NFC-normalized, encoded as unpadded Base64
 * of its UTF-8 bytes, and then passed to PBKDF2 with the salt, iteration count and key size from
 * PfeFormat.
 */
package com.garlefen.pfe.core

import java.text.Normalizer
import java.util.Base64
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object PfeKeyDerivation {
    fun normalizePassword(password: CharArray): CharArray {
        val normalized = Normalizer.normalize(String(password), Normalizer.Form.NFC)
        val bytes = normalized.toByteArray(Charsets.UTF_8)
        return try {
            // Base64 turns any Unicode password into plain ASCII; for example, "ab" (bytes 61 62)
            // becomes "YWI".
            Base64.getEncoder().withoutPadding()
                .encodeToString(bytes)
                .toCharArray()
        } finally {
            bytes.fill(0)
        }
    }

    fun deriveKey(password: CharArray): SecretKey {
        val normalizedPassword = normalizePassword(password)
        val spec = PBEKeySpec(normalizedPassword, PfeFormat.SALT, PfeFormat.PBKDF2_ITERATIONS, PfeFormat.KEY_SIZE_BITS)
        return try {
            val factory = SecretKeyFactory.getInstance(PfeFormat.PBKDF2_ALGORITHM)
            SecretKeySpec(factory.generateSecret(spec).encoded, PfeFormat.KEY_ALGORITHM)
        } finally {
            // The password copies are wiped even if key generation throws.
            spec.clearPassword()
            normalizedPassword.fill(' ')
        }
    }
}
