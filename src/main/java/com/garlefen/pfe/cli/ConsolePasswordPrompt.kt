/*
 * Reads a password without echo through the system console. When there is no console, it prints
 * the prompt to err and reads a visible stdin line instead.
 */
package com.garlefen.pfe.cli

import java.io.PrintStream

/**
 * Reads the password from the console without echo. Without a console it warns once and reads a
 * visible line from stdin instead.
 */
class ConsolePasswordPrompt(private val err: PrintStream) : PasswordPrompt {
    /**
     * Kept per instance, so the fallback warning is printed once however many passwords are read.
     */
    private var echoWarningShown = false

    override fun readPassword(prompt: String): CharArray? {
        System.console()?.let { return it.readPassword("%s", prompt) }

        if (!echoWarningShown) {
            err.println(Messages.PASSWORD_ECHO_WARNING)
            echoWarningShown = true
        }
        err.print(prompt)
        err.flush()
        return readlnOrNull()?.toCharArray()
    }
}
