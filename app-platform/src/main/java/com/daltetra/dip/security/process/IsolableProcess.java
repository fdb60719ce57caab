/*
 * Contract for an external process that can be started, killed in escalating ways, waited on and
 * read from; callers also get its pid through getWorkingPid and the inherited pid accessor.
 */
package com.daltetra.dip.security.process;

import com.daltetra.dip.resourceusage.WithMaybePid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IsolableProcess extends WithMaybePid {
    void start() throws IOException;

    void niceKill() throws IOException;

    void evilKill() throws IOException;

    void evilKillWholeTree() throws IOException;

    void evilKillTree() throws IOException;

    void niceThenEvilKill() throws IOException;

    int waitFor() throws InterruptedException;

    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

    InputStream getErrorStream() throws IOException;

    int getWorkingPid();
}
