package com.garlefen.pfe.cli

import java.nio.file.Path

/**
 * Parsed command and its options. Null or false means the option was not given.
 */
data class CliOptions(
    val command: Command,
    val input: Path,
    val destination: Path?,
    val password: String?,
    val rename: Boolean,
    val overwrite: Boolean,
    val deleteOriginal: Boolean,
    val quiet: Boolean,
)
