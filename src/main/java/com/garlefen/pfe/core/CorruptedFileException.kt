package com.garlefen.pfe.core

/**
 * Thrown when the container is truncated or a chunk can't be read or fails its integrity
 * check (damaged or tampered with).
 */
class CorruptedFileException(message: String, cause: Throwable? = null) :
    PfeException(message, cause)
