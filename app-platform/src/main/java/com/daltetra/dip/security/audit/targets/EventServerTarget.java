/*
 * Forwards audit events to an event server over HTTP from a background thread. The constructor
 * settles the settings, either as given or copied and filled in from the nodes directory. It then
 * picks an API client with or without an API key and starts the sender thread. If the directory
 * has no event server, or that server has no URL, the target becomes a no-op and the thread is
 * never started. handle deep-copies each event onto a bounded queue, and QueueSender drains it,
 * groups events by topic and routing key, and posts one message per group to "/events".
 */
package com.daltetra.dip.security.audit.targets;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.rpc.NoAuthAPIClient;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class EventServerTarget extends AuditTarget {
    private DKULogger logger = DKULogger.getLogger("dku.auditmechanism.eventserver.main");
    private DKULogger queueLogger = DKULogger.getLogger("dku.auditmechanism.eventserver.queue");

    private boolean noop;
    private String instanceName;
    private String nodeType;

    private InternalAPIClient apiClient;
    private final EventServerTargetSettings settings;

    /**
     * Both early returns leave apiClient null and the sender unstarted, which is fine only because
     * handle drops everything while noop is set.
     */
    public EventServerTarget(EventServerTargetSettings inputSettings, @Nullable NodesDirectory directory, @Nullable String nodeType, @Nullable String instanceName) {
        this.instanceName = instanceName;
        this.nodeType = nodeType;

        logger.info("Building an EventServerTarget");
        if (inputSettings.autoconfigureFromNodesDirectory) {
            // The deep copy lets the routing key, URL and auth key below be overwritten without
            // touching the caller's settings object.
            baseSettings = settings = JSON.deepCopy(inputSettings);
            logger.info("Autoconfiguring eventserver target from nodes directory");
            if (directory == null) {
                throw new RuntimeException("The nodes directory is not accessible");
            }
            NodesDirectory.NodeRef currentNode = directory.getCurrentNode();
            if (directory.eventServerNodeId == null) {
                logger.warn("The nodes directory does not have an event server configured, disabling reporting to event server");
                noop = true;
                return;
            }
            NodesDirectory.NodeRef esNode = directory.getById(directory.eventServerNodeId).orElseThrow(() -> new RuntimeException("Event server node not in directory"));
            if (esNode.url == null) {
                logger.warn("The event server node does not (yet) have an URL, disabling reporting to event server");
                noop = true;
                return;
            }
            // Events keep their own routing key, and only those without one get "node-" plus this
            // node's id, for example "node-n1" for node id "n1".
            settings.routingKeyMode = EventServerTargetSettings.RoutingKeyMode.STATIC_IF_MISSING;
            settings.routingKey = "node-" + currentNode.nodeId;
            settings.url = esNode.url;
            settings.authKey = currentNode.eventServerAuthKey;
            logger.info("Done configuring");
        } else {
            baseSettings = settings = inputSettings;
        }
        // isBlank treats null, empty and whitespace-only keys alike, so any of them selects the
        // client without authentication.
        if (StringUtils.isBlank(settings.authKey)) {
            apiClient = new NoAuthAPIClient(settings.url, settings.trustAllSSLCertificates);
        } else {
            apiClient = new APIKeyAuthAPIClient(settings.url, settings.authKey, settings.trustAllSSLCertificates);
        }

        sender.start();
    }

    @Override
    public void handle(AuditObj auditObj) {
        if (noop) {
            logger.debug("EventServer target is not active, dropping audit message");
            return;
        }
        logger.trace(() -> "Main event server target thread handling " + JSON.log(auditObj));

        // The copy is queued because the sender reads it later on another thread, after the caller
        // may have changed the original.
        AuditObj copy = JSON.deepCopy(auditObj);
        // add throws IllegalStateException when the queue is full (capacity
        // dku.eventserver.queue.size, default 500) rather than blocking.
        inQueue.add(copy);
    }

    public void shutdown() throws InterruptedException {
        shutdown = true;
        // join waits at most one second, so this can return while a post is still running; the
        // loop only checks the flag between iterations.
        sender.join(1000);
    }

    /**
     * Field initializers run before the constructor body wherever they appear, so sender and
     * inQueue already exist when the constructor calls start.
     */
    private QueueSender sender = new QueueSender();

    /**
     * volatile so the sender thread sees the flag written by shutdown() on another thread.
     */
    private volatile boolean shutdown;
    private LinkedBlockingQueue<AuditObj> inQueue = new LinkedBlockingQueue<>(DKUApp.getProperty("dku.eventserver.queue.size", 500));
    public class QueueSender extends Thread {
        public void run() {
            final int maxEventsPerDrain = DKUApp.getProperty("dku.eventserver.queue.maxEventsPerDrain", 200);
            queueLogger.info("Sending queue starting");
            while (!shutdown) {
                try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.audit.targets.eventserver.singleLoop")) {
                    AuditObj head = null;
                    try {
                        // The poll waits at most the timeout (default 500 ms), so the shutdown
                        // flag is rechecked at least that often even when idle.
                        head = inQueue.poll(DKUApp.getProperty("dku.eventserver.queue.timeout", 500), TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // An interrupt does not stop the thread; only the shutdown flag ends the
                        // loop.
                        continue;
                    }
                    if (head == null) {
                        continue;
                    }

                    List<AuditObj> objs = new ArrayList<>();
                    objs.add(head);
                    // drainTo adds at most maxEventsPerDrain more, so a pass handles at most 201
                    // events with the defaults (the head plus 200).
                    inQueue.drainTo(objs, maxEventsPerDrain);

                    queueLogger.trace(() -> "Sending " + objs.size() + " events to event server");
                    long before = System.nanoTime();

                    Map<String, JsonObject> eventsPerTopicAndRoutingKey = new HashMap<>();

                    // Try sending batches. But for this, we need to ensure that all events in a batch have the same topic and routing key
                    for (AuditObj obj: objs) {
                        String routingKey = obj.routingKey;
                        // STATIC always overrides the event's key, STATIC_IF_MISSING fills only a
                        // null key, and any other mode keeps the event's key, possibly null.
                        if (settings.routingKeyMode == EventServerTargetSettings.RoutingKeyMode.STATIC) {
                            routingKey = settings.routingKey;
                        } else if (settings.routingKeyMode == EventServerTargetSettings.RoutingKeyMode.STATIC_IF_MISSING && routingKey == null) {
                            routingKey = settings.routingKey;
                        }

                        // The payload is copied so the extra fields below do not change the queued
                        // AuditObj.
                        final JsonObject event = JSON.deepCopy(obj.get());
                        event.addProperty("auditTopic", obj.topic);
                        if (routingKey != null) {
                            event.addProperty("auditRoutingKey", routingKey);
                        }
                        // The node id is read again for each event, and the field is left out when
                        // it is null.
                        String nodeId = DKUApp.getNodeId();
                        if (nodeId != null) {
                            event.addProperty("dssNodeId", nodeId);
                        }
                        event.addProperty("dssInstallId", DKUApp.getInstallId());
                        if (nodeType != null) {
                            event.addProperty("dssNodeType", nodeType);
                        }
                        if (instanceName != null) {
                            event.addProperty("dssNodeName", instanceName);
                        }

                        // The key is a stable serialization of the topic and routing key to use a hashmap
                        final String mapKey = obj.topic + "___DKU___" + routingKey;
                        // The first event of a group creates the envelope {topic, routingKey if
                        // any, events: []}; later events with the same key are only appended. A
                        // null routing key becomes the text "null" in the map key, so all key-less
                        // events of one topic share a group.
                        JsonObject msg = eventsPerTopicAndRoutingKey.get(mapKey);
                        if (msg == null) {
                            msg = new JsonObject();
                            msg.addProperty("topic", obj.topic);
                            if (routingKey != null) {
                                msg.addProperty("routingKey", routingKey);
                            }
                            msg.add("events", new JsonArray());
                            eventsPerTopicAndRoutingKey.put(mapKey, msg);
                        }
                        msg.get("events").getAsJsonArray().add(event);
                    }

                    long prepared = System.nanoTime();

                    if (queueLogger.isTraceEnabled()) {
                        queueLogger.traceV("Splitted %d events into %d sends", objs.size(), eventsPerTopicAndRoutingKey.size());
                    }
                    // Each group is posted on its own, so a failure affects only that group's
                    // events; they are logged and dropped, not requeued.
                    for (JsonObject msg: eventsPerTopicAndRoutingKey.values()) {
                        try (DSSMetrics.TimeCtx tctx2 = DSSMetrics.timeCtx("dku.audit.targets.eventserver.postEvents")) {
                            apiClient.postObject("/events", 30_000, Void.class, msg);
                        } catch (Exception e) {
                            // A refused connection is logged without its stack trace
                            if ((e instanceof ConnectException && "Connection refused".equals(e.getMessage()))
                                    || (e.getCause() instanceof ConnectException && "Connection refused".equals(e.getCause().getMessage()))) {
                                // getMessageWithCauses keeps the cause chain's messages in the
                                // one-line warning.
                                queueLogger.warn("Failed to post events to event server: " + ExceptionUtils.getMessageWithCauses(e));
                            } else {
                                queueLogger.warn("Failed to post events to event server", e);
                            }
                        }
                    }

                    long done = System.nanoTime();
                    if (queueLogger.isTraceEnabled()) {
                        // Nanosecond differences are divided by 1000 to give microseconds, for
                        // example 2,500,000 ns is logged as 2500us.
                        queueLogger.traceV("Sent %d events to event server. Prepare=%dus Send=%dus", objs.size(), (prepared - before) / 1000, (done - prepared) / 1000);
                    }

                    // Both meters are marked whether or not the posts succeeded, counting events
                    // taken from the queue and messages attempted.
                    DSSMetrics.registry().meter("dku.audit.targets.eventserver.processedMessages").mark(objs.size());
                    DSSMetrics.registry().meter("dku.audit.targets.eventserver.processedSends").mark(eventsPerTopicAndRoutingKey.size());
                }
            }
            logger.info("Sender thread shutting down");
        }
    }
}
