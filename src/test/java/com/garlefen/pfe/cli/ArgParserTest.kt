/*
 * Checks how ArgParser reads one argument list per case: command words, positional paths after the
 * separator, option values and errors. The helper casts straight to ParseResult.Ok, so an
 * unexpected parse error fails the test.
 */
package com.garlefen.pfe.cli

import java.nio.file.Paths
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class ArgParserTest {
    private fun options(vararg args: String) = (ArgParser.parse(arrayOf(*args)) as ParseResult.Ok).options

    @Test
    fun `option values, separator and command word`() {
        // "Decrypt" still maps to DECRYPT, and after "--" the dash-led words count as input and
        // destination, not options, so overwrite stays false.
        val afterSeparator = options("Decrypt", "-q", "--", "-file", "-o")
        assertEquals(Command.DECRYPT, afterSeparator.command)
        assertEquals(Paths.get("-file"), afterSeparator.input)
        assertEquals(Paths.get("-o"), afterSeparator.destination)
        assertEquals(false, afterSeparator.overwrite)

        // Only the first '=' splits the name from the value.
        assertEquals("a=b", options("e", "--password=a=b", "x").password)
        // A dash-led word right after -p is taken as its value, not as the -q flag.
        val dashValue = options("e", "-p", "-q", "x")
        assertEquals("-q", dashValue.password)
        assertEquals(false, dashValue.quiet)
        // The error names only the part before '='.
        assertEquals(ParseResult.Error("Unknown option: --quiet"), ArgParser.parse(arrayOf("e", "--quiet=x", "a")))
    }
}
