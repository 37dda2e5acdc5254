/*
 * Picks the password for a command-line run: a --password argument wins and is validated once,
 * otherwise the console prompt is tried up to three times, with an optional second entry for
 * confirmation. Outcomes come back as PasswordResult.Ok or Error, retry messages go to err, and a
 * prompt that returns null ends at once.
 */
package com.garlefen.pfe.cli

import com.garlefen.pfe.core.PfePassword
import java.io.PrintStream

/** Resolves the password from the `--password` argument first, otherwise from the prompt. */
object PasswordProvider {

    /**
     * Each invalid entry or mismatched confirmation uses up one round.
     */
    private const val PROMPT_ATTEMPTS = 3

    fun resolve(
        options: CliOptions,
        confirm: Boolean,
        prompt: PasswordPrompt,
        err: PrintStream,
    ): PasswordResult {
        options.password?.let { argument ->
            // Windows may replace non-English letters in the argument with '?', which would
            // silently change the password, so such arguments are rejected there.
            if (argument.contains('?') && isWindows()) {
                return PasswordResult.Error(Messages.PASSWORD_QUESTION_MARK_ARG)
            }
            val chars = argument.toCharArray()
            return if (PfePassword.isValid(chars)) PasswordResult.Ok(chars)
            else PasswordResult.Error(Messages.PASSWORD_NOT_ENGLISH)
        }
        var mismatched = false
        repeat(PROMPT_ATTEMPTS) {
            val first = prompt.readPassword(Messages.PASSWORD_PROMPT)
                ?: return PasswordResult.Error(Messages.PASSWORD_INPUT_UNAVAILABLE)
            if (!PfePassword.isValid(first)) {
                err.println(Messages.PASSWORD_NOT_ENGLISH)
                mismatched = false
                // Leaves this round without asking for confirmation, so the next round prompts
                // again.
                return@repeat
            }
            if (!confirm) return PasswordResult.Ok(first)
            val second = prompt.readPassword(Messages.PASSWORD_CONFIRM_PROMPT)
                ?: return PasswordResult.Error(Messages.PASSWORD_INPUT_UNAVAILABLE)
            if (first.contentEquals(second)) return PasswordResult.Ok(first)
            err.println(Messages.PASSWORD_MISMATCH)
            mismatched = true
        }
        // Reached only after every round failed validation or confirmation; the error names the
        // last round's failure.
        return if (mismatched) PasswordResult.Error(Messages.PASSWORD_MISMATCH)
        else PasswordResult.Error(Messages.PASSWORD_NOT_ENGLISH)
    }

    private fun isWindows(): Boolean =
        System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)
}
