/*
 * Runs PfeCli end to end on files in a temporary folder and checks exit codes, stdout and stderr
 * line by line. Each cli call builds fresh output buffers, a password prompt and a fixed clock, so
 * assertions see only that run. The tests cover help, usage errors, console password entry,
 * encrypting and decrypting single files and folder trees, overwrite and rename rules, and
 * failures that must leave no output behind.
 */
package com.garlefen.pfe.cli

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PfeCliTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Replaced on every cli call, so each assertion reads only the latest run.
     */
    private var out = ByteArrayOutputStream()
    private var err = ByteArrayOutputStream()

    /**
     * The default prompt yields no password, and the clock lambda always returns now, so timestamp
     * names are fixed.
     */
    private fun cli(vararg args: String, now: Long = 1000L, prompt: PasswordPrompt = PasswordPrompt { null }): Int {
        out = ByteArrayOutputStream()
        err = ByteArrayOutputStream()
        return PfeCli(PrintStream(out, true), PrintStream(err, true), prompt) { now }.run(arrayOf(*args))
    }

    /**
     * Blank lines are dropped, so index 0 is the first printed line.
     */
    private fun outLines() = out.toString().lines().filter { it.isNotEmpty() }

    private fun file(name: String, text: String = "content of $name"): Path =
        dir.resolve(name).also { it.parent.createDirectories(); it.writeText(text) }

    private fun p(name: String) = dir.resolve(name).toString()

    @Test
    fun `help prints the usage on stdout`() {
        // No arguments, --help, and -h after other options all give the usage with exit 0.
        for (args in listOf(emptyArray<String>(), arrayOf("--help"), arrayOf("e", "-p", "x", "-h"))) {
            assertEquals(0, cli(*args))
            assertEquals(Messages.usage + "\n", out.toString())
        }
    }

    @Test
    fun `command-line errors print the message and the usage with exit 2`() {
        val cases = listOf(
            arrayOf("x") to "Unknown command: x (expected e or d)",
            arrayOf("e", "--bogus", "a") to "Unknown option: --bogus",
            arrayOf("e", "a", "-p") to "Option -p needs a value",
            arrayOf("e", "-q") to Messages.NO_INPUT,
            arrayOf("e", "a", "b", "c") to Messages.TOO_MANY_ARGUMENTS,
            arrayOf("d", "-r", "a") to Messages.RENAME_ONLY_FOR_ENCRYPT,
        )
        // Each usage error exits 2 and writes the message, a blank line and the usage to stderr.
        for ((args, message) in cases) {
            assertEquals(2, cli(*args))
            assertEquals("$message\n\n${Messages.usage}\n", err.toString())
        }
        // A missing input is exit 1 and prints only the message, without the usage.
        assertEquals(1, cli("e", "-p", "pw", p("missing")))
        assertEquals("Not found: ${p("missing")}", err.toString().trim())
        file("tree/a.txt")
        file("target.txt")
        // A folder input with an existing file as destination is refused with exit 2.
        assertEquals(2, cli("e", "-p", "pw", p("tree"), p("target.txt")))
    }

    @Test
    fun `password is asked through the console prompt and confirmed on encrypt`() {
        val source = file("a.txt")
        // System.in is swapped below, so it is restored in finally even if an assertion fails.
        val stdin = System.`in`
        val promptErr = ByteArrayOutputStream()
        try {
            // The two lines answer the password and its confirmation.
            System.setIn(ByteArrayInputStream("pw123\npw123\n".toByteArray()))
            assertEquals(0, cli("e", source.toString(), prompt = ConsolePasswordPrompt(PrintStream(promptErr, true))))
            // The prompt writes the echo warning, then both prompts with no newline after them.
            assertEquals("${Messages.PASSWORD_ECHO_WARNING}\nPassword: Repeat password: ", promptErr.toString())

            // Empty stdin gives no password, and deleting a.txt leaves its name free for the
            // decrypt at the end.
            System.setIn(ByteArrayInputStream(ByteArray(0)))
            Files.delete(source)
            assertEquals(2, cli("d", p("a.etxt"), prompt = ConsolePasswordPrompt(PrintStream(promptErr, true))))
            assertEquals(Messages.PASSWORD_INPUT_UNAVAILABLE, err.toString().trim())
        } finally {
            System.setIn(stdin)
        }
        // A password the checker rejects stops the run with exit 2 before anything is decrypted.
        assertEquals(2, cli("d", "--password=bad pw", p("a.etxt")))
        assertEquals(Messages.PASSWORD_NOT_ENGLISH, err.toString().trim())
        assertEquals(0, cli("d", "--password=pw123", p("a.etxt")))
        assertEquals("content of a.txt", dir.resolve("a.txt").readText())
    }

    @Test
    fun `encrypt one file beside the source or to a destination, skipping encrypted files`() {
        file("a.txt")
        assertEquals(0, cli("e", "-p", "pw", p("a.txt")))
        // The result sits beside the source and takes the masked extension, here .etxt.
        assertEquals(listOf("Preparing key...", "encrypted: a.txt -> a.etxt", "Done: 1 processed, 0 skipped, 0 failed."), outLines())
        assertEquals(setOf("a.txt", "a.etxt"), dir.listDirectoryEntries().map { it.name }.toSet())

        // A file that already has a masked extension is skipped, and -q leaves only the summary
        // line.
        assertEquals(0, cli("e", "-q", "-p", "pw", p("a.etxt")))
        assertEquals(listOf("Done: 0 processed, 1 skipped, 0 failed."), outLines())

        file("photo.JPG")
        // The destination's extension is replaced by the masked one, .eim for a JPG, and its
        // missing folder is created.
        assertEquals(0, cli("e", "-p", "pw", p("photo.JPG"), p("out/x.bin")))
        assertTrue(dir.resolve("out/x.eim").exists())
    }

    @Test
    fun `encrypt a folder tree into a mirrored encoded folder`() {
        file("photos/a.txt")
        file("photos/2020/b.mp4")
        assertEquals(0, cli("e", "-p", "pw", p("photos")))
        // By default the tree goes to the folder name plus "-encoded", and each line shows the
        // source path from the input's parent and the new file name.
        assertEquals(
            listOf(
                "Preparing key...",
                "encrypted: photos/2020/b.mp4 -> b.evi",
                "encrypted: photos/a.txt -> a.etxt",
                "Done: 2 processed, 0 skipped, 0 failed.",
            ),
            outLines(),
        )
        assertTrue(dir.resolve("photos-encoded/2020/b.evi").exists())
        assertTrue(dir.resolve("photos-encoded/a.etxt").exists())

        dir.resolve("empty").createDirectories()
        assertEquals(0, cli("e", "-p", "pw", p("empty")))
        // An empty folder prints "Nothing to do." with no summary and still exits 0.
        assertEquals(listOf("Preparing key...", "Nothing to do."), outLines())
    }

    @Test
    fun `decrypt one file restores the original name and skips plain files`() {
        file("report.pdf", "secret report")
        // -d deletes the source after a successful encrypt.
        cli("e", "-d", "-p", "pw", p("report.pdf"))
        assertFalse(dir.resolve("report.pdf").exists())

        // The decrypted name comes from the container, not from the .epdf file name.
        assertEquals(0, cli("d", "-p", "pw", p("report.epdf")))
        assertEquals("decrypted: report.epdf -> report.pdf", outLines()[1])
        assertEquals("secret report", dir.resolve("report.pdf").readText())

        // For decrypt, the destination name is used as given, unlike encrypt, which swaps the
        // extension.
        assertEquals(0, cli("d", "-p", "pw", p("report.epdf"), p("copy.bin")))
        assertEquals("secret report", dir.resolve("copy.bin").readText())

        assertEquals(0, cli("d", "-p", "pw", p("report.pdf")))
        assertEquals("skipped:   report.pdf (not encrypted)", outLines()[1])
    }

    @Test
    fun `decrypt a folder tree into the decoded folder or a destination`() {
        file("photos/2020/b.txt", "bee")
        // An encoded tree decrypts by default into the folder name plus "-decoded", keeping
        // subfolders.
        cli("e", "-p", "pw", p("photos"), p("enc"))
        assertEquals(0, cli("d", "-p", "pw", p("enc")))
        assertEquals("bee", dir.resolve("enc-decoded/2020/b.txt").readText())
        assertEquals(0, cli("d", "-p", "pw", p("enc"), p("back")))
        assertEquals("decrypted: enc/2020/b.etxt -> b.txt", outLines()[1])
        assertEquals("bee", dir.resolve("back/2020/b.txt").readText())
    }

    @Test
    fun `an existing result is kept without overwrite and replaced with it`() {
        file("a.txt", "new")
        file("a.etxt", "old")
        // An existing result is skipped with a hint and its content stays unchanged, yet the exit
        // code is still 0.
        assertEquals(0, cli("e", "-p", "pw", p("a.txt")))
        assertEquals("skipped:   a.txt (result a.etxt exists; use --overwrite to replace)", outLines()[1])
        assertEquals("old", dir.resolve("a.etxt").readText())
        assertEquals(0, cli("e", "-o", "-p", "pw", p("a.txt")))
        assertEquals("encrypted: a.txt -> a.etxt", outLines()[1])
    }

    @Test
    fun `rename probes the next free timestamp`() {
        file("a.txt")
        file("1000.etxt")
        // With -r the name comes from the clock: 1000.etxt is taken, so the next value, 1001, is
        // used.
        assertEquals(0, cli("e", "-r", "-p", "pw", p("a.txt"), now = 1000L))
        assertEquals("encrypted: a.txt -> 1001.etxt", outLines()[1])
    }

    @Test
    fun `a failed decrypt keeps the source and leaves no output`() {
        file("a.txt")
        cli("e", "-d", "-p", "pw", p("a.txt"))
        // A wrong password exits 1, and -d does not delete the source.
        assertEquals(1, cli("d", "-d", "-p", "other", p("a.etxt")))
        assertEquals("ERROR: a.etxt - wrong password or corrupted file", err.toString().trim())

        val encrypted = Files.readAllBytes(dir.resolve("a.etxt"))
        // Cutting 3 bytes leaves the last block incomplete.
        dir.resolve("a.etxt").writeBytes(encrypted.copyOf(encrypted.size - 3))
        assertEquals(1, cli("d", "-d", "-p", "pw", p("a.etxt")))
        assertEquals(
            "ERROR: a.etxt - corrupted file: File is truncated: incomplete block",
            err.toString().trim(),
        )
        // After both failed decrypts only the source remains, so no partial a.txt is left.
        assertEquals(listOf("a.etxt"), dir.listDirectoryEntries().map { it.name })
    }
}
