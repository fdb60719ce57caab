package com.daltetra.dip.kernels;

import com.daltetra.dip.utils.SmartLogTail;

import java.io.IOException;

/**
 * Handle on a child-process kernel, as used by the links and exceptions that talk to it.
 */
public interface IDSSKernelBase {
    String getId();

    /** Tail of the kernel's log */
    SmartLogTail getLogTail();

    void killNoWaitNoException(boolean isManualAbort);

    /**
     * Unlike killNoWaitNoException, this kill declares IOException and InterruptedException, so
     * callers must handle both.
     */
    void killWithoutMercy() throws IOException, InterruptedException;

    /** Waits at most timeout ms for the kernel to stop; never throws */
    void waitForShutdownNoException(long timeout);

    /**
     * Returns a ProcessDiedException (with exit code and log tail) when e comes from the kernel
     * process having died, else e itself.
     */
    IOException maybeRethrowAsProcessDied(IOException e);
}
