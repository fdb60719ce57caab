/*
 * Status of a background job as returned to clients: flags, timings, the typed result once it is
 * available, the payload, and an optional progress snapshot and log tail.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class FutureResponse<T> {    
    public boolean hasResult;
    public boolean aborted;
    public boolean abortable = true;
    public boolean alive;
    public long startTime;
    public long runningTime;
    public Integer fekPort;
    public boolean unknown;
    public T result;
    public String jobId;
    public String jobDisplayName;
    public FuturePayload payload;
    @UINullable
    public FutureProgressStateSnapshot progress;
    @UINullable
    public SmartLogTail log;
    public String tenantId;
    
    public String owner;
    
    public long getStartTime() {
        return startTime;
    }
    
    /**
     * A job that has stopped but has no result does not count as completed.
     */
    public boolean isCompleted() {
        return !alive && hasResult;
    }
}
