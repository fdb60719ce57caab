package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.hash.Hashing;

import java.io.Closeable;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Applies a Journal in two phases: first every new file goes to a temp file in .ts and the journal
 * is written, then the journal is executed. A journal left on disk is replayed by init, so a crash
 * between the phases is recovered on the next start.
 */
public class AtomicWriter implements Closeable {
    /**
     * Once inconsistentState is set it is never cleared, so every later call through here fails
     * until a new instance is built.
     */
    public synchronized void checkState() throws IOError {
        if (inconsistentState) {
            throw new IOError(new IOException("Inconsistent and non-recoverable state"));
        }
    }

    /**
     * Declared to throw but always throws; callers still have to continue or return after it as
     * far as the compiler sees.
     */
    private synchronized void enterBrokenStateAndThrow(Throwable t) throws IOError {
        this.inconsistentState = true;
        throw new IOError(t);
    }

    private final FSyncUtils fsyncUtils;

    private boolean rejectSymlinks;

    public interface FailureInjector {
        void shouldFailPhase1(RelFile rf) throws IOException;

        void shouldFailPhase2(RelFile rf, int type) throws IOException;

        void shouldFailAfterWritingJournal() throws IOException;
    }

    public static class NiceInjector implements FailureInjector {
        @Override
        public void shouldFailAfterWritingJournal() {
        }

        @Override
        public void shouldFailPhase1(RelFile rf) {
        }

        @Override
        public void shouldFailPhase2(RelFile rf, int type) {
        }
    }

    /**
     * The directory that will be dedicated to this atomic writer
     */
    private File root;

    /**
     * Default injector does nothing, so production runs never fail on purpose.
     */
    private FailureInjector failureInjector = new NiceInjector();

    public static final String TEMP_DIRNAME = ".ts";
    public static final String JOURNAL_FILENAME = ".journal";

    private File tempDirectory;
    private File journalFile;

    // Fast fail on subsequent operations if we get something very bad (like IOError or
    // non-deletable files during the recovery process)
    private volatile boolean inconsistentState;

    /**
     * Fsync is always on here, the failure injector is the no-op one, and symlinks are not
     * rejected.
     */
    @VisibleForTesting
    public AtomicWriter(File root, int nThreads, boolean checkCRC32) throws IOException {
        this.fsyncUtils = new FSyncUtils(nThreads, checkCRC32, true);
        init(root);
    }

    /**
     * Setup the AtomicWriter with the given injector and doesn't reject symlinks by default
     */
    public AtomicWriter(File root, FailureInjector injector, int nThreads, boolean checkCRC32) throws IOException {
        this(root, injector, DKUApp.getParams().getBoolParam("dku.core.fs.checkSymlinksAtWriteTime", false), nThreads,
             checkCRC32);
    }

    /**
     * Setup the AtomicWriter with the given injector and given symlink rejection boolean
     */
    public AtomicWriter(File root, FailureInjector injector, boolean rejectSymlinks, int nThreads, boolean checkCRC32)
            throws IOException {
        this.fsyncUtils = new FSyncUtils(nThreads, checkCRC32,
                                         DKUApp.getParams().getBoolParam("dku.core.fs.fsyncEnabled", true));
        this.failureInjector = injector;
        this.rejectSymlinks = rejectSymlinks;
        init(root);
    }

    @VisibleForTesting
    void init(File root) throws IOException {
        this.root = root;
        tempDirectory = new File(root, TEMP_DIRNAME);
        journalFile = new File(root, JOURNAL_FILENAME);

        Journal journal = readJournalFile();
        if (journal != null) {
            execJournal(journal, false);
        }

        // Also removes a journal that could not be parsed, which readJournalFile returned as null.
        if (journalFile.exists()) {
            journalFile.delete();
        }

        cleanupTempDirectory();
    }

