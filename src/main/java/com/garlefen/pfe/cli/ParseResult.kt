/*
 * The interface is sealed, so a when expression over it can cover Ok, Help and Error without an
 * else branch.
 */
package com.garlefen.pfe.cli

/** Outcome of [ArgParser.parse]: run the command, print usage, or an argument error. */
sealed interface ParseResult {
    data class Ok(val options: CliOptions) : ParseResult
    data object Help : ParseResult
    data class Error(val message: String) : ParseResult
}
