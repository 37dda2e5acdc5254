/*
 * The interface is sealed, so a when expression over it can cover Ok and Error without an else
 * branch.
 */
package com.garlefen.pfe.cli

/** Outcome of [PasswordProvider.resolve]: the password to use, or why none could be had. */
sealed interface PasswordResult {
    class Ok(val password: CharArray) : PasswordResult
    data class Error(val message: String) : PasswordResult
}
