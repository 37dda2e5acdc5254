/*
 * Accepts only non-empty passwords made of printable ASCII, excluding space.
 */
package com.garlefen.pfe.core

object PfePassword {
    fun isValid(password: CharArray): Boolean {
        return password.isNotEmpty() && password.all { it.code in 33..126 }
    }
}
