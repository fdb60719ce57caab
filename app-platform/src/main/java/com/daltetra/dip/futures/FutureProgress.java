/*
 * Tracks job progress per thread as a stack of named states, with one FutureProgress per thread
 * held in an inheritable thread-local. A thread that calls init gets a root, and threads it starts
 * afterwards inherit a child node one level deeper that registers itself weakly in its parent,
 * forming a tree. Callers push a state, update the current one through the static helpers, and pop
 * it, usually by closing an autocloseable state in try-with-resources. getSnapshot walks the tree
 * and flattens every node's states into one copy for reporting.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.plugin.ProgressTracker;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.List;

public class FutureProgress {
    /**
     * childValue runs when a new thread is created, so each child thread gets its own node and
     * stack instead of sharing the parent's, and the parent's node becomes its ancestor.
     */
    static ThreadLocal<FutureProgress> localFP = new InheritableThreadLocal<FutureProgress>() {
        @Override
        public FutureProgress childValue(FutureProgress parentValue) {
            if (parentValue != null) {
                return new FutureProgress(parentValue);
            } else {
                return new FutureProgress(null);
            }
        }
    };
    public final int depth;
    private final FutureProgress parent;
    /**
     * Weak references let a finished child thread's node be collected without the parent
     * unregistering it; dead entries are pruned before each add and each snapshot.
     */
    private List<WeakReference<FutureProgress>> subProgresses = Lists.newLinkedList();

    private synchronized void addSubProgress(FutureProgress progress) {
        cleanupGarbageCollectedSubprogresses();
        subProgresses.add(new WeakReference<FutureProgress>(progress));
    }

    FutureProgress(FutureProgress parent) {
        // Depth counts thread nesting, not stack height: a root is 0, a thread started from it is
        // 1, and a thread started from that one is 2.
        this.depth = parent == null ? 0 : parent.depth + 1;
        this.parent = parent;
        if (parent != null) {
            parent.addSubProgress(this);
        }
    }

    /**
     * A second call, or a call in a thread that already inherited a node, returns the existing
     * node instead of replacing it.
     */
    public static FutureProgress init() {
        if (localFP.get() != null) return localFP.get();
        FutureProgress fp = new FutureProgress(null);
        localFP.set(fp);
        return fp;
    }

    public static void deinit() {
        localFP.remove();
    }

    public static FutureProgress getLocalDangerous() {
        if (localFP.get() == null) return null;
        return localFP.get();
    }

    public static AutocloseableFutureProgressState pushAutoCloseableState(String name) {
        return pushAutoCloseableState(name, -1, FutureProgressState.StateUnit.NONE);
    }

    public static AutocloseableFutureProgressStateWithAutoincrement pushAutoCloseableState(String name, double autoIncrementAtClosing) {
        return pushAutoCloseableState(name, -1, FutureProgressState.StateUnit.NONE, autoIncrementAtClosing);
    }

    public static FutureProgressState pushState(String name) {
        return pushState(name, -1, FutureProgressState.StateUnit.NONE);
    }

    public static FutureProgressState pushState(String name, double target, FutureProgressState.StateUnit unit) {
        FutureProgress futureProgress = localFP.get();
        // Without tracking, the returned state is not pushed anywhere, so updates stay on that
        // object alone and a later popState does nothing.
        if (futureProgress == null)
            return new FutureProgressState("No progress tracking", 0);

        FutureProgressState state;
        synchronized (futureProgress) {
            state = new FutureProgressState(name, unit, target, futureProgress.depth);
            futureProgress.stateStack.push(state);
        }
        return state;
    }

    public static AutocloseableFutureProgressState pushAutoCloseableState(String name, double target, FutureProgressState.StateUnit unit) {
    	FutureProgress futureProgress = localFP.get();
    	if (futureProgress == null) {
    		return new AutocloseableFutureProgressState("No progress tracking", 0);
    	}
    	AutocloseableFutureProgressState state;
    	synchronized (futureProgress) {
    		state = new AutocloseableFutureProgressState(name, unit, target, futureProgress.depth);
    		futureProgress.stateStack.push(state);
    	}
    	return state;


    }
    public static AutocloseableFutureProgressStateWithAutoincrement pushAutoCloseableState(String name, double target, FutureProgressState.StateUnit unit, double autoIncrementAtClosing) {
    	FutureProgress futureProgress = localFP.get();
    	if (futureProgress == null) {
    		return new AutocloseableFutureProgressStateWithAutoincrement("No progress tracking", 0);
    	}
    	AutocloseableFutureProgressStateWithAutoincrement state;
    	synchronized (futureProgress) {
    		state = new AutocloseableFutureProgressStateWithAutoincrement(name, unit, target, futureProgress.depth, autoIncrementAtClosing);
    		futureProgress.stateStack.push(state);
    	}
    	return state;


    }
    /**
     * Pops whatever is on top, not a particular state, so pushes and pops must nest; popping an
     * empty stack just returns without error.
     */
    public static void popState() {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) return;
        synchronized (futureProgress) {
            futureProgress.stateStack.pop();
        }
    }

    public static FutureProgressState peekState() {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) return null;
        FutureProgressState state;
        synchronized (futureProgress) {
            state = futureProgress.stateStack.safePeek();
        }
        return state;
    }
    
    // Falls back to the top state of the nearest ancestor that has one
    public static FutureProgressState getState() {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) return new FutureProgressState("No state", 0);
        synchronized (futureProgress) {
            FutureProgressState peeked = futureProgress.stateStack.safePeek();
            if (peeked == null) {
                FutureProgress fp = futureProgress.parent;
                // Example: a worker thread with an empty stack whose parent holds states A then B
                // reports B, so the worker's increments move the parent's top state.
                while(fp != null && peeked == null) {
                    peeked = fp.stateStack.safePeek();
                    fp = fp.parent;
                }
            }
            // The placeholder is a new object on each call, so increments made while no node in
            // the chain holds a state are discarded.
            return peeked != null ? peeked : new FutureProgressState("No state", 0);
        }
    }
    
    public static void updateState(double cur) throws InterruptedException {
        if (localFP.get() == null) return;
        getState().set(cur);
    }
    
    public static void incrementState(double amount) throws InterruptedException {
        if (localFP.get() == null) return;
        getState().increment(amount);
    }

    public FutureProgressStateSnapshot stateStack = new FutureProgressStateSnapshot();

    private synchronized void cleanupGarbageCollectedSubprogresses() {
        subProgresses.removeIf(ref -> ref.get() == null);
    }

    /**
     * This node's own states come first, bottom to top, followed by each live child's flattened
     * snapshot in registration order, recursively. Every state is copied, so later updates do not
     * change the result. This node's lock is held while each child's lock is taken.
     */
    public synchronized FutureProgressStateSnapshot getSnapshot() {
        FutureProgressStateSnapshot snapshot = stateStack.getSnapshot();
        cleanupGarbageCollectedSubprogresses();
        for (WeakReference<FutureProgress> subProgressRef : subProgresses) {
            FutureProgress subProgress = subProgressRef.get();
            if (subProgress == null)
                continue;
            for (FutureProgressState state : subProgress.getSnapshot().states) {
                snapshot.push(state);
            }
        }
        return snapshot;
    }
    public static class AutocloseableFutureProgressState extends FutureProgressState implements AutoCloseable, ProgressTracker.ProgressTrackerState {
        public AutocloseableFutureProgressState(String name, StateUnit unit, double target, int depth) {
            super(name, unit, target, depth);
        }

        public AutocloseableFutureProgressState(String name, int depth) {
            super(name, depth);
        }

        @Override
        public void close() {
            // Closing pops the current top, which is this state only if everything pushed after it
            // has already been closed.
            FutureProgress.popState();
        }
    }
    public static class AutocloseableFutureProgressStateWithAutoincrement extends FutureProgressState implements AutoCloseable, ProgressTracker.ProgressTrackerState {

        private double autoIncrementAtClosing = 0;
    	public AutocloseableFutureProgressStateWithAutoincrement(String name, StateUnit unit, double target, int depth, double autoIncrementAtClosing) {
            super(name, unit, target, depth);
            this.autoIncrementAtClosing = autoIncrementAtClosing;
        }

        public AutocloseableFutureProgressStateWithAutoincrement(String name, int depth) {
            super(name, depth);
        }

        @Override
        public void close() throws InterruptedException {
            FutureProgress.popState();
            // The increment runs after the pop, so it lands on the state now on top or on an
            // ancestor's. For example, an outer state at 3 of 10 becomes 4 when an inner state
            // with autoIncrementAtClosing 1 closes. Values of zero or below add nothing, and that
            // includes the default from the two-argument constructor.
            if(autoIncrementAtClosing>0) {
            	FutureProgress.incrementState(autoIncrementAtClosing);
            }
        }
    }
}
