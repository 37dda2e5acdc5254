/*
 * Drives PasswordProvider.resolve with scripted prompt answers and counts how many prompts are
 * asked. This shows how invalid entries, mismatched confirmations and missing input use up the
 * rounds.
 */
package com.garlefen.pfe.cli

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Paths
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class PasswordProviderTest {
    private val options = CliOptions(Command.ENCRYPT, Paths.get("a"), null, null, false, false, false, false)

    /** Resolves with the given prompt answers; returns the password or the error and the prompts asked. */
    private fun resolve(confirm: Boolean, vararg answers: String?): Pair<String, Int> {
        // A null answer makes the prompt return null, which stands for input that cannot be read;
        // asked counts every prompt call.
        val queue = ArrayDeque(answers.toList())
        var asked = 0
        // Messages go to a stream that is thrown away.
        val result = PasswordProvider.resolve(options, confirm, { asked++; queue.removeFirst()?.toCharArray() }, PrintStream(ByteArrayOutputStream()))
        val text = when (result) {
            is PasswordResult.Ok -> String(result.password)
            is PasswordResult.Error -> result.message
        }
        return text to asked
    }

    @Test
    fun `invalid entries and mismatches use up the three rounds`() {
        // Without confirmation each round asks once, so one rejected entry plus one good one is 2
        // prompts.
        assertEquals("good" to 2, resolve(false, "bad pw", "good"))
        // With confirmation each round asks twice: one mismatched round plus one matching round is
        // 4 prompts.
        assertEquals("good" to 4, resolve(true, "good", "other", "good", "good"))
        // The invalid entry costs 1 prompt and its round, then two mismatched rounds cost 2 each,
        // so 1 + 2 + 2 = 5 prompts before the mismatch error.
        assertEquals(Messages.PASSWORD_MISMATCH to 5, resolve(true, "é", "a", "b", "c", "d"))
        // A null confirmation stops at once after 2 prompts, and the remaining answers are never
        // used.
        assertEquals(Messages.PASSWORD_INPUT_UNAVAILABLE to 2, resolve(true, "good", null, "good", "good"))
    }
}
