/*
 * In-process publish/subscribe keyed by event name. publish queues one task per subscribed
 * listener on a single dispatcher thread, so listeners run one at a time in the order their tasks
 * were submitted. Other entry points delay publication until the current write transaction
 * commits, or debounce it by key through a DebounceExecutor shared per interval. The public
 * methods synchronize on the service, which guards both maps. Each dispatch is metered and timed.
 * A handler failure or a leaked transaction is logged and republished as a reflected-event
 * notification, except when the event is itself a reflected event.
 */
package com.daltetra.dip.server.services;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.exceptions.WebSocketException;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DkuPubSubService implements IPubSubService {
    /**
     * One DebounceExecutor per interval, created on first use and shared by every key published
     * with that interval.
     */
    final Map<Integer, DebounceExecutor> debounceExecutors = new HashMap<>();
    /**
     * Maps an event name to its listeners in subscription order; a list is created on the first
     * lookup of a name.
     */
    final Map<String, List<DSSEventListener<?extends DSSEvent>>> listeners = new HashMap<>();
    /**
     * A single thread means handlers never run concurrently, and one slow listener delays every
     * notification queued behind it.
     */
    final ExecutorService dispatcherThread = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("NotificationDispatcher-%d").build());
    static final DKULogger logger = DKULogger.getLogger("dku.pubsub");
    static final DKULogger loggedEventLogger = DKULogger.getLogger("dku.pubsub.loggedEvent");

    public DkuPubSubService() {
        // The gauge reports true while the dispatcher is neither shut down nor terminated.
        DSSMetrics.registry().register("dku.notifications.dispatcher.alive", (Gauge<Boolean>) () -> ! dispatcherThread.isShutdown() && ! dispatcherThread.isTerminated());
    }

    @Override
    public synchronized boolean subscribe(String notificationType, DSSEventListener<? extends DSSEvent> listener) {
        List<DSSEventListener<?extends DSSEvent>> listeners = getListeners(notificationType);
        // Duplicates are found with equals, so the same instance subscribed twice returns false.
        // Two separately created lambdas count as different listeners.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean unsubscribe(String notificationType, DSSEventListener<? extends DSSEvent> listener) {
        List<? extends DSSEventListener<?extends DSSEvent>> listeners = getListeners(notificationType);
        // Returns false when the listener was not subscribed. The list stays in the map even when
        // it becomes empty.
        return listeners.remove(listener);
    }

    public synchronized void publishAfterTransaction(final DSSEvent evt) {
        // Inside a write transaction, publication waits for the commit so listeners see committed
        // state. Otherwise it happens at once.
        if (TransactionContext.hasAttachedRWTransaction()) {
            RWTransactionRef ref = TransactionContext.retrieveWrite();
            ref.onPostCommit(() -> {
                logger.trace(() -> "Deferred event publication after transaction: " + evt.getName());
                publish(evt);
            });
        } else {
            publish(evt);
        }
    }

    public synchronized void publishAfterTransactionWithDebounce(final String key, final DSSEvent evt, final int interval) {
        if (TransactionContext.hasAttachedRWTransaction()) {
            RWTransactionRef ref = TransactionContext.retrieveWrite();
            ref.onPostCommit(() -> {
                logger.trace(() -> "Deferred event publication after transaction (with debounce): " + evt.getName());
                publishWithDebounce(key, evt, interval);
            });
        } else {
            publishWithDebounce(key, evt, interval);
        }
    }

    public synchronized void publishWithDebounce(final String key, final DSSEvent evt, final int interval) {
        // Debouncing by key happens within the executor for one interval. The same key used with
        // two different intervals goes to two executors and is not merged.
        if (!debounceExecutors.containsKey(interval)) {
            debounceExecutors.put(interval, new DebounceExecutor("PubSubService." + interval, interval));
        }
        debounceExecutors.get(interval).addAction(key, () -> publish(evt));
    }

    @Override
    public synchronized void publish(final DSSEvent evt) {
        // These meters count every publish, even when no listener is subscribed to the name.
        DSSMetrics.registry().meter("dku.notifications.publish").mark();
        DSSMetrics.registry().meter("dku.notifications.publish."+evt.getName()).mark();
        try {
            // Push to listeners on the dispatcherThread
            for (DSSEventListener<? extends DSSEvent> listener : getListeners(evt.getName())) {
                // The counters rise when a task is queued and fall when it starts, so they track
                // tasks still waiting.
                DSSMetrics.registry().counter("dku.notifications.queue.size").inc();
                DSSMetrics.registry().counter("dku.notifications.queue."+evt.getName()+".size").inc();
                dispatcherThread.submit(() -> {
                    DSSMetrics.registry().counter("dku.notifications.queue.size").dec();
                    DSSMetrics.registry().counter("dku.notifications.queue."+evt.getName()+".size").dec();
                    // Dots and dollar signs become underscores, so "a.B$1" becomes "a_B_1" and the
                    // listener name adds no extra segments to the dotted metric names.
                    String listenerName = listener.getClass().getName().replace('.', '_').replace('$', '_');

                    // Dispatch is only logged at trace level
                    try (DSSMetrics.TimeCtx ctx0 = DSSMetrics.timeCtx("dku.notifications.process.overall");
                            DSSMetrics.TimeCtx ctx1 = DSSMetrics.timeCtx("dku.notifications.process."+evt.getName());
                            DSSMetrics.TimeCtx ctx2 = DSSMetrics.timeCtx("dku.notifications.process."+evt.getName()+".by."+listenerName)) {
                        if (evt.shouldLog()) {
                            logger.trace(() -> "Async dispatch of " + evt.getName() + " to " + listenerName);
                        }
                        @SuppressWarnings("unchecked")
                        DSSEventListener<DSSEvent> l = (DSSEventListener<DSSEvent>) listener;
                        // The start/end pair times the handler call. Dispatches whose time exceeds
                        // 30 are logged at debug, but only for events that allow logging.
                        DKULogger.startCurrentCall();
                        try {
                            l.on(evt);
                        } finally {
                            long dispatchTime = DKULogger.endCurrentCall();
                            if (evt.shouldLog() && dispatchTime > 30) {
                                logger.debugV("Long dispatch evt=%s listener=%s time=%s", evt.getName(), listenerName, dispatchTime);
                            }
                        }

                        // A transaction still attached to the dispatcher thread after the handler
                        // returns is reported as a leak.
                        if (TransactionContext.hasAttachedTransaction()) {
                            String msg = "Transaction leak in notification handler " + listener.getClass().getCanonicalName()
                                + " for event " + evt.getName();
                            logger.error(msg);
                            // This check stops a reflected event from causing another reflected
                            // event, which would otherwise loop.
                            if (!ReflectedEventEvent.NAME.equals(evt.getName())) {
                                publish(new ReflectedEventEvent(new IReflectedEventsService.ReflectedEvent(msg)));
                            }
                        }
                    } catch (WebSocketException t) {
                        // WebSocket failures are only logged as warnings and are not republished.
                        logger.warn("Notification handling failure (Websocket) " + ExceptionUtils.getMessageWithCauses(t));
                    } catch (Throwable t) {
                        logger.error("Notification handling failure", t);
                        if (!ReflectedEventEvent.NAME.equals(evt.getName())) {
                            publish(new ReflectedEventEvent(new IReflectedEventsService.ReflectedEvent("Notification handling failure", t)));
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Failures while queueing, such as a rejected submit after the executor shuts down,
            // are logged rather than thrown to the publisher.
            logger.error("Failed to publish notification", e);
        }
    }

    /**
     * Not synchronized itself; the callers in this class hold the service lock while the HashMap
     * is used.
     */
    List<DSSEventListener<? extends DSSEvent>> getListeners(String notificationType) {
        return listeners.computeIfAbsent(notificationType, k -> (new ArrayList<>()));
    }

    void logNotification(final String notificationType) {
        // Each call subscribes a new lambda, so calling it twice for the same type logs every
        // event twice.
        subscribe(notificationType, evt -> loggedEventLogger.info("Event: "+notificationType + ":"+JSON.log(evt)));
    }
}
