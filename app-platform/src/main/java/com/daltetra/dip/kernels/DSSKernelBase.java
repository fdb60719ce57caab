/*
 * Runs one kernel as an external process and tracks its life until it exits or is killed. A
 * KernelMonitorThread hands the process streams to outputConsumer, waits for the exit code, then
 * stores it in savedReturnCode and clears process under the kernel's lock. A JVM shutdown hook
 * registered in the constructor kills a still-running process and runs the onShutdown runnables.
 * tryUnregisterHook removes that hook and runs the same runnables when the process ends or is
 * killed. The kill and query methods copy process into a local first because the monitor thread
 * can set it to null at any moment.
 */
package com.daltetra.dip.kernels;

import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ProcessResourceUsageMonitor;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DSSKernelBase implements IDSSKernelBase {
    private Logger logger = Logger.getLogger("dku.kernels");

    protected String id;

    protected volatile int port;

    protected IsolableProcess process = null;

    /**
     * Null until the monitor thread sees the process exit; isFinished, getReturnCode and
     * maybeRethrowAsProcessDied all read it.
     */
    protected Integer savedReturnCode;
    
    /* If process has a non-zero return code, kept in this exception ready to throw */
    protected Exception processExitException;
    
    /**
     * Joined by killWithoutMercy and the waitForShutdown methods, which copy it to a local first
     * because killWithoutMercy resets it to null after joining.
     */
    protected KernelMonitorThread monitorThread;
    
    protected final DKUtils.ExecOutputConsumer outputConsumer;

    protected final DKUtils.SmartLogTailBuilder smartLogTailBuilder;
    
    private Thread shutdownHook;

    /**
     * Guarded by its own monitor rather than the kernel's. Each runnable runs at most once,
     * because executeOnShutdownRunnables clears the list after every pass, whether the hook or
     * tryUnregisterHook triggered it.
     */
    private final LinkedList<Runnable> onShutdown = new LinkedList<>();
    
    /**
     * Set only when a kill call flagged as a manual abort finds a live process.
     */
    private boolean manuallyAborted;

    /**
     * enableComputeResourceUsageReporting only counts if it is called before run reaches its first
     * check. The interrupt and close targets are read under this thread's lock in the finally
     * block, so they can be set any time before monitoring ends.
     */
    protected class KernelMonitorThread extends Thread {
        protected Thread toInterrupt;
        protected Closeable toClose;
        protected boolean reportComputeResourceUsage;
        protected String commandName;

        public KernelMonitorThread() {
            super();
        }
        
        /**
         * Runs after output is drained and resource usage is reported, but before the exit code is
         * turned into processExitException.
         */
        protected void onAfterProcessComplete() {
            
        }

        public void enableComputeResourceUsageReporting(String commandName) {
            reportComputeResourceUsage = true;
            this.commandName = commandName;
        }
        
        public synchronized void setInterruptOnFailure(Thread toInterrupt) {
            this.toInterrupt = toInterrupt;
        }
        
        public synchronized void setCloseOnFailure(Closeable toClose) {
            this.toClose = toClose;
        }
        
        @Override
        public void run() {
            // For example, kernel id "abc" on thread 42 gives the name "KNL-abc-monitor-42".
            Thread.currentThread().setName("KNL-" + id + "-monitor-" + Thread.currentThread().getId());
            try {
                ComputeResourceUsage cru = null;
                ProcessResourceUsageMonitor resourceMonitorThread = null;
                if (reportComputeResourceUsage) {
                    cru = ComputeResourceUsage.forLocalProcess().reportStartNoFail();
                    resourceMonitorThread = new ProcessResourceUsageMonitor(cru, commandName, process);
                    resourceMonitorThread.start();
                }
                
                outputConsumer.start(process.getInputStream(), process.getErrorStream(), process.getOutputStream());
                int rv = process.waitFor();
                logger.info("Process done with code " + rv);
                // Both fields change together under the kernel lock, so a reader that synchronizes
                // on the kernel sees either a live process with no code or a code with no process.
                synchronized(DSSKernelBase.this) {
                    savedReturnCode = rv;
                    process = null;
                }
                
                // With the process gone, the hook that would kill it at JVM exit is dropped; this
                // call also runs the onShutdown runnables.
                tryUnregisterHook();
                outputConsumer.finish();
                
                if (reportComputeResourceUsage) {
                    resourceMonitorThread.finish(true);
                    cru.reportCompleteNoFail();
                }
                onAfterProcessComplete();

                
                // The failure is only stored here, not thrown. An exit code of 0 leaves
                // processExitException null.
                if (rv != 0) {
                    processExitException = new IOException("Kernel process return code is " + rv);
                }
                
            } catch (IOException | InterruptedException e) {
                logger.error("Failure while running process", e);
            } finally {
                synchronized (this) {
                    if (toInterrupt != null) {
                        logger.info("KernelMonitorThread done: Interrupting : " + toInterrupt);
                        toInterrupt.interrupt();
                    }
                    if (toClose != null) {
                        logger.error("KernelMonitorThread done:  Closing: " + toClose);
                        IOUtils.closeQuietly(toClose);
                    }
                }
            }
        }
    }

    public DSSKernelBase(String id) {
        this(id, new DKUtils.SmartLogTailBuilder());
    }

    public DSSKernelBase(String id, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        this.setId(id);
        this.smartLogTailBuilder = smartLogTailBuilder;

        outputConsumer = new DKUtils.ExecOutputConsumer()
                .withThreadsBaseName("KNL-" + id);

        // This reads the live process field directly, so it does nothing if the monitor thread
        // already cleared it. The runnables still run.
        shutdownHook = new Thread(new Runnable() {
            @Override
            public void run() {
                killed = true;
                if (process != null) {
                    try {
                        process.evilKill();
                    } catch (IOException e) {
                        logger.error("Could not stop kernel " + id, e);
                    }
                }
                executeOnShutdownRunnables("A shutdown runnable failed and threw an exception");
            }
        });
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * The hook is removed at most once because the field is nulled afterwards, but the runnables
     * are drained on every call. Runtime.removeShutdownHook throws IllegalStateException once JVM
     * shutdown has begun; the catch turns that into a warning.
     */
    protected synchronized void tryUnregisterHook() {
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (Throwable t) {
                logger.warn("Failed to remove shutdownHook", t);
            }
            shutdownHook = null;
        }
        
        executeOnShutdownRunnables("A shutdown runnable threw an exception while trying to unregister hook");
    }

    /**
     * A failing runnable is logged and the loop moves on to the next one; the list is cleared
     * afterwards.
     */
    protected void executeOnShutdownRunnables(String message) {
        synchronized(onShutdown) {
            for (Runnable runnable: onShutdown) {
                try {
                    runnable.run();
                } catch (Exception e) {
                    logger.warn(message, e);
                }
            }
            onShutdown.clear();
        }
    }
    public void addOnShutdown(Runnable runnable) {
        synchronized(onShutdown) {
            onShutdown.add(runnable);
        }
    }

    @Override
    public void killNoWaitNoException(boolean isManualAbort) {
        killed = true;
        IsolableProcess p = process;
        if (p != null) {
            logger.warn("Killing kernel " + getId());
            try {
                p.evilKill();
            } catch (IOException e) {
                logger.warn("failed to kill kernel", e);
            } finally {
                tryUnregisterHook();
            }
            if (isManualAbort) {
                manuallyAborted = true;
            }
        }
    }

    /**
     * Same flow as killNoWaitNoException, but it kills through evilKillTree.
     */
    public void killTreeNoWaitNoException(boolean isManualAbort) {
        IsolableProcess p = process;
        if (p != null) {
            logger.warn("Killing kernel " + getId());
            try {
                p.evilKillTree();
            } catch (IOException e) {
                logger.warn("failed to kill kernel", e);
            } finally {
                tryUnregisterHook();
            }
            if (isManualAbort) {
                manuallyAborted = true;
            }
        }
    }
    
    protected volatile boolean killed;
    @Override
    public void killWithoutMercy() throws IOException, InterruptedException {
        killWithoutMercy(false);
    }
    
    /**
     * Kill failures propagate to the caller, but only after the hook is unregistered. The call
     * returns only once the monitor thread has finished. killWholeTree true uses
     * evilKillWholeTree; false uses evilKill.
     */
    public void killWithoutMercy(boolean killWholeTree) throws IOException, InterruptedException {
        killed = true;
        IsolableProcess p = process;
        if (p != null) {
            logger.warn("Killing kernel " + getId());
            try {
                if(killWholeTree) {
                    p.evilKillWholeTree();
                } else {
                    p.evilKill();
                }
            } finally {
                tryUnregisterHook();
            }
            if (monitorThread != null) {
                monitorThread.join();
                monitorThread = null;
            }
        }    
    }
    
    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isFinished() {
        return savedReturnCode != null;
    }

    /**
     * Unboxing a null savedReturnCode throws NullPointerException, so check isFinished first.
     */
    public int getReturnCode() {
        return savedReturnCode;
    }
    
    @Override
    public void waitForShutdownNoException(long timeout) {
        KernelMonitorThread t = monitorThread;
        if (t != null) {
            if (t.isAlive()) {
                try {
                    t.join(timeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.info("Interrupted while waiting for logs");
                }
            }
        }
    }

    public void waitForShutdown() throws InterruptedException {
        KernelMonitorThread t = monitorThread;
        if (t != null) {
            if (t.isAlive()) {
                t.join();
            }
        }
    }

    @Override
    public SmartLogTail getLogTail() {
        logger.info("Getting kernel tail");
        return smartLogTailBuilder.get();
    }

    /* Taps into the recent logs of the kernel */
    protected void startStandardTailers() throws IOException {
        // Stdout and stderr each go both to the logger and to smartLogTailBuilder, which
        // getLogTail later reads from.
        outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));

        outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
    }

    /* Logs and writes the output into separate log files */
    protected void startStandardTailers(FileOutputStream outputLog, FileOutputStream errorLog) throws IOException {
        outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        outputConsumer.withOutputConsumer(new DKUtils.OutputStreamSubscription(outputLog, true));
        
        outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        outputConsumer.withErrorConsumer(new DKUtils.OutputStreamSubscription(errorLog, true));
    }

    /* Logs through the given loggers, and taps into the recent logs of the kernel */
    protected void startStandardTailers(DKULogger outputLogger, DKULogger errorLogger) throws IOException {
        outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(outputLogger, Level.INFO));
        outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
        
        outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(errorLogger, Level.INFO));
        outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
    }

    @Override
    public IOException maybeRethrowAsProcessDied(IOException e) {
        IsolableProcess p = process;
        if (p == null) {
            logger.info("Process was cleaned up by monitoring thread");
            logger.info("Trying to enrich exception: " + e + " from kernel " + this + " retcode=" + savedReturnCode);
        } else {
            logger.info("Trying to enrich exception: " + e + " from kernel " + this + " process=" + p + " pid=" + p.getWorkingPid() + " retcode=" + savedReturnCode);
        }

        // Only an EOFException, or one directly wrapping it, hints that the process died; any
        // other IOException is returned unchanged.
        if (!(e instanceof EOFException) && 
            !(e.getCause() != null && e.getCause() instanceof EOFException)) {
            return e;
        }
        /* Wait a little to get a chance for the return code of the monitoring thread */
        Integer rc = null;
        // Polls up to ten times, calling DKUtils.unsafeSleep(100L) before each read. For example,
        // if the monitor records code 1 just after the second sleep, the third read sees it and
        // the loop stops.
        for (int i = 0; i< 10; i++) {
            DKUtils.unsafeSleep(100L);
            rc = savedReturnCode;
            if (rc != null) {
                break;
            }
        }
        // Exit code 137 gets the message suggesting a kill; any other non-zero code gets the plain
        // message. Code 0 or no code at all returns the original exception.
        if (rc != null && rc == 137) {
            return new ProcessDiedException("Process died (exit code: " + rc + ", killed - maybe out of memory ?)", getLogTail(), null, rc);
        } else if (rc != null && rc != 0) {
            return new ProcessDiedException("Process died (exit code: " + rc + ")", getLogTail(), null, rc);
        }
        return e;
    }
}
