package com.garlefen.pfe.core

/** Thrown when a purely structural violation is found (the PFEC signature is missing, invalid lengths). */
class NotPfeFileException(message: String) : PfeException(message)
