/*
 * Entry point. It builds autoflushing stdout and stderr streams in the console charset, runs
 * PfeCli with a console password prompt, and exits with the code that PfeCli returns.
 */
package com.garlefen.pfe.cli

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val console = System.console()
    // Use the console's charset when there is a console, otherwise UTF-8.
    val charset = console?.charset() ?: Charsets.UTF_8
    val out = PrintStream(FileOutputStream(FileDescriptor.out), /* autoFlush */ true, charset)
    val err = PrintStream(FileOutputStream(FileDescriptor.err), /* autoFlush */ true, charset)

    exitProcess(PfeCli(out, err, ConsolePasswordPrompt(err)).run(args))
}
