/*
 * Turns the raw argument array into a ParseResult. The first argument picks encrypt or decrypt,
 * and the rest are scanned left to right into positionals, option values and flags, each option
 * stored under a canonical name. The collected pieces are then checked and packed into CliOptions.
 * Help and every error return at once, so later arguments are never examined.
 */
package com.garlefen.pfe.cli

import java.nio.file.Paths

/**
 * Parses the command line into [CliOptions]. Works on strings only, without console or file system access.
 */
object ArgParser {

    private val valueOptions = setOf("-p", "--password")
    private val flagOptions = setOf(
        "-r", "--rename",
        "-o", "--overwrite",
        "-d", "--delete-original",
        "-q", "--quiet",
    )

    fun parse(args: Array<String>): ParseResult {
        if (args.isEmpty()) return ParseResult.Help
        if (args[0] == "-h" || args[0] == "--help" || args[0] == "help") return ParseResult.Help

        // The command word is matched case-insensitively, so "Decrypt" works, while the help words
        // above are compared exactly.
        val command = when (args[0].lowercase()) {
            "e", "enc", "encrypt" -> Command.ENCRYPT
            "d", "dec", "decrypt" -> Command.DECRYPT
            else -> return ParseResult.Error(Messages.unknownCommand(args[0]))
        }

        val positionals = mutableListOf<String>()
        val values = mutableMapOf<String, String>()
        val flags = mutableSetOf<String>()

        // After a bare "--", every remaining argument is positional even if it starts with a dash,
        // e.g. "-- -file" gives input "-file".
        var afterSeparator = false
        var i = 1
        while (i < args.size) {
            val arg = args[i]
            when {
                afterSeparator -> positionals += arg
                arg == "--" -> afterSeparator = true
                // A lone "-" is not an option and falls to the positional branch.
                arg.startsWith("-") && arg != "-" -> when {
                    arg == "-h" || arg == "--help" -> return ParseResult.Help
                    // Only long value options accept "=value": "--password=abc" stores "abc",
                    // while "--quiet=x" and "-p=abc" are reported as unknown options.
                    arg.startsWith("--") && '=' in arg -> {
                        val name = arg.substringBefore('=')
                        if (name !in valueOptions) return ParseResult.Error(Messages.unknownOption(name))
                        // substringAfter keeps later '=' signs, so "--password=a=b" stores "a=b".
                        // A repeated option overwrites the earlier value.
                        values[canonical(name)] = arg.substringAfter('=')
                    }
                    arg in valueOptions -> {
                        // The next argument is taken as the value even if it starts with a dash,
                        // e.g. "-p -q" sets the password to "-q".
                        i += 1
                        if (i >= args.size) return ParseResult.Error(Messages.missingValue(arg))
                        values[canonical(arg)] = args[i]
                    }
                    arg in flagOptions -> flags += canonical(arg)
                    else -> return ParseResult.Error(Messages.unknownOption(arg))
                }
                else -> positionals += arg
            }
            i += 1
        }

        if (positionals.isEmpty()) return ParseResult.Error(Messages.NO_INPUT)
        if (positionals.size > 2) return ParseResult.Error(Messages.TOO_MANY_ARGUMENTS)
        if (command == Command.DECRYPT && "rename" in flags) {
            return ParseResult.Error(Messages.RENAME_ONLY_FOR_ENCRYPT)
        }

        return ParseResult.Ok(
            CliOptions(
                command = command,
                input = Paths.get(positionals[0]),
                destination = positionals.getOrNull(1)?.let { Paths.get(it) },
                password = values["password"],
                rename = "rename" in flags,
                overwrite = "overwrite" in flags,
                deleteOriginal = "delete-original" in flags,
                quiet = "quiet" in flags,
            ),
        )
    }

    /**
     * Maps the short and long spellings to the keys that parse reads back from values and flags.
     */
    private fun canonical(option: String): String = when (option) {
        "-p", "--password" -> "password"
        "-r", "--rename" -> "rename"
        "-o", "--overwrite" -> "overwrite"
        "-d", "--delete-original" -> "delete-original"
        "-q", "--quiet" -> "quiet"
        else -> option
    }
}
