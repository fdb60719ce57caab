/*
 * Runs queued Runnables on one background thread, started by the constructor, after each has
 * waited debounceDelay milliseconds, so that repeated requests collapse into one run. addAction
 * replaces pending actions with the same id, or with clearPending all ordinary pending actions,
 * and wakes the thread. The thread takes due or urgent actions under the executor's monitor, runs
 * them outside it, then waits. executePending queues an urgent marker that runs everything still
 * pending at once and blocks the caller until it finishes. close does this and then sets closed,
 * which stops the thread and makes later addAction or executePending calls throw.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Make sure that almost contiguous actions are debounced into a single run.
 * Most of the time, this is accomplished by giving the action the same id if they are functionally equivalent:
 * adding an action drops any pending action with the same id.
 * After the "debounce delay" elapses, the action is run, and the pendingActions list will be empty, unless there
 * was another addAction while the first run was occurring.
 */
public class DebounceExecutor {
	protected final static DKULogger logger = DKULogger.getLogger(DebounceExecutor.class.getCanonicalName());
	
	public static class DebounceAction {
		DebounceAction(String id, Runnable runnable, long timestamp) {
			this.id = id;
			this.runnable = runnable;
			this.timestamp = timestamp;
		}

		String id;
        Runnable runnable;
        long timestamp;
        boolean urgent = false;
    }

    /**
     * Urgent marker: the runner takes it on its next pass whatever its timestamp. Its runnable
     * drains and runs the whole pending list, including actions not yet due or added after the
     * marker, then sets done under lock for the thread blocked in executePending.
     */
    public class ExecutePendingAction extends DebounceAction {

		ExecutePendingAction(String id, long timestamp) {
			super(id, null, timestamp);
			urgent = true;
			runnable = new Runnable() {
				@Override
				public void run() {
					logger.info("Start running ExecutePendingAction");
					List<DebounceAction> actionsToRun;
					synchronized (DebounceExecutor.this) {
						// Snapshot and clear under the executor monitor, so addAction can keep
						// queuing while these actions run without the monitor held.
						actionsToRun = new ArrayList<DebounceAction>(pendingActions.size());
						actionsToRun.addAll(pendingActions);
						pendingActions.clear();
					}
					logger.infoV("Found %d pending action(s).",actionsToRun.size());
					for (DebounceAction action : actionsToRun) {
						logger.debugV("Running action %s", action.id, name);
						try {
							action.runnable.run();
						} catch (Throwable e) {
							logger.error(String.format("Running action %s failed", action.id), e);
						}
					}
					synchronized (lock) {
						done = true;
						lock.notifyAll();
					}
					logger.info("End running ExecutePendingAction");
				}
			};
		}

		public boolean done = false;
		public final Object lock = new Object();
	}
    
    private String name;
    public int debounceDelay;
    boolean closed = false;

    public DebounceExecutor(String name, int debounceDelay) {
        this.name = name;
        this.debounceDelay = debounceDelay;
        (new Thread(new DebounceActionRunner())).start();
    }
    
    private final List<DebounceAction> pendingActions = new ArrayList<DebounceAction>();
    
    public class DebounceActionRunner implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName(String.format("DebounceExecutorRunner-%s", name));
            while (true) {
                List<DebounceAction> actionsToRun = new ArrayList<DebounceAction>();
                synchronized (DebounceExecutor.this) {
                	if (closed)
                		return;
                    long now = System.currentTimeMillis();
                    ListIterator<DebounceAction> it = pendingActions.listIterator();
                    
                    while (it.hasNext()) {
                        DebounceAction pendingAction = it.next();
                        // An action is due once debounceDelay has passed since it was added: with
                        // a 1000 ms delay, an action added at t=0 and re-added at t=600 runs once,
                        // no earlier than t=1600.
                        if (pendingAction.urgent || pendingAction.timestamp + debounceDelay <= now) {
                            it.remove();
                            actionsToRun.add(pendingAction);
                        }
                    }
                }
                // run the selected actions outside the lock
                for (DebounceAction action : actionsToRun) {
                    logger.debugV("Running action %s", action.id, name);
                    try {
                        action.runnable.run();
                    } catch (Throwable e) {
                        logger.error(String.format("Running action %s failed", action.id), e);
                    }
                }
                
                try {
                    synchronized (DebounceExecutor.this) {
                    	int nbUrgent = 0;
                    	for (DebounceAction da : pendingActions) {
                    		if (da.urgent)
                    			nbUrgent ++;
                    	}
                    	// Skips the wait while an urgent marker is queued, so executePending
                    	// callers are not delayed. Otherwise the thread sleeps up to debounceDelay
                    	// or until a notify, so a due action can run up to about one delay late; a
                    	// delay of 0 makes wait block until the next notify.
                    	if (nbUrgent == 0) {
                    		DebounceExecutor.this.wait(debounceDelay);
                    	} else {
                    		logger.debugV("Not sleeping, there are %d urgent actions", nbUrgent);
                    	}
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.debug("Debounce action runner thread interrupted while waiting", e);
                }
            }
        }
    }
    
    public void addAction(String actionId, Runnable action) {
    	addAction(actionId, action, false);
    }
    
    /**
     * With clearPending, every pending action except ExecutePendingAction markers is dropped, not just those with the same id.
     */
    public void addAction(String actionId, Runnable action, boolean clearPending) {
        logger.debugV("Registering action %s for %s", actionId, name);
        synchronized (this) {
        	checkOpen();
            if(clearPending) {
                logger.debugV("Dropped %d pending actions for %s", pendingActions.size(), name);
                ListIterator<DebounceAction> it = pendingActions.listIterator();
                while (it.hasNext()) {
                    // ExecutePendingAction markers are kept so that a thread blocked in
                    // executePending still gets its done signal.
                    if (!(it.next() instanceof ExecutePendingAction)) {
                        it.remove();
                    }
                }
            } else {
                ListIterator<DebounceAction> it = pendingActions.listIterator();
                while(it.hasNext()) {
                    DebounceAction pendingAction = it.next();
                    if (pendingAction.id.equals(actionId)) {
                        it.remove();
                        logger.debugV("Dropped duplicate pending action %s with timestamp %d for %s",
                                pendingAction.id, pendingAction.timestamp, name);
                    }
                }
            }
            // The timestamp is taken now, so re-adding an id restarts its debounce delay.
            pendingActions.add(new DebounceAction(actionId, action, System.currentTimeMillis()));
            notifyAll();
        }
    }
    
    public void executePending() throws InterruptedException {
    	ExecutePendingAction action = new ExecutePendingAction("ExecutePendingAction",  System.currentTimeMillis());
    	synchronized (this) {
    		checkOpen();
			pendingActions.add(action);
			notifyAll();
		}
    	logger.info("Waiting for ExecutePendingAction to be done.");
    	synchronized (action.lock) {
			// The loop guards against spurious wake-ups; done is set only after every drained
			// action has run, whether or not it threw.
			while (!action.done) {
				action.lock.wait();
			}
		}
    	logger.info("ExecutePendingAction has finished.");
    }
    
	private void checkOpen() {
		if (closed)
			throw new IllegalStateException(String.format("DebounceExecutor %s has been closed",name));
	}

	/**
	 * Flushes pending work first; once closed is set, the runner thread returns at the start of
	 * its next pass and checkOpen rejects new work.
	 */
	public void close() throws InterruptedException {
		executePending();
		synchronized (this) {
			closed = true;
		}
	}
}