    /**
     * Any subdirectory in .ts is treated as an error, because only flat temp files are ever
     * written there.
     */
    private synchronized void cleanupTempDirectory() throws IOException {
        checkState();

        if (!tempDirectory.exists()) {
            DKUFileUtils.mkdirs(tempDirectory);
        } else {
            File[] tempDirectoryFiles = tempDirectory.listFiles();
            if (tempDirectoryFiles != null) {
                for (File file : tempDirectoryFiles) {
                    if (file.isFile()) {
                        if (!file.delete()) {
                            throw new IOException("Unable to delete " + file.getAbsolutePath());
                        }
                    } else {
                        throw new IOException("Unexpected directory " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no journal, when it is blank, or when it fails to parse, for
     * example after a crash during a partial write. All three cases mean there is nothing to
     * replay.
     */
    private Journal readJournalFile() throws IOException {
        if (!journalFile.isFile()) {
            return null;
        }

        String content = DKUFileUtils.readFileToStringUTF8(journalFile);
        if (StringUtils.isBlank(content)) {
            return null;
        }

        Journal journal = null;
        try {
            journal = JSON.parse(content, Journal.class);
        } catch (Exception e) {
            // Can happen on crash, if written
            // partially
            logger.info("Unable to read the journal file. It may be corrupted.", e);
        }
        return journal;
    }

    /**
     * Checks every entry from rf.walk() without following links. Paths that cannot be read, such
     * as ones that do not exist yet, are let through.
     */
    private void ensureNoSymlinks(RelFile rf) throws IOException {
        if (!this.rejectSymlinks) {
            return;
        }
        for (RelFile parentRf : rf.walk()) {
            Path parentPath = parentRf.resolve(this.root).toPath();
            // It is possible that the file doesn't exist at this point (such as when deleting a non existing
            // directory, a segment). If there is a nice
            // way to check lazily that this will not follow a symlink (or if this useless in case removeAll() doesn't
            // follow the symlinks), then do it
            BasicFileAttributes attrs = null;
            try {
                attrs = Files.readAttributes(parentPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            } catch (IOException e) {
                logger.trace(() -> "Error reading attributes of " + parentPath + ": "
                        + ExceptionUtils.getMessageWithCauses(e));
            }
            if (attrs != null) {
                if (attrs.isSymbolicLink()) {
                    throw new IOException("Rejected symlink: " + parentPath);
                }
            }
        }
    }

    /**
     * Execute the journal file. It is safe to run it again during the
     * journal execution (it it gets aborted in the middle)
     *
     * If canEnterBrokenState is false, then if anything goes wrong, we can
     * simply delete the temp directory, delete the journal file
     * and expect that somebody won't complain too loudly ...
     *
     * @param journal
     * @param canEnterBrokenState
     * @throws IOError
     * @throws IOException
     */
    private synchronized void execJournal(Journal journal, boolean canEnterBrokenState) throws IOError, IOException {
        logger.info("Executing journal");
        Stopwatch sw = Stopwatch.createStarted();
        checkState();
        try {
            for (RelFile file : journal.deletedFiles) {
                failureInjector.shouldFailPhase2(file, 0);
                File resolved = file.resolve(root);
                // A path that is a directory here is skipped, not deleted; only regular files are
                // removed at this step.
                if (resolved.isFile()) {
                    boolean ret = resolved.delete();
                    if (!ret) {
                        // This is either a remaining file from previous iteration failure,
                        // a normal situation (where delete() is not performing any syscall if the
                        // file doesn't exist anymore), a really wrong and impossible situation where
                        // this is not a file (like a directory), but it will be checked anyway
                        logger.info("Unable to delete " + resolved.getAbsolutePath() + ", but it's likely to be normal. ");
                    }
                    // If after all we have a file, then something went very wrong.
                    // (we may have deleted something which is not supposed to be a file at all)
                    if (resolved.isFile()) {
                        throw new IOException(
                                "The file " + file.resolve(root).getAbsolutePath() + " cannot be deleted");
                    }
                } else {
                    // There's nothing to do.
                    // This can be a file or a directory. If that's a directory, but which is not empty, we may have
                    // lost
                    // content, though. Anyway this use case still has to be dealt with (most probably on another level)
                    logger.info("The file (and NOT the hypothetical directory!) " + resolved.getAbsolutePath()
                            + ", doesn't need to be deleted because it doesn't exist anyway");
                }
            }

            for (RelFile file : journal.deletedDirectories) {
                failureInjector.shouldFailPhase2(file, 1);
                File resolved = file.resolve(root);
                if (resolved.isDirectory()) {
                    try {
                        DKUFileUtils.deleteDirectory(resolved);
                    } catch (IOException ignored) {
                        // It is not always possible to delete a directory (not empty, containing a mounted directory,
                        // etc.)
                        // If it doesn't work, we'll see if the remaining directory is a problem or not just below with
                        // an "isDirectory" test.
                    }
                }
                // Success is judged by the end state, not by the delete call, so a directory that
                // was already gone is fine.
                if (resolved.isDirectory()) {
                    throw new IOException(
                            "The directory " + file.resolve(root).getAbsolutePath() + " cannot be deleted");
                }
            }
            for (RelFile file : journal.createdDirectories) {
                failureInjector.shouldFailPhase2(file, 2);
                try {
                    DKUFileUtils.mkdirs(file.resolve(root));
                } catch (IOException ignored) {
                    // Checked just below
                }

                if (!file.resolve(root).isDirectory()) {
                    throw new IOException(
                            "The directory " + file.resolve(root).getAbsolutePath() + " cannot be created");
                }
            }
            {
                // Caches parent directories already known to exist, so many files in one directory
                // cost a single exists check.
                Set<File> parentsSet = new HashSet<>();
                for (Journal.WrittenFile file : journal.getWrittenFiles()) {
                    File resolvedFile = file.file.resolve(root);
                    File tempFile = getTempFile(file);

                    failureInjector.shouldFailPhase2(file.file, 3);

                    // A missing temp file is normal on a replay where this move already happened.
                    // The existence and md5 checks below then tell "already moved" apart from
                    // "lost".
                    if (tempFile.isFile()) {
                        // If the file actually exists and if it is not a file, we have a big problem here as well
                        // (something unexpected happened)
                        if (resolvedFile.exists() && !resolvedFile.isFile()) {
                            throw new IOException(resolvedFile.getAbsolutePath()
                                    + " is not a file and shouldn't exist at this point?!");
                        }

                        File parentFile = resolvedFile.getParentFile();
                        if (!parentsSet.contains(parentFile)) {
                            if (!parentFile.exists()) {
                                // We can't do an atomic move of a file if the parent directory of the destination
                                // doesn't exist
                                DKUFileUtils.mkdirs(parentFile);
                            }
                        }
                        parentsSet.add(parentFile);

                        // Move the file atomically
                        // If the source exists and the move fails, we will have the ultimate catch clause which will
                        // consider that the recovery process did not work
                        Files.move(tempFile.toPath(), resolvedFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        // We don't know exactly why the temp file doesn't exist
                        // It is either a recovery operation, in which case it's OK to have a this is normal condition,
                        // but we may have deleted the journal file during a previous failed cleanup operation
                        // Or this is not a recovery operation, and so this lost data problem will be detected later
                        logger.warn("The file " + tempFile.getAbsolutePath()
                                + " doesn't exist. If you are recovering from a failure, it may be normal. "
                                + "Otherwise, this is likely to be a critical issue.");
                    }

                    /*
                     * After the file has been moved to destination, we check that it exists and matches the md5
                     * stored in the journal.
                     * In case of recovery operation, the check should succeed most of the time,
                     * since we expect that a possible earlier failure would have occurred *before* any
                     * move occurrence.
                     * However, we can't guarantee that we don't have a corruption somehow, so that's a good way to
                     * check
                     * that.
                     */
                    if (!resolvedFile.isFile()) {
                        throw new IOException(
                                "The file (and NOT the directory) " + resolvedFile.getAbsolutePath()
                                        + " is missing and it's content has been lost (" + tempFile.getAbsolutePath()
                                        + " doesn't exist anymore!). This is not recoverable.");
                    }

                    // Compared with the md5 recorded in the journal, so a file replaced by
                    // anything else after the move is detected.
                    String md5 = com.google.common.io.Files.asByteSource(resolvedFile).hash(Hashing.md5()).toString();
                    if (!md5.equals(file.md5)) {
                        logger.error("The expected md5 of " + resolvedFile.getAbsolutePath() + " is " + md5
                                + " and was expected to be " + file.md5 + " (stored in the journal)");
                        throw new IOException("The file " + resolvedFile.getAbsolutePath() + " is corrupted");
                    }
                }
            }


            // recovery has succeeded, just delete the journal
            journalFile.delete();
            if (journalFile.isFile()) {
                throw new IOException("Unable to delete the journal file " + journalFile.getAbsolutePath());
            }
        } catch (IOException e) {
            // When recovering at startup (canEnterBrokenState false), the journal is dropped and
            // the error is only logged, so startup continues, possibly with partial changes.
            if (canEnterBrokenState) {
                enterBrokenStateAndThrow(e);
            } else {
                logger.fatal("Unable to execute the journal, recent changes may have been lost", e);
                journalFile.delete();
            }
        }
        // Also reached after a logged recovery failure, so leftover temp files never survive into
        // the next transaction.
        cleanupTempDirectory();
        logger.info("Journal executed in " + DKUtils.getElapsed(sw.stop()));
    }

    /**
     * Commit the changes atomically (it's whether the transaction has failed or
     * succeeded, the state of the filesystem is always guaranteed to be
     * consistent)
     *
     * @param journal
     * @throws IOException
     * @throws IOError
     */
    public synchronized void executeAtomically(Journal journal) throws IOException, IOError {
        Stopwatch sw = Stopwatch.createStarted();
        logger.info("Writing journal");
        checkState();

        // A leftover journal file means the previous transaction wasn't properly finished:
        // enter the broken state
        if (journalFile.exists()) {
            enterBrokenStateAndThrow(
                    new IOException("the previous transaction hasn't been properly aborted/committed properly"));
        }

        /*
         * We must cleanup the temp directory before creating the journal file,
         * otherwise leftover temporary files could conflict with the ones written now.
         *
         * Since the journal file doesn't exist yet, it is safe to cleanup the temporary
         * directory content (we know that nothing will be deleted during the recovery because *no* recovery will
         * occur)
         */
        cleanupTempDirectory();

        /*
         * So much stuff can fail and so much stuff can die in the journal code (which will make journal file remains
         * written and unrecoverable on the next restart)
         * Be sure to delete the journal file when we know that we won't put the file when it's broken !
         */
        if (!journal.isEmpty()) {
            //
            // Check for symlinks
            //
            if (this.rejectSymlinks) {
                for (RelFile file : journal.deletedDirectories) {
                    ensureNoSymlinks(file);
                }
                for (RelFile file : journal.deletedFiles) {
                    ensureNoSymlinks(file);
                }
                for (RelFile file : journal.createdDirectories) {
                    ensureNoSymlinks(file);
                }
                for (Journal.WrittenFile file : journal.getWrittenFiles()) {
                    ensureNoSymlinks(file.file);
                }
            }

            //
            // At this point, we have checked that there was no symlinks up to the root of this atomic writer.
            // The lack of symlinks makes it safer to use .file directly (it is not OS symlink-dependant anymore).
            //
            try {
                // Every temp file is flushed and synced before the journal is written. A journal
                // on disk therefore always refers to complete temp files.
                try {
                    for (Journal.WrittenFile wf : journal.getWrittenFiles()) {
                        failureInjector.shouldFailPhase1(wf.file);
                        fsyncUtils.writeAndSync(getTempFile(wf), wf.content::getAsNewStream);
                    }
                } finally {
                    // Runs even on failure, so no background write is still running when cleanup
                    // deletes the temp files.
                    fsyncUtils.flush();
                }
                try {
                    fsyncUtils.writeAndSync(journalFile,
                            () -> FileContentFactory.DEFAULT.fromObject(journal).getAsNewStream());
                } finally {
                    fsyncUtils.flush();
                }
                failureInjector.shouldFailAfterWritingJournal();
            } catch (IOException e) {
                // We don't know in which state is the journal file/temp directory at this point.
                // The failure may have occurred when putting temp files (but the journal may already have been fully
                // written).
                // We can get the latest state, which may include the new content, something similar or putting the
                // file
                // content failed.
                // For easier recovery, we may want to put back journal and temp files (if any) back into the state
                // before the IOException.
                // A specific case: IOException is thrown but the journal file is actually entirely written to the disk.
                // In such a case, next recovery will pick up this journal file and may add new files or deleted
                // files/directories.
                // Depending on the filesystem, however, the observer may still see only the old state.
                try {
                    // Undoes phase 1 so the filesystem keeps its previous state. Errors from this
                    // cleanup are swallowed so the original exception is the one reported.
                    journalFile.delete();
                    cleanupTempDirectory();
                } catch (Throwable thr) {
                    // Ignore and rethrow original exception to avoid losing track of original error
                }
                throw e;
            }
            logger.info("Journal written in " + DKUtils.getElapsed(sw.stop()));
            // Past this point failures enter the broken state, because destination files may
            // already be partly replaced.
            execJournal(journal, true);
        }
    }

    /**
     * Uses the path stored in the journal when there is one, so a replay finds the same temp file
     * that phase 1 wrote.
     */
    private synchronized File getTempFile(Journal.WrittenFile file) {
        checkState();
        String tmpPath = file.getTmpPath();
        // Fallback for journal entries without a temp path
        if (tmpPath == null) {
            // Flattens the relative path into one file name in .ts. "-" becomes "-~" first, so a
            // "--" made from "/" cannot clash with hyphens already in the name. For example
            // "a-b/c" becomes "a-~b--c".
            tmpPath = file.file.getFullPath().replace("-", "-~").replace("/", "--");
        }
        return new File(tempDirectory, tmpPath);
    }

    private final static DKULogger logger = DKULogger.getLogger("dip.transactions");

    @Override
    public void close() {
        this.fsyncUtils.close();
    }
}
