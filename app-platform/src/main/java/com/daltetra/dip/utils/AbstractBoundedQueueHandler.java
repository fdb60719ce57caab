/*
 * Runs a single background consumer over a bounded FIFO queue of tasks. Producers call
 * enqueueOrFail or enqueueIgnore, which stamp each payload with its submit time. The thread takes
 * tasks one at a time and passes each to the subclass's process method. Queue size, enqueued and
 * dropped counts and processing time are published as metrics under the given prefix. The thread
 * is started in the constructor and never ends, so each instance owns one live thread.
 */
package com.daltetra.dip.utils;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractBoundedQueueHandler<T> {
	static class PendingTask<T> {
		long submitTS;
		T payload;
	}

	private final BlockingQueue<PendingTask<T>> queue;
	private final String threadName;
	private final String prefixForMetrics;
	private final ProcessingThread pt;

	public AbstractBoundedQueueHandler(String maxQueuePropertyName, int defaultMaxQueue, String threadName,
									   String prefixForMetrics) {
		// The capacity comes from the named application parameter, falling back to the default;
		// LinkedBlockingQueue rejects a capacity of zero or less with IllegalArgumentException.
		int queueMax = DKUApp.getParams().getIntParam(maxQueuePropertyName, defaultMaxQueue);

		// Queue is effectively bounded
		queue = new LinkedBlockingQueue<PendingTask<T>>(queueMax);
		this.threadName = threadName;
		this.prefixForMetrics = prefixForMetrics;
		pt = new ProcessingThread();
		pt.start();

		// The gauge reads the live queue size on each metrics poll. Registering a second instance
		// with the same prefix reuses the same metric name.
		DSSMetrics.registry().register(prefixForMetrics + ".queueSize", (Gauge<Integer>) queue::size);
	}

	class ProcessingThread extends Thread {
		ProcessingThread() {
			setName(threadName);
		}

		@Override
		public void run() {
			while (true) {
				logger.trace("Waiting for a task to run");
				PendingTask<T> task;
				try {
					// Interrupts are swallowed and the loop keeps waiting, so the consumer cannot
					// be shut down by interruption.
					task = queue.take();
				} catch (InterruptedException e) {
					logger.warn("The bounded queue processing thread was interrupted, but it must stay alive, ignoring", e);
					continue;
				}
				assert task != null;
				long now = System.currentTimeMillis();
				long timeSpentInQueue = now - task.submitTS;
				// Waits over one second are logged at debug, shorter ones at trace only.
				if (timeSpentInQueue > 1000) {
					logger.debug("Running task (in the queue for " + timeSpentInQueue + "ms)");
				} else {
					logger.trace(() -> "Running task (in the queue for " + timeSpentInQueue + "ms)");
				}
				try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(prefixForMetrics + ".processTask")) {
					process(task.payload);
					long taskTime = System.currentTimeMillis() - now;
					if (taskTime > 100) {
						logger.debug("Task done in " + taskTime + "ms");
					} else {
						logger.trace(() -> "Task done in " + taskTime + "ms");
					}
				} catch (Throwable t) {
					logger.warn("Task failed in " + (System.currentTimeMillis() - now), t);
				}
			}
		}
	}

	protected abstract void process(T payload) throws Exception;

	public void clear() {
		logger.info("Clearing tasks queue");
		queue.clear();
	}

	/**
	 * Unlike enqueueIgnore, a full queue is reported to the caller: add throws
	 * IllegalStateException, which is counted as dropped and rethrown.
	 */
	public void enqueueOrFail(T t) throws IllegalStateException {
		if (logger.isTraceEnabled()) {
			logger.trace("Enqueue task " + t);
		}
		PendingTask<T> pt = new PendingTask<T>();
		pt.submitTS = System.currentTimeMillis();
		pt.payload = t;
		try {
			queue.add(pt);
			DSSMetrics.registry().meter(prefixForMetrics + ".enqueuedTasks").mark();
		} catch (IllegalStateException e) {
			DSSMetrics.registry().meter(prefixForMetrics + ".droppedTasks").mark();
			throw e;
		}
	}

	public void enqueueIgnore(T t) {
		if (logger.isTraceEnabled()) {
			logger.trace("Enqueue task " + t);
		}
		PendingTask<T> pt = new PendingTask<T>();
		pt.submitTS = System.currentTimeMillis();
		pt.payload = t;
		// offer returns false instead of throwing when the queue is full, so the task is silently
		// dropped and only the droppedTasks meter records it.
		boolean enqueued = queue.offer(pt);
		if (enqueued) {
			DSSMetrics.registry().meter(prefixForMetrics + ".enqueuedTasks").mark();
		} else {
			DSSMetrics.registry().meter(prefixForMetrics + ".droppedTasks").mark();
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.pubsub");
}
