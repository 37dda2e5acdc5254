package com.garlefen.pfe.core

/**
 * Container format errors.
 */
sealed class PfeException(message: String, cause: Throwable? = null) : Exception(message, cause)
