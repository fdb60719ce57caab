package com.daltetra.dip.kernels;

import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.security.process.AbstractIsolableProcess;
import com.daltetra.dip.security.process.IsolableProcess;

import java.io.File;
import java.io.IOException;

/**
 * Test stand-in for the product's concrete kernel (outside code): a DSSKernelBase whose child process is
 * stubs/kernel/stub_kernel.py, connected back through the given secret-protected link.
 */
public class StubKernel extends DSSKernelBase {
    /**
     * Resolved once against the working directory, which must be a sibling folder of stubs/.
     */
    public static final String SCRIPT = new File("../stubs/kernel/stub_kernel.py").getAbsolutePath();

    public final SecretProtectedKernelLink link;
    private final String mode;

    public StubKernel(String id, SecretProtectedKernelLink link, String mode) {
        super(id);
        this.link = link;
        this.mode = mode;
    }

    public static StubKernel started(String id, SecretProtectedKernelLink link, String mode) throws IOException {
        StubKernel kernel = new StubKernel(id, link, mode);
        kernel.start(link.getSecret(), false);
        return kernel;
    }

    /** Starts the child with the link's port and the given secret, then waits for it to connect */
    public void start(String childSecret, boolean reportUsage) throws IOException {
        // The port must be set before the command is built, since the child receives it as an
        // argument.
        port = link.getPort();
        // Child arguments in order: port, secret, mode.
        process = new ChildProcess(new ProcessBuilder("python3", SCRIPT, String.valueOf(port), childSecret, mode));
        process.start();
        // Started right after the process so the log tail captures output from the first line.
        startStandardTailers();
        monitorThread = new KernelMonitorThread();
        if (reportUsage) {
            // "stub_kernel" is the command name that the resource-usage test expects in its
            // report.
            monitorThread.enableComputeResourceUsageReporting("stub_kernel");
        }
        monitorThread.start();
        // Returns only once the child has connected, or fails after 10000 ms.
        link.waitForProcess(10000);
    }

    public IsolableProcess getProcess() {
        return process;
    }

    /** One request over the link, as the product's kernel code sends it: a dead child becomes ProcessDiedException */
    public <T> T call(Object request, Class<T> clazz, String errorMessage) throws IOException {
        try {
            // Works only when the link is a ResponderKernelLink. Any other link type throws
            // ClassCastException.
            return ((ResponderKernelLink) link).execute(request, clazz, errorMessage);
        } catch (IOException e) {
            // A failure caused by the child exiting becomes ProcessDiedException with exit code
            // and log tail.
            throw maybeRethrowAsProcessDied(e);
        }
    }

    public void kill() throws IOException, InterruptedException {
        // The process is killed before its link is closed.
        killWithoutMercy();
        link.close();
    }

    static class ChildProcess extends AbstractIsolableProcess {
        ChildProcess(ProcessBuilder def) {
            super(def, null);
        }

        @Override
        public void preStartHook(int pid) {
        }
    }
}
