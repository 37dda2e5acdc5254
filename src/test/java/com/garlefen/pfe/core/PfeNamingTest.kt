/*
 * Checks PfeNaming: masked extensions chosen by file type, file name sanitizing, and the fallbacks
 * used when a container holds no usable name.
 */
package com.garlefen.pfe.core

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class PfeNamingTest {
    @Test
    fun `masked extensions`() {
        // Case is ignored and only the last extension counts.
        assertEquals("eim", PfeNaming.maskedExtension("a.JPG"))
        assertEquals("evi", PfeNaming.maskedExtension("a.b.mov"))
        assertEquals("etxt", PfeNaming.maskedExtension("a.txt"))
    }

    @Test
    fun `sanitized names drop path parts and guard reserved names`() {
        // Both slash kinds are treated as separators, so only the last part remains.
        assertEquals("a.txt", PfeNaming.sanitizeFileName("..\\dir/sub\\a.txt"))
        // '?' and '*' are removed, along with trailing dots and spaces.
        assertEquals("b.txt", PfeNaming.sanitizeFileName("b?*.txt. "))
        // Reserved device names get a leading underscore.
        assertEquals("_CON.txt", PfeNaming.sanitizeFileName("CON.txt"))
        assertNull(PfeNaming.sanitizeFileName(".."))
    }

    @Test
    fun `decrypted name falls back to the legacy suffix, then to a timestamp`() {
        val nameless = PfeHeader("txt", 0, ByteArray(0), "")
        // With an empty stored name the legacy .pfeenc suffix is stripped; otherwise the name is
        // decrypted_ plus the given number plus the header extension, and a stored name that
        // sanitizes to nothing falls back the same way.
        assertEquals("old.txt", PfeNaming.decryptedName(nameless, "old.txt.pfeenc", 7))
        assertEquals("decrypted_7.txt", PfeNaming.decryptedName(nameless, "x.etxt", 7))
        assertEquals("decrypted_7.txt", PfeNaming.decryptedName(PfeHeader("txt", 0, ByteArray(0), "../.."), "x.etxt", 7))
    }
}
