package com.garlefen.pfe.cli

/** Source of interactive passwords. */
fun interface PasswordPrompt {
    /** Reads one password; null when none can be read. */
    fun readPassword(prompt: String): CharArray?
}
