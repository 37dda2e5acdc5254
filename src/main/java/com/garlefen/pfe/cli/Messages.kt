/*
 * Holds every text the command-line tool prints. Fixed messages are constants, and messages that
 * embed a path, option, label, reason or count are small functions. The usage text is built once
 * from a list of lines, and PROGRAM_NAME is interpolated wherever the tool's name appears.
 */
package com.garlefen.pfe.cli

/**
 * All user-visible strings in one place.
 */
object Messages {
    const val PROGRAM_NAME = "cfe"

    /**
     * Lines are joined with '\n' rather than the platform separator. Each backslash in the example
     * paths is doubled only by Kotlin escaping.
     */
    val usage: String = listOf(
        "$PROGRAM_NAME - Cipher File Explorer for Windows (compatible with Android app)",
        "Usage: $PROGRAM_NAME e|d [options] <file-or-folder> [destination]",
        "Destination is a file for a single source file, or a folder for a source folder",
        "",
        "  e  encrypt",
        "  d  decrypt",
        "  -p, --password <pw>    password (default: asked; English letters/digits/symbols)",
        "  -r, --rename           encrypt: hide the file name too",
        "  -o, --overwrite        overwrite existing result files",
        "  -d, --delete-original  delete sources after success",
        "  -q, --quiet            quiet: only errors and the summary",
        "",
        "Examples:",
        "$PROGRAM_NAME e -p my_password d:\\src_dir",
        "$PROGRAM_NAME e -p my_password d:\\src_dir encoded_dir",
        "$PROGRAM_NAME d -p my_password d:\\encoded_dir decoded_dir",
    ).joinToString("\n")

    fun unknownCommand(name: String) = "Unknown command: $name (expected e or d)"
    fun unknownOption(name: String) = "Unknown option: $name"
    fun missingValue(option: String) = "Option $option needs a value"
    const val NO_INPUT = "No file or folder given"
    const val TOO_MANY_ARGUMENTS = "Too many arguments; expected <file-or-folder> [destination]"
    const val RENAME_ONLY_FOR_ENCRYPT = "--rename is only for encrypt"
    /**
     * States the password rule in the same terms as the -p line of the usage text.
     */
    const val PASSWORD_NOT_ENGLISH =
        "Password must contain only English letters, digits and symbols (printable ASCII, no spaces)"
    /**
     * Recommends the prompt because a password passed as an argument may already have its
     * non-English letters replaced by '?'.
     */
    const val PASSWORD_QUESTION_MARK_ARG =
        "Windows may turn non-English letters in --password into '?'. Use the password prompt instead"
    fun destinationIsFile(path: String) = "Destination exists and is not a folder: $path"
    fun inputNotFound(path: String) = "Not found: $path"

    const val PASSWORD_PROMPT = "Password: "
    const val PASSWORD_CONFIRM_PROMPT = "Repeat password: "
    const val PASSWORD_MISMATCH = "Passwords do not match"
    const val PASSWORD_INPUT_UNAVAILABLE = "Cannot read the password (no console)"
    const val PASSWORD_ECHO_WARNING = "Warning: no console, the password will be visible"

    const val PREPARING_KEY = "Preparing key..."

    fun encrypted(label: String, targetName: String) = "encrypted: $label -> $targetName"
    fun decrypted(label: String, targetName: String) = "decrypted: $label -> $targetName"
    /**
     * "skipped:" and "deleted:" are padded with spaces to the 11-character width of "encrypted: ",
     * so labels line up in one column.
     */
    fun skippedAlreadyEncrypted(label: String) = "skipped:   $label (already encrypted)"
    fun skippedNotEncrypted(label: String) = "skipped:   $label (not encrypted)"
    fun skippedExists(label: String, targetName: String) =
        "skipped:   $label (result $targetName exists; use --overwrite to replace)"
    fun failedWrongPassword(label: String) = "ERROR: $label - wrong password or corrupted file"
    fun failedCorrupted(label: String, reason: String) = "ERROR: $label - corrupted file: $reason"
    fun failedIo(label: String, reason: String) = "ERROR: $label - $reason"
    fun deletedOriginal(label: String) = "deleted:   $label"
    /**
     * For example, summary(3, 1, 0) gives "Done: 3 processed, 1 skipped, 0 failed."
     */
    fun summary(done: Int, skipped: Int, failed: Int) = "Done: $done processed, $skipped skipped, $failed failed."

    const val NOTHING_TO_DO = "Nothing to do."
}
