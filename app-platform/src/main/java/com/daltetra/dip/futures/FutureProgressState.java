/*
 * Holds one progress step: a name, a unit, a current value measured against a target, and timing.
 * Live states count up through set and increment, and each of these calls is also a cancellation
 * point. getSnapshot produces a frozen copy with the elapsed time filled in.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.DKULogger;

public class FutureProgressState {
    public final String name;
    public StateUnit unit;
    public double target;
    public double cur;
    public boolean important;
    public final int depth;
    private long startTimestamp;
    public long msSinceStart;

    public static enum StateUnit {
        SIZE, FILES, RECORDS, NONE
    }

    public FutureProgressState(String name, int depth) {
        this(name, StateUnit.NONE, -1, depth);
    }

    public FutureProgressState(String name, StateUnit unit, int depth) {
        this(name, unit, -1, depth);
    }

    public FutureProgressState(String name, StateUnit unit, double target, int depth) {
        this.name = name;
        this.unit = unit;
        this.target = target;
        this.cur = 0;
        this.depth = depth;
        this.startTimestamp = System.currentTimeMillis();
        this.msSinceStart = 0;
    }

    private FutureProgressState(String name, StateUnit unit, double target, double cur, boolean important, int depth, long startTimestamp) {
        this(name, unit, target, depth);
        this.cur = cur;
        this.important = important;
        this.startTimestamp = startTimestamp;
        // Elapsed time is computed at copy time from the original start; a state started 1500 ms
        // before the snapshot reports 1500, while live states keep 0.
        this.msSinceStart = System.currentTimeMillis() - this.startTimestamp;
    }

    public void setTarget(long target) {
        this.target = target;
    }
    
    public synchronized void increment(double amount)
    		throws InterruptedException {
        // The value is stored before the interrupt check, so it is kept even when the call then
        // throws.
        this.cur += amount;
        checkInterrupt();
    }

    public synchronized void set(double amount) throws InterruptedException {
        this.cur = amount;
        checkInterrupt();
    }

	public static void checkInterrupt() throws InterruptedException {
		// isInterrupted leaves the flag set, so every later progress update in the same thread
		// throws as well until the flag is cleared.
		if (Thread.currentThread().isInterrupted()) {
            logger.info("FutureProgress: thread "+Thread.currentThread()+" is interrupted, throwing");
            throw new InterruptedException();
        }
	}

	public synchronized FutureProgressState getSnapshot() {
        return new FutureProgressState(name, unit, target, cur, important, depth, startTimestamp);
    }
	
	private static DKULogger logger = DKULogger.getLogger("dku.futures.thread");
}
