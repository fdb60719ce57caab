package com.daltetra.dip.utils;

import com.google.common.base.Stopwatch;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.Level;

/**
 * Process, OS and time helpers: run commands and capture or log their output, kill process trees, sleep
 * without checked interruption.
 */
public class DKUtils {
    private static final DKULogger logger = DKULogger.getLogger("dku.utils.exec");
    /**
     * No offset is printed; the system default zone is used.
     */
    private static final DateTimeFormatter PRETTY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /** How long finish() waits for the output of an exited process to be drained. */
    private static final long DRAIN_TIMEOUT_MS = 10_000;
    /** Output lines quoted in the exception of a failed command. */
    private static final int ERROR_TAIL_LINES = 20;

    private DKUtils() {
    }

    /* ------------------------------------------------------------------ */
    /* Time and OS                                                        */
    /* ------------------------------------------------------------------ */

    /**
     * Sleeps without a checked exception. An interruption keeps the thread's interrupted flag and ends the
     * sleep with an unchecked exception (wrapping the InterruptedException), so interrupted loops stop.
     */
    public static void unsafeSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Catching InterruptedException cleared the flag; restoring it lets callers further up
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while sleeping", e);
        }
    }

    /** Elapsed time of the stopwatch, for example "850 ms" or "12.345 s". */
    public static String getElapsed(Stopwatch sw) {
        long ms = sw.elapsed(TimeUnit.MILLISECONDS);
        if (ms < 1000) {
            return ms + " ms";
        }
        // Locale.ROOT keeps '.' as the decimal separator: 12345 ms gives "12.345 s", 999 gives
        // "999 ms" and 1000 gives "1.000 s".
        return String.format(Locale.ROOT, "%.3f s", ms / 1000.0);
    }

    /** Local date and time, for example "2024-05-01 12:34:56.789". */
    public static String isoFormatPretty(long epochMillis) {
        return PRETTY_FORMAT.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    public static boolean isOsWindows() {
        // A missing property gives "" and so false. Locale.ROOT avoids locale-specific
        // lowercasing.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static boolean isOsMacOS() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.startsWith("mac") || os.contains("os x");
    }

    /** A modifiable copy of this process's environment. */
    public static Map<String, String> getEnvironment() {
        // System.getenv() is unmodifiable, hence the copy.
        return new HashMap<>(System.getenv());
    }

    /* ------------------------------------------------------------------ */
    /* Processes                                                          */
    /* ------------------------------------------------------------------ */

    public static int getPid(Process p) {
        // pid() is a long; the cast keeps its low 32 bits.
        return (int) p.pid();
    }

    /** Asks the process to stop: SIGINT on Unix, a normal termination request on Windows. */
    public static void niceKill(Process p) throws IOException {
        // Nothing to signal once the process has exited.
        if (!p.isAlive()) {
            return;
        }
        if (isOsWindows()) {
            p.destroy();
            return;
        }
        try {
            // redirectErrorStream puts the kill command's error text on the one stream read below,
            // so it can be quoted.
            Process kill = new ProcessBuilder("kill", "-INT", Long.toString(p.pid())).redirectErrorStream(true).start();
            // Read before waitFor, so a full output pipe cannot block the kill command.
            byte[] out = kill.getInputStream().readAllBytes();
            // A failed kill is ignored if the target has exited meanwhile.
            if (kill.waitFor() != 0 && p.isAlive()) {
                throw new IOException("Failed to send SIGINT to " + p.pid() + ": " + new String(out, StandardCharsets.UTF_8).trim());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while sending SIGINT to " + p.pid(), e);
        }
    }

    /** Kills the process immediately (SIGKILL on Unix). */
    public static void evilKill(Process p) throws IOException {
        p.destroyForcibly();
    }

    /** Kills immediately the process and all its descendants, as they are when called (root first). */
    public static void killProcessTree(Process p) throws IOException {
        // Descendants are listed before the root dies. Afterwards its children get a new parent
        // and are no longer found from it.
        List<ProcessHandle> descendants = p.descendants().collect(Collectors.toList());
        p.destroyForcibly();
        descendants.forEach(ProcessHandle::destroyForcibly);
    }

    /**
     * Like killProcessTree, then kills again any descendant that appeared meanwhile (processes forked
     * while the tree was being killed), until none is left or after a few rounds.
     */
    public static void evilKillWholeProcessTree(Process p) throws IOException {
        List<ProcessHandle> known = p.descendants().collect(Collectors.toList());
        p.destroyForcibly();
        // At most 10 rounds; an empty list ends earlier.
        for (int round = 0; round < 10 && !known.isEmpty(); round++) {
            List<ProcessHandle> next = new ArrayList<>();
            for (ProcessHandle h : known) {
                // Listed before destroying h, for the same reason as the root.
                List<ProcessHandle> children = h.descendants().collect(Collectors.toList());
                h.destroyForcibly();
                next.addAll(children);
            }
            // descendants() returns whole subtrees, so a process appears once per ancestor.
            // Filtering for distinct and alive handles keeps only survivors and processes forked
            // meanwhile.
            known = next.stream().filter(ProcessHandle::isAlive).distinct().collect(Collectors.toList());
        }
        if (!known.isEmpty()) {
            logger.warn("Some processes of the tree of " + p.pid() + " may have survived: " + known);
        }
    }

    /* ------------------------------------------------------------------ */
    /* Running commands                                                   */
    /* ------------------------------------------------------------------ */

    /**
     * Runs the command and returns its standard output; standard error is logged. env entries are added to
     * the inherited environment (null: inherited as is). Throws an IOException on a non-zero exit code.
     */
    public static byte[] execAndGetOutput(String[] cmd, Map<String, String> env) throws IOException, InterruptedException {
        ProcessBuilder pb = newProcessBuilder(cmd, env, null);
        ByteCollectingSubscription out = new ByteCollectingSubscription();
        // Standard error is logged at WARN and is not returned.
        int rv = run(pb, Arrays.asList(out), Arrays.asList(new LoggingLineSubscription(logger, Level.WARN)));
        if (rv != 0) {
            throw new IOException("Command " + cmd[0] + " failed with exit code " + rv);
        }
        return out.baos.toByteArray();
    }

    /** Runs the command, logging its output; a non-zero exit code is only logged. */
    public static void execAndLog(String[] cmd, Map<String, String> env) throws IOException, InterruptedException {
        ProcessBuilder pb = newProcessBuilder(cmd, env, null);
        LoggingLineSubscription log = new LoggingLineSubscription(logger, Level.INFO);
        // One subscription serves both streams, so the two pump threads log interleaved lines in
        // arrival order.
        int rv = run(pb, Arrays.asList(log), Arrays.asList(log));
        if (rv != 0) {
            logger.warn("Command " + cmd[0] + " exited with code " + rv);
        }
    }

    /**
     * Runs the command in cwd (null: the current directory), logging its output. Throws an IOException
     * holding the exit code and the last output lines when the exit code is non-zero.
     */
    public static void execAndLogThrows(String[] cmd, Map<String, String> env, File cwd) throws IOException, InterruptedException {
        execAndLogThrows(newProcessBuilder(cmd, env, cwd), new SmartLogTailBuilder());
    }

    /**
     * Runs the command, logging its output and appending it to logTail. Throws an IOException holding the
     * exit code and the last output lines when the exit code is non-zero.
     */
    public static void execAndLogThrows(String[] cmd, Map<String, String> env, SmartLogTailBuilder logTail) throws IOException, InterruptedException {
        // A null logTail is tolerated; the lines then go to a throwaway tail.
        execAndLogThrows(newProcessBuilder(cmd, env, null), logTail != null ? logTail : new SmartLogTailBuilder());
    }

    private static void execAndLogThrows(ProcessBuilder pb, SmartLogTailBuilder logTail) throws IOException, InterruptedException {
        String name = pb.command().get(0);
        logger.info("Running " + String.join(" ", pb.command()));
        // A local tail, so the exception only quotes this command's output even if logTail holds more
        SmartLogTailBuilder ownTail = new SmartLogTailBuilder();
        LoggingLineSubscription log = new LoggingLineSubscription(logger, Level.INFO);
        // Each stream gets its own subscription objects, but both feed the same tails. Both pump
        // threads append to them concurrently, which the builder's synchronized methods allow.
        int rv = run(pb, Arrays.asList(log, new TailerLineSubscription(logTail), new TailerLineSubscription(ownTail)),
                Arrays.asList(log, new TailerLineSubscription(logTail), new TailerLineSubscription(ownTail)));
        if (rv != 0) {
            List<String> lines = ownTail.get().lines;
            List<String> tail = lines.subList(Math.max(0, lines.size() - ERROR_TAIL_LINES), lines.size());
            throw new IOException("Command " + name + " failed with exit code " + rv
                    + (tail.isEmpty() ? "" : ", output:\n" + String.join("\n", tail)));
        }
    }

    /**
     * Runs the process, collecting its standard output into out and its standard error into
     * onExit.baos, then calls onExit.handle(exit code), which throws on failure. Returns the output.
     */
    public static byte[] execAndGetOutputWithErrorInException(ProcessBuilder pb, ByteCollectingSubscription out,
                                                              ErrorCollectingExecCompletionHandler onExit) throws IOException, InterruptedException {
        ByteSubscription err = (buf, off, len) -> onExit.baos.write(buf, off, len);
        int rv = run(pb, Arrays.asList(out), Arrays.asList(err));
        // Called after run() returns, so the error output has been drained or abandoned by then.
        onExit.handle(rv);
        return out.baos.toByteArray();
    }

    private static ProcessBuilder newProcessBuilder(String[] cmd, Map<String, String> env, File cwd) {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (env != null) {
            // Entries are added to or override the inherited environment; none are removed.
            pb.environment().putAll(env);
        }
        if (cwd != null) {
            pb.directory(cwd);
        }
        return pb;
    }

    /** Starts the process, pumps its output into the subscriptions and returns its exit code. */
    private static int run(ProcessBuilder pb, List<? extends ExecSubscription> outSubs, List<? extends ExecSubscription> errSubs) throws IOException, InterruptedException {
        // Threads are named from the program's file name: "/usr/bin/git" gives "exec-git-stdout"
        // and "exec-git-stderr".
        ExecOutputConsumer consumer = new ExecOutputConsumer().withThreadsBaseName("exec-" + new File(pb.command().get(0)).getName());
        outSubs.forEach(consumer::withOutputConsumer);
        errSubs.forEach(consumer::withErrorConsumer);
        Process p = pb.start();
        try {
            // The process's standard input goes to the consumer, which closes it in finish().
            consumer.start(p.getInputStream(), p.getErrorStream(), p.getOutputStream());
            // The drain deadline of finish() only starts once the process has exited.
            int rv = p.waitFor();
            consumer.finish();
            return rv;
        } catch (InterruptedException | RuntimeException e) {
            // The process is killed so it does not outlive a failed or interrupted call; its
            // daemon pumps are not waited for.
            p.destroyForcibly();
            throw e;
        }
    }

    /** Fluent runner of an external command, streaming its output to subscriptions. */
    public static class ExecBuilder {
        private final List<String> args = new ArrayList<>();
        private final List<ExecSubscription> outputConsumers = new ArrayList<>();
        private final List<ExecSubscription> errorConsumers = new ArrayList<>();

        public ExecBuilder withArgs(List<String> args) {
            this.args.addAll(args);
            return this;
        }

        public ExecBuilder withOutputConsumer(ExecSubscription consumer) {
            outputConsumers.add(consumer);
            return this;
        }

        public ExecBuilder withErrorConsumer(ExecSubscription consumer) {
            errorConsumers.add(consumer);
            return this;
        }

        /** Runs the command until it exits and its output is consumed; returns the exit code. */
        public int exec() throws IOException, InterruptedException {
            if (args.isEmpty()) {
                throw new IllegalArgumentException("No command to run");
            }
            // No environment or working directory is set, so the child inherits this process's.
            return run(new ProcessBuilder(args), outputConsumers, errorConsumers);
        }
    }

    /* ------------------------------------------------------------------ */
    /* Output consumption                                                 */
    /* ------------------------------------------------------------------ */

    /** Receives a process's output; either a LineSubscription or a ByteSubscription. Closed at the end. */
    public interface ExecSubscription extends Closeable {
        /**
         * A no-op default, so a lambda ByteSubscription needs no close.
         */
        @Override
        default void close() throws IOException {
        }
    }

    /**
     * Receives output line by line, without line terminator. replace is true when the line overwrites the
     * previous one (it followed a lone carriage return, as in progress bars).
     */
    public interface LineSubscription extends ExecSubscription {
        void handle(String line, boolean replace) throws IOException;

        /**
         * Redeclared without a body, so every LineSubscription must implement close.
         */
        @Override
        void close() throws IOException;
    }

    /** Receives the raw output bytes. */
    @FunctionalInterface
    public interface ByteSubscription extends ExecSubscription {
        void handle(byte[] buf, int off, int len) throws IOException;
    }

    /** Logs each line at the given level. */
    public static class LoggingLineSubscription implements LineSubscription {
        private final DKULogger target;
        private final Level level;

        public LoggingLineSubscription(Level level) {
            this(DKULogger.getLogger("dku.process.output"), level);
        }

        public LoggingLineSubscription(DKULogger logger, Level level) {
            this.target = logger;
            this.level = level;
        }

        @Override
        public void handle(String line, boolean replace) {
            // Mapped by threshold: FATAL goes to error, and a level between two standard ones goes
            // to the lower one.
            int l = level.toInt();
            if (l >= Level.ERROR_INT) {
                target.error(line);
            } else if (l >= Level.WARN_INT) {
                target.warn(line);
            } else if (l >= Level.INFO_INT) {
                target.info(line);
            } else if (l >= Level.DEBUG_INT) {
                target.debug(line);
            } else {
                target.trace(line);
            }
        }

        @Override
        public void close() {
        }
    }

    /** Appends each line to a SmartLogTailBuilder; a replacing line replaces the last one. */
    public static class TailerLineSubscription implements LineSubscription {
        private final SmartLogTailBuilder builder;

        public TailerLineSubscription(SmartLogTailBuilder builder) {
            this.builder = builder;
        }

        @Override
        public void handle(String line, boolean replace) {
            if (replace) {
                builder.replaceLastLine(line);
            } else {
                builder.appendLine(line);
            }
        }

        @Override
        public void close() {
        }
    }

    /** Copies the raw output into a stream, flushed after each write; closes the stream at the end if asked. */
    public static class OutputStreamSubscription implements ByteSubscription {
        private final OutputStream os;
        private final boolean closeAtEnd;

        public OutputStreamSubscription(OutputStream os, boolean closeAtEnd) {
            this.os = os;
            this.closeAtEnd = closeAtEnd;
        }

        @Override
        public void handle(byte[] buf, int off, int len) throws IOException {
            os.write(buf, off, len);
            // Flushed per chunk so the destination sees output as it arrives.
            os.flush();
        }

        @Override
        public void close() throws IOException {
            if (closeAtEnd) {
                os.close();
            } else {
                // The stream belongs to the caller, so it is only flushed.
                os.flush();
            }
        }
    }

    /** Collects all the output bytes in memory. */
    public static class ByteCollectingSubscription implements ByteSubscription {
        /**
         * Unbounded: the whole output stays in memory.
         */
        private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        public ByteCollectingSubscription() {
        }

        @Override
        public void handle(byte[] buf, int off, int len) {
            baos.write(buf, off, len);
        }
    }

    /**
     * Exit code handler of execAndGetOutputWithErrorInException: baos receives the standard error, and a
     * non-zero exit code becomes an IOException with the message, the code and that error output.
     */
    public static class ErrorCollectingExecCompletionHandler {
        /**
         * Written by the stderr pump thread and read by handle() after run() returns.
         */
        protected final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        private final String message;

        public ErrorCollectingExecCompletionHandler(String message) {
            this.message = message;
        }

        public void handle(int returnCode) throws IOException {
            if (returnCode != 0) {
                // Decoded as UTF-8 and trimmed; left out of the message when empty.
                String err = baos.toString(StandardCharsets.UTF_8).trim();
                throw new IOException(message + " (exit code " + returnCode + ")" + (err.isEmpty() ? "" : ": " + err));
            }
        }
    }

    /**
     * Pumps a running process's standard output and error, on one background thread each, into the
     * registered subscriptions. Subscriptions must be registered before start().
     */
    public static class ExecOutputConsumer {
        private String threadsBaseName = "exec";
        /**
         * Pump threads iterate these lists; copy-on-write lets them do so without locking.
         */
        private final List<ExecSubscription> outputConsumers = new CopyOnWriteArrayList<>();
        private final List<ExecSubscription> errorConsumers = new CopyOnWriteArrayList<>();
        private final List<Thread> threads = new ArrayList<>();
        private final List<InputStream> streams = new ArrayList<>();
        private OutputStream stdin;

        public ExecOutputConsumer withThreadsBaseName(String name) {
            this.threadsBaseName = name;
            return this;
        }

        public ExecOutputConsumer withOutputConsumer(ExecSubscription s) {
            outputConsumers.add(s);
            return this;
        }

        public ExecOutputConsumer withErrorConsumer(ExecSubscription s) {
            errorConsumers.add(s);
            return this;
        }

        /** Starts pumping; stdin is kept and closed by finish(). Streams may be null. */
        public synchronized void start(InputStream stdout, InputStream stderr, OutputStream stdin) {
            this.stdin = stdin;
            startPump(stdout, outputConsumers, "-stdout");
            startPump(stderr, errorConsumers, "-stderr");
        }

        private void startPump(InputStream is, List<ExecSubscription> subs, String suffix) {
            // A null stream starts no thread and adds no entry, so finish() has nothing to wait
            // for on it.
            if (is == null) {
                return;
            }
            Thread t = new Thread(() -> pump(is, subs), threadsBaseName + suffix);
            // A daemon, so an abandoned pump never keeps the JVM alive.
            t.setDaemon(true);
            // streams and threads grow in step, so index i in finish() pairs a thread with its
            // stream.
            streams.add(is);
            threads.add(t);
            t.start();
        }

        /**
         * Waits for the pumps to drain the output (normally once the process has exited), then closes stdin.
         * Output still open after a while (kept by a leftover child process) is abandoned.
         */
        public void finish() throws InterruptedException {
            List<Thread> toJoin;
            synchronized (this) {
                // Copied under the lock and joined outside it.
                toJoin = new ArrayList<>(threads);
            }
            long deadline = System.currentTimeMillis() + DRAIN_TIMEOUT_MS;
            for (Thread t : toJoin) {
                // join(0) would wait forever, so once the deadline has passed each thread still
                // gets a 1 ms join.
                t.join(Math.max(1, deadline - System.currentTimeMillis()));
            }
            synchronized (this) {
                for (int i = 0; i < threads.size(); i++) {
                    if (threads.get(i).isAlive()) {
                        logger.warn("Output of " + threadsBaseName + " still open, abandoning it");
                        // The pump thread, a daemon, is not waited for beyond this.
                        closeQuietly(streams.get(i));
                    }
                }
                closeQuietly(stdin);
            }
        }

        private static void pump(InputStream is, List<ExecSubscription> subs) {
            LineSplitter splitter = new LineSplitter(subs);
            // One buffer reused for every read: a ByteSubscription must copy whatever it keeps
            // before returning.
            byte[] buf = new byte[8192];
            try {
                int n;
                while ((n = is.read(buf)) >= 0) {
                    int len = n;
                    for (ExecSubscription s : subs) {
                        if (s instanceof ByteSubscription) {
                            // Raw bytes go to byte subscribers chunk by chunk, before line
                            // splitting.
                            deliver(() -> ((ByteSubscription) s).handle(buf, 0, len));
                        }
                    }
                    splitter.feed(buf, len);
                }
            } catch (IOException e) {
                // A read failure, for example on a stream closed by finish(), ends pumping like
                // end of stream.
                logger.debug("Process output stream ended: " + e.getMessage());
            } finally {
                // Runs even after a failure: the last unterminated line is sent and every
                // subscription is closed. A subscription shared by both streams is closed twice.
                splitter.end();
                for (ExecSubscription s : subs) {
                    deliver(s::close);
                }
            }
        }

        private static void closeQuietly(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    private interface IOAction {
        void run() throws IOException;
    }

    /** A failing subscription is logged and does not stop the others. */
    private static void deliver(IOAction action) {
        try {
            action.run();
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so one subscription cannot end the pump thread.
            logger.warn("Output subscription failed", e);
        }
    }

    /** Splits bytes into UTF-8 lines on \n, \r\n and lone \r (the line after a lone \r replaces the previous). */
    private static class LineSplitter {
        private final List<ExecSubscription> subs;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private boolean pendingCR;
        private boolean replaceNext;

        LineSplitter(List<ExecSubscription> subs) {
            this.subs = subs;
        }

        void feed(byte[] buf, int len) {
            // Without line subscribers no splitting is done and no line is buffered.
            if (subs.stream().noneMatch(s -> s instanceof LineSubscription)) {
                return;
            }
            for (int i = 0; i < len; i++) {
                byte b = buf[i];
                // A \r is held until the next byte, even across reads. Followed by \n it ends an
                // ordinary line; otherwise it is a lone \r.
                if (pendingCR) {
                    pendingCR = false;
                    if (b == '\n') {
                        emit(false);
                        continue;
                    }
                    emit(true);
                }
                if (b == '\r') {
                    pendingCR = true;
                } else if (b == '\n') {
                    emit(false);
                } else {
                    // Bytes are decoded only at emit, so a multi-byte UTF-8 character split across
                    // reads stays whole.
                    line.write(b);
                }
            }
        }

        void end() {
            // Sends trailing text without a terminator. "10%\r20%\r" gives "10%" (replace false)
            // when '2' arrives, then "20%" (replace true) here.
            if (pendingCR || line.size() > 0) {
                pendingCR = false;
                emit(false);
            }
        }

        /** Sends the current line; nextIsReplacement tells whether the following line will replace it. */
        private void emit(boolean nextIsReplacement) {
            String s = line.toString(StandardCharsets.UTF_8);
            line.reset();
            // The replace flag belongs to the line after a lone \r, so it is carried to the next
            // emit.
            boolean replace = replaceNext;
            replaceNext = nextIsReplacement;
            for (ExecSubscription sub : subs) {
                if (sub instanceof LineSubscription) {
                    deliver(() -> ((LineSubscription) sub).handle(s, replace));
                }
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* Log tails                                                          */
    /* ------------------------------------------------------------------ */

    /** Thread-safe accumulator of the last lines of a log. */
    public static class SmartLogTailBuilder {
        private final SmartLogTail tail = new SmartLogTail();

        public SmartLogTailBuilder() {
        }

        public synchronized void appendLine(String line) {
            tail.appendLine(line);
        }

        private synchronized void replaceLastLine(String line) {
            // With an empty tail the line is simply appended.
            if (!tail.lines.isEmpty()) {
                tail.lines.remove(tail.lines.size() - 1);
            }
            tail.appendLine(line);
        }

        /** A snapshot copy of the tail, unaffected by later lines. */
        public synchronized SmartLogTail get() {
            SmartLogTail copy = new SmartLogTail();
            // Lines are copied under the lock, so later appends do not change the snapshot.
            copy.lines.addAll(tail.lines);
            return copy;
        }
    }
}
