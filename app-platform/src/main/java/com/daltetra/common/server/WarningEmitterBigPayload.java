/*
 * Accumulates a byte count across calls and marks slow code through PerfUtils once per instance,
 * when the total first exceeds 1024*1024 = 1,048,576 bytes; reaching exactly that size does not
 * trigger the mark.
 */
package com.daltetra.common.server;

import com.daltetra.dip.utils.PerfUtils;

public class WarningEmitterBigPayload {
    private long byteCount = 0;
    private boolean warningRaised = false;

    static final long TOO_BIG_PAYLOAD_SIZE = 1024*1024;

    public void incrementByteCount(int n) {
        this.byteCount += n;
        raiseWarningIfTooBig();
    }

    public long getByteCount() {
        return this.byteCount;
    }

    // Marks slow code once, when the payload gets bigger than TOO_BIG_PAYLOAD_SIZE
    private void raiseWarningIfTooBig() {

        if (this.byteCount > TOO_BIG_PAYLOAD_SIZE && !warningRaised) {
            // Set before marking, so later increments past the limit never mark slow code again.
            warningRaised = true;

            PerfUtils.markSlowCode();
        }
    }
}
