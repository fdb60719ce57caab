/*
 * Runs an external process from a ProcessBuilder in a given working directory and tracks it
 * through a background thread. start sets the directory, going through a short junction on Windows
 * when the path is too long. It then starts the process, records its pid, calls the subclass
 * preStartHook with that pid and starts the waiting thread. That thread blocks on the process,
 * stores its exit code and deletes any junction. Whether the process is running, and every
 * waitFor, are judged by that thread, so they only become meaningful after start.
 */
package com.daltetra.dip.security.process;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.InheritableNDC;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.apache.log4j.Logger;

public abstract class AbstractIsolableProcess implements IsolableProcess {
    public enum Chattiness { SILENT, STARTING_AND_PID }

    private final ProcessBuilder def;
    private final File runDir;
    private final Thread waitingThread;

    /**
     * Null until start; the stream getters and kill methods use it, so they need start to have run
     * first.
     */
    private Process p;
    private File linkedDirToCleanUp;
    private int pid = 0;
    /**
     * Stays -1 until the waiting thread records the exit code, so a timed wait that expires, or an
     * interrupted wait, yields -1.
     */
    private int returnCode = -1;

    private Chattiness chattiness = Chattiness.STARTING_AND_PID;
    public void setChattiness(Chattiness chattiness) {
        this.chattiness = chattiness;
    }

    public AbstractIsolableProcess(ProcessBuilder def, File runDir) {
        this.def = def;
        this.runDir = runDir;

        // Created here but only started at the end of start, after p has been assigned, since run
        // reads p.
        waitingThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("RegularExec-"+Thread.currentThread().getId());
                    InheritableNDC.inheritNDC();
                    returnCode = p.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.error("Unexpected interruption!!!!", e);
                } finally {
                    // Runs whether or not the wait succeeded; if the delete fails, the field keeps
                    // the junction.
                    if (linkedDirToCleanUp != null){
                        logger.info("Deleting junction: " + linkedDirToCleanUp.getAbsolutePath());
                        if(linkedDirToCleanUp.delete()){
                            linkedDirToCleanUp = null;
                        }
                        else{
                            logger.error("Failed to delete junction: " + linkedDirToCleanUp.getAbsolutePath());
                        }
                    }
                }
            }
        };
    }

    @Override
    public void start() throws IOException {
        // A Windows run directory whose absolute path exceeds 250 characters, for example 260, is
        // reached through a junction under DIP_HOME/tmp/shortpath; a path of 250 or fewer is used
        // directly.
        if(DKUtils.isOsWindows() && runDir != null && runDir.getAbsolutePath().length() > 250){
            File shortPath = new File(System.getenv("DIP_HOME") + "/tmp/shortpath/");
            if (!shortPath.exists())
                shortPath.mkdirs();
            boolean shouldCreateJunction = false;
            File linkedDir = new File(shortPath, SecretKeyGenerator.generate(12));
            // An existing entry with that name is reused only if it already resolves to runDir;
            // otherwise it is deleted and recreated.
            if(linkedDir.exists()){
                Path realPath = linkedDir.toPath().toRealPath();
                if (realPath.compareTo(runDir.toPath()) != 0){
                    linkedDir.delete();
                    shouldCreateJunction = true;
                }
            } else{
                shouldCreateJunction = true;
            }

            if(shouldCreateJunction){
                DKUtils.SmartLogTailBuilder logBuilder = new DKUtils.SmartLogTailBuilder();
                try {
                    logger.info("Creating junction: " + linkedDir.getAbsolutePath());
                    // mklink /J is a cmd.exe builtin, hence the cmd.exe /c wrapper; both paths are
                    // quoted so spaces survive.
                    DKUtils.execAndLogThrows(new String[]{"cmd.exe", "/c","mklink /J \"" + linkedDir.getAbsolutePath() + "\" \"" + runDir.getAbsolutePath() + "\""}, null, logBuilder);
                    // Only a junction created here is recorded for deletion when the process ends;
                    // a reused one is left in place.
                    linkedDirToCleanUp = linkedDir;
                } catch( InterruptedException | IOException e) {
                    // The command's collected log lines become the message, replacing the original
                    // exception.
                    throw  new IOException("An error occurred when trying to create a symbolic link: " + String.join("\n", logBuilder.get().lines));
                }
            }

            def.directory(linkedDir);
        }
        else {
            def.directory(runDir);
        }

        if (chattiness != Chattiness.SILENT) {
            logger.info("Starting process (regular)");
        }

        p = def.start();
        pid = DKUtils.getPid(p);

        if (chattiness != Chattiness.SILENT) {
            logger.info("Process started with pid="+pid);
        }

        // Runs after the process has already started; if it throws, the waiting thread is never
        // started, so isRunning stays false and waitFor returns -1 immediately.
        preStartHook(pid);

        waitingThread.start();
    }

    public abstract void preStartHook(int pid) throws IOException;

    @Override
    public int getWorkingPid() {
        return pid;
    }

    @Override
    public int getPidIfAvailable() {
        return pid;
    }

    @Override
    public void niceKill() throws IOException {
        DKUtils.niceKill(p);
    }

    @Override
    public void evilKill() throws IOException {
        DKUtils.evilKill(p);
    }

    @Override
    public void evilKillTree() throws IOException {
        DKUtils.killProcessTree(p);
    }

    @Override
    public void evilKillWholeTree() throws IOException {
        DKUtils.evilKillWholeProcessTree(p);
    }

    @Override
    public void niceThenEvilKill() throws IOException {
        // Escalation: send SIGINT and wait up to 15 s, then send SIGKILL and wait up to 5 s; a
        // process that is not running is left untouched. Each timed wait restores the interrupt
        // flag if interrupted and carries on.
        if (isRunning()) {
            logger.info("Process is still running, sending SIGINT...");
            niceKill();

            try { waitFor(15*1000); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); logger.error("Unexpected interruption", e); }

            if (isRunning()) {
                logger.info("Process is still running after 15000ms, sending SIGKILL...");
                evilKill();
                try { waitFor(5*1000); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); logger.error("Unexpected interruption", e); }

                if (isRunning()) {
                    logger.info("Process is still alive after SIGINT and SIGKILL. Too strong for us...");
                } else {
                    logger.info("Process has been abruptly killed. Cleanup may be incomplete.");
                }
            } else {
                logger.info("Process has been nicely interrupted!");
            }
        }
    }

    private boolean isRunning() {
        // Follows the waiting thread, so it is false before start and stays true while junction
        // cleanup finishes after the process exits.
        return waitingThread.isAlive();
    }

    /**
     * Returns -1 if the timeout elapses before the process ends; per Thread.join, a timeout of 0
     * waits without limit.
     */
    public int waitFor(long timeout) throws InterruptedException {
        waitingThread.join(timeout);
        return returnCode;
    }

    @Override
    public int waitFor() throws InterruptedException {
        waitingThread.join();
        return returnCode;
    }


    @Override
    public OutputStream getOutputStream() {
        return p.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return p.getInputStream();
    }

    @Override
    public InputStream getErrorStream() throws IOException {
        return p.getErrorStream();
    }

    private static Logger logger = Logger.getLogger("dku.process");
}
