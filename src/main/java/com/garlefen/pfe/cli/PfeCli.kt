/*
 * Encrypts or decrypts a single file, or every regular file under a directory, as the command line
 * asks. run parses the arguments, validates input and destination, resolves the password, derives
 * the key once into a PfeCipher, then has plan expand the input into Jobs that process sends to
 * encryptOne or decryptOne, with each Outcome tallied in Stats. Both per-file paths share
 * checkTarget to refuse unwanted overwrites, writeAtomically to write through a temporary file,
 * and deleteOriginalIfNeeded, which runs only after the output is in place. The exit code depends
 * only on whether any failure was counted.
 */
package com.garlefen.pfe.cli

import com.garlefen.pfe.core.CorruptedFileException
import com.garlefen.pfe.core.NotPfeFileException
import com.garlefen.pfe.core.PfeCipher
import com.garlefen.pfe.core.PfeHeader
import com.garlefen.pfe.core.PfeKeyDerivation
import com.garlefen.pfe.core.PfeNaming
import com.garlefen.pfe.core.WrongPasswordException
import java.io.IOException
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Drives the command-line flow: resolve the password once, build one [PfeCipher] from it, then
 * walk every job in the run, reporting per-file results and a final summary.
 *
 * Failures are reported per file.
 */
class PfeCli(
    private val out: PrintStream,
    private val err: PrintStream,
    private val prompt: PasswordPrompt,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Exit codes returned by run.
    companion object {
        /** Success, including a run where every file was skipped. */
        const val EXIT_OK = 0

        /** The run completed but one or more files failed to process. */
        const val EXIT_ERRORS = 1

        /** Bad command line, or a password could not be obtained. Nothing was processed. */
        const val EXIT_USAGE = 2
    }

    // Returns one of the EXIT_ codes. Help ends the run with EXIT_OK before anything else is
    // checked, and a parse error prints the message and then the usage text to err.
    fun run(args: Array<String>): Int {
        val options = when (val parsed = ArgParser.parse(args)) {
            is ParseResult.Help -> {
                out.println(Messages.usage)
                return EXIT_OK
            }
            is ParseResult.Error -> {
                err.println(parsed.message)
                err.println()
                err.println(Messages.usage)
                return EXIT_USAGE
            }
            is ParseResult.Ok -> parsed.options
        }

        // A missing input is reported with EXIT_ERRORS, not EXIT_USAGE.
        if (!Files.exists(options.input)) {
            err.println(Messages.inputNotFound(options.input.toString()))
            return EXIT_ERRORS
        }
        // Only directory mode rejects an existing non-directory destination. In file mode the
        // destination is an output path, so an existing file there is left for checkTarget to
        // decide on.
        if (options.destination != null && Files.isDirectory(options.input) &&
            Files.exists(options.destination) && !Files.isDirectory(options.destination)
        ) {
            err.println(Messages.destinationIsFile(options.destination.toString()))
            return EXIT_USAGE
        }

        // Whether the command is ENCRYPT is passed to the provider alongside the options, the
        // prompt and err.
        val password = when (
            val result = PasswordProvider.resolve(
                options,
                options.command == Command.ENCRYPT,
                prompt,
                err,
            )
        ) {
            is PasswordResult.Ok -> result.password
            is PasswordResult.Error -> {
                err.println(result.message)
                return EXIT_USAGE
            }
        }

        if (!options.quiet) {
            out.println(Messages.PREPARING_KEY)
        }
        // Key derivation runs here, once. Everything below reuses the derived key.
        val cipher = try {
            // The password is cleared in finally, so its characters are overwritten with spaces
            // even when key derivation throws.
            PfeCipher(PfeKeyDerivation.deriveKey(password))
        } finally {
            password.fill(' ')
        }

        val stats = Stats()
        try {
            // plan builds the complete job list before any file is processed, so an IOException
            // thrown by the walk means no job has run yet.
            for (job in plan(options.input, options.destination, options.command)) {
                stats.add(process(job, cipher, options))
            }
        } catch (e: IOException) {
            // The walk itself failed. Report and summarize whatever was completed rather than
            // losing the whole run.
            err.println(Messages.failedIo(options.input.toString(), e.message ?: e.javaClass.simpleName))
            // A walk failure is counted as one failure so the exit code becomes EXIT_ERRORS.
            stats.failed += 1
        }

        // All counters at zero means plan returned no jobs, for example for an empty directory.
        if (stats.done + stats.skipped + stats.failed == 0) {
            out.println(Messages.NOTHING_TO_DO)
        } else {
            out.println(Messages.summary(stats.done, stats.skipped, stats.failed))
        }
        return if (stats.failed == 0) EXIT_OK else EXIT_ERRORS
    }

    /**
     * @property targetDir Directory the output is written into; created on demand.
     * @property label What to print for this job.
     * @property forcedName When not null, the output name is taken from this instead of the source.
     */
    private class Job(
        val source: Path,
        val targetDir: Path,
        val label: String,
        val forcedName: String? = null,
    )

    /**
     * Expand the command line into a concrete list of (source file, output directory) pairs.
     *
     * Directory mode preserves the tree. File mode treats a bare [input] as the single file to
     * process, and a [destination] as a full output path where it has any parent at all,
     * otherwise as an output directory.
     */
    private fun plan(input: Path, destination: Path?, command: Command): List<Job> {
        /**
         * File mode covers any input that is not a directory; its existence was already checked in
         * run.
         */
        if (!Files.isDirectory(input)) {
            // The source is made absolute so that its parent can serve as the output directory.
            val source = input.toAbsolutePath().normalize()
            if (destination == null) {
                // No output was asked for, so the result goes beside the source under a
                // generated name.
                return listOf(
                    Job(
                        source = source,
                        targetDir = source.parent,
                        label = source.fileName.toString(),
                    ),
                )
            }
            // A destination is a full output path, so the result is written into its directory
            // under the name it gives.
            val dest = destination.toAbsolutePath().normalize()
            // The destination is absolute, so its parent is null only for a filesystem root; then
            // the root itself is the target directory and forcedName is null, because a root has
            // no file name. For example, out/secret.bin gives targetDir <cwd>/out and forcedName
            // secret.bin.
            return listOf(
                Job(
                    source = source,
                    targetDir = dest.parent ?: dest,
                    label = source.fileName.toString(),
                    forcedName = dest.fileName?.toString(),
                ),
            )
        }

        /**
         * In directory mode every job takes its name from its source; forcedName is never set.
         */
        val root = input.toAbsolutePath().normalize()
        /**
         * A root path has no file name, so the fallback name is used for both the label and the
         * output directory.
         */
        val rootName = root.fileName?.toString() ?: "root"
        /**
         * The suffix is only needed when no destination is given. Encrypting /data/photos then
         * writes into /data/photos-encoded, and decrypting it writes into /data/photos-decoded.
         */
        val suffix = when {
            destination != null -> null
            command == Command.ENCRYPT -> "-encoded"
            else -> "-decoded"
        }
        /**
         * With a destination, that directory receives the tree directly. Without one, the suffixed
         * directory is created beside the root, or inside it when the root has no parent.
         */
        val outputRoot = destination
            ?.toAbsolutePath()
            ?.normalize()
            ?: ((root.parent ?: root).resolve("$rootName$suffix"))

        // The regular files under the root that the walk reached, without following links.
        return Files.walk(root).use { stream ->
            stream.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
                .sorted()
                .map { path ->
                    val relative = root.relativize(path)
                    // The relative subdirectory is mirrored under outputRoot. For example,
                    // photos/2020/a.jpg has the relative path 2020/a.jpg and lands in
                    // outputRoot/2020.
                    val directory = relative.parent
                        ?.let { outputRoot.resolve(it) }
                        ?: outputRoot
                    // The label always uses forward slashes, whatever separator the platform uses,
                    // e.g. photos/2020/a.jpg.
                    val shown = "$rootName/${relative.toString().replace('\\', '/')}"
                    Job(source = path, targetDir = directory, label = shown)
                }
                .toList()
        }
    }

    // Only IOException is caught here. Header and format errors are handled inside decryptOne, and
    // any other exception propagates out of run.
    private fun process(job: Job, cipher: PfeCipher, options: CliOptions): Outcome = try {
        when (options.command) {
            Command.ENCRYPT -> encryptOne(job, cipher, options)
            Command.DECRYPT -> decryptOne(job, cipher, options)
        }
    } catch (e: IOException) {
        err.println(Messages.failedIo(job.label, e.message ?: e.javaClass.simpleName))
        Outcome.FAILED
    }

    private fun encryptOne(job: Job, cipher: PfeCipher, options: CliOptions): Outcome {
        val sourceName = job.source.fileName.toString()

        // A file that is already a .pfe must not be encrypted again, see PfeCipher.isPfe.
        val alreadyEncrypted = Files.newInputStream(job.source).use { PfeCipher.isPfe(it) }
        // Detection reads the start of the source through its own stream, which is closed before
        // the real encryption opens a new one.
        if (alreadyEncrypted) {
            if (!options.quiet) out.println(Messages.skippedAlreadyEncrypted(job.label))
            return Outcome.SKIPPED
        }

        // A forced name, i.e. a destination, gives the output's name: its extension is replaced
        // by the source's masked extension, and the timestamp renaming below does not apply.
        // Otherwise the name is derived from the source, timestamped when asked.
        var targetName = if (job.forcedName != null) {
            "${PfeNaming.nameWithoutExtension(job.forcedName)}.${PfeNaming.maskedExtension(sourceName)}"
        } else {
            // This name is replaced by the probing loop below whenever rename is set.
            PfeNaming.encryptedName(sourceName, options.rename, nowMillis())
        }
        // Count up to a timestamp whose name is actually free so two files encrypted in the same
        // millisecond cannot collide.
        if (job.forcedName == null && options.rename) {
            // The loop probes consecutive millisecond values until it finds a free name: if the
            // name for 1000 exists and the one for 1001 does not, 1001 is used.
            var millis = nowMillis()
            while (Files.exists(job.targetDir.resolve(PfeNaming.encryptedName(sourceName, true, millis)))) {
                millis += 1
            }
            targetName = PfeNaming.encryptedName(sourceName, true, millis)
        }
        val target = job.targetDir.resolve(targetName)

        // checkTarget runs before anything is written, so a skipped job leaves no file behind.
        val skipped = checkTarget(job, target, targetName, options)
        if (skipped != null) return skipped

        // The source size is the denominator for the progress percentage.
        val total = Files.size(job.source)
        // Progress is shown only for files of at least Progress.MIN_SIZE, and never when quiet.
        val progress = Progress(out, enabled = !options.quiet && total >= Progress.MIN_SIZE)
        // The header records the source's extension and full name, and decryptOne passes the
        // stored header to PfeNaming.decryptedName when no destination name is forced.
        val header = PfeHeader(
            PfeNaming.extensionOf(sourceName),
            nowMillis(),
            ByteArray(0),
            sourceName,
        )

        // The input stream is opened and closed inside the write lambda, so it is already closed
        // by the time the temporary file is moved onto the target.
        writeAtomically(job.targetDir, target) { output ->
            Files.newInputStream(job.source).buffered().use { input ->
                cipher.encrypt(input, header, output) { done ->
                    progress.update(done, total)
                }
            }
        }
        // The progress line is erased before the result message so the two do not share a line.
        progress.finish()
        if (!options.quiet) out.println(Messages.encrypted(job.label, targetName))

        // Deletion happens after the output has been moved into place, and a failure there
        // surfaces as an IOException in process.
        deleteOriginalIfNeeded(job, options)
        return Outcome.DONE
    }

    // The header is parsed before any output is created, and each of the three header errors maps
    // to its own outcome and message.
    private fun decryptOne(job: Job, cipher: PfeCipher, options: CliOptions): Outcome {
        val total = Files.size(job.source)
        val progress = Progress(out, enabled = !options.quiet && total >= Progress.MIN_SIZE)

        // The input stays open for the whole block because the decryption object reads the rest of
        // the body from it. The returns inside the block leave decryptOne, and use still closes
        // the stream.
        return Files.newInputStream(job.source).buffered().use { input ->
            // The header is read here, so the output name is known before anything is created.
            val decryption = try {
                cipher.openDecryption(input)
            } catch (e: NotPfeFileException) {
                if (!options.quiet) out.println(Messages.skippedNotEncrypted(job.label))
                return Outcome.SKIPPED
            } catch (e: WrongPasswordException) {
                err.println(Messages.failedWrongPassword(job.label))
                return Outcome.FAILED
            } catch (e: CorruptedFileException) {
                err.println(Messages.failedCorrupted(job.label, e.message ?: ""))
                return Outcome.FAILED
            }

            // A forced name, i.e. a destination, is not restored from the header: the destination
            // path as typed is itself the output.
            val targetName = job.forcedName
                ?: PfeNaming.decryptedName(decryption.header, job.source.fileName.toString(), nowMillis())
            // In directory mode the restored name is resolved inside the mirrored subdirectory.
            val target = job.targetDir.resolve(targetName)

            val skipped = checkTarget(job, target, targetName, options)
            if (skipped != null) return skipped

            try {
                // Corruption can also be detected while the body is streamed. writeAtomically then
                // deletes its temporary file, so the target is never replaced with partial output.
                writeAtomically(job.targetDir, target) { output ->
                    decryption.writeTo(output) { done -> progress.update(done, total) }
                }
            } catch (e: CorruptedFileException) {
                err.println(Messages.failedCorrupted(job.label, e.message ?: ""))
                return Outcome.FAILED
            }

            progress.finish()
            if (!options.quiet) out.println(Messages.decrypted(job.label, targetName))

            deleteOriginalIfNeeded(job, options)
            Outcome.DONE
        }
    }

    /**
     * Decide whether to process a job at all, never overwriting without permission. Returns the
     * skip outcome to report, or null when processing may proceed. The "same file" case is a safety
     * net, not user-facing policy: [resolve][java.nio.file.Path.resolve] can map the source name
     * exactly onto itself, and even with `--overwrite` proceeding would silently corrupt it.
     */
    private fun checkTarget(job: Job, target: Path, targetName: String, options: CliOptions): Outcome? {
        // When nothing exists at the target, the job always proceeds.
        if (!Files.exists(target)) return null
        // An existing, different file is replaced only with --overwrite. If the target is the
        // source itself, the job is skipped even with --overwrite.
        if (!Files.isSameFile(job.source, target) && options.overwrite) return null
        if (!options.quiet) out.println(Messages.skippedExists(job.label, targetName))
        return Outcome.SKIPPED
    }

    /**
     * Write the output to a temporary file in the destination directory and move it over the
     * target only once the write has completed.
     */
    private fun writeAtomically(targetDir: Path, target: Path, write: (OutputStream) -> Unit) {
        // Creates the mirrored subdirectories on demand, including the suffixed output root.
        Files.createDirectories(targetDir)
        // The temporary file sits in the target directory, so the move stays within one directory,
        // and the dot prefix marks the name as hidden on Unix-like systems.
        val tempFile = Files.createTempFile(targetDir, ".pfe-", ".tmp")
        try {
            Files.newOutputStream(tempFile).buffered().use { output -> write(output) }
            try {
                Files.move(
                    tempFile,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // When an atomic move is not supported, a plain replacing move is used instead.
                Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // Removes the temporary file when the write or the move failed.
            Files.deleteIfExists(tempFile)
        }
    }

    private fun deleteOriginalIfNeeded(job: Job, options: CliOptions) {
        // Without deleteOriginal the source is kept in every case.
        if (!options.deleteOriginal) return
        // This runs only after writeAtomically has returned, so the output was written and
        // moved into place before the source is removed.
        Files.delete(job.source)
        // The message follows the deletion, so it appears only if the delete succeeded.
        if (!options.quiet) out.println(Messages.deletedOriginal(job.label))
    }

    // The result of one job, counted by Stats.
    private enum class Outcome {
        DONE, SKIPPED, FAILED
    }

    /**
     * Prints `nn%` on a single line as bytes are consumed. Disabled for small files and entirely
     * under `--quiet`.
     */
    private class Progress(
        private val out: PrintStream,
        private val enabled: Boolean,
    ) {
        companion object {
            /** 32 MiB. */
            const val MIN_SIZE = 32L * 1024 * 1024

            /** Redraw at most every 5 percent. */
            private const val STEP = 5
        }

        /**
         * -1 means nothing has been drawn yet; both update and finish rely on that value.
         */
        private var lastPercent = -1

        fun update(done: Long, total: Long) {
            if (!enabled || total <= 0) return
            // Integer percent clamped to 0..100. For example, 21 bytes done of 40 gives 52.
            val percent = (done * 100 / total).toInt().coerceIn(0, 100)
            // A redraw happens only when the 5-percent bucket changes: after 52 (bucket 10), 54 is
            // skipped and 55 (bucket 11) is drawn. The first call always draws.
            if (percent / STEP == lastPercent / STEP && lastPercent >= 0) return
            lastPercent = percent
            // The leading carriage return moves back to the start of the line, so each draw
            // overwrites the previous one.
            out.print("\r  $percent%")
            out.flush()
        }

        /** Erase the progress line so the report that follows is clean. */
        fun finish() {
            // If nothing was ever drawn, there is nothing to erase.
            if (!enabled || lastPercent < 0) return
            // Six spaces cover the widest output, "  100%", and the final carriage return leaves
            // the cursor at the start of the line.
            out.print("\r      \r")
            out.flush()
        }
    }

    // Running totals that run reads for the summary and the exit code.
    private class Stats {
        var done = 0
        var skipped = 0
        var failed = 0

        /**
         * Returns the counter's value from before the increment; run ignores that result.
         */
        fun add(outcome: Outcome): Int = when (outcome) {
            Outcome.DONE -> done++
            Outcome.SKIPPED -> skipped++
            Outcome.FAILED -> failed++
        }
    }
}
