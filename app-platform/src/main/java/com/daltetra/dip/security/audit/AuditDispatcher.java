/*
 * Routes each audit object to a set of targets that is rebuilt from settings on demand.
 * reconfigure shuts down and drops every current target, then builds one target per settings entry
 * through the IAuditTrailTargetFactory bean. dispatch sends an object only to targets whose topic
 * and routing-key filters accept it. Both methods lock the dispatcher instance, so a dispatch
 * never sees a half-rebuilt target list. Target failures are logged and counted in metrics, never
 * thrown to the caller.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.daltetra.dip.security.audit.targets.EventServerTarget;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AuditDispatcher {

    private AuditTrailSettings settings;

    public AuditDispatcher(AuditTrailSettings settings) throws IOException, DKUSecurityException {
        // Field initializers run before this body, so targets is already an empty list when
        // reconfigure iterates it here.
        reconfigure(settings);
    }

    private List<AuditTarget> targets = new ArrayList<AuditTarget>();

    public synchronized void reconfigure(AuditTrailSettings newSettings) throws IOException, DKUSecurityException {
        logger.info("Configuring audit dispatcher: " + JSON.log(newSettings));

        // Old targets are shut down before new ones are built, so for a moment no target is
        // active; the lock keeps dispatch from running in that gap.
        for(AuditTarget target : targets) {
            try {
                logger.info("Stopping previous target: " + target);
                target.shutdown();
            } catch (Exception e) {
                logger.warn("Failed to properly shutdown previous target", e);
            }
        }
        targets.clear();

        for (AuditTrailTargetSettings atts : newSettings.targets) {
            try {
                // A failing build is logged and skipped, so the dispatcher keeps running with the
                // targets that did build; the factory is looked up again for each entry.
                targets.add(SpringUtils.getBean(IAuditTrailTargetFactory.class).build(atts));
            } catch (Exception exc) {
                logger.error("Fail to add target settings " + atts.getClass().getName(), exc);
            }
        }

        // Recorded after the build loop, even when some targets failed to build.
        settings = newSettings;
    }

    public synchronized void dispatch(AuditObj obj) {
        if (logger.isTraceEnabled()) {
            logger.traceV("Dispatching obj t=%s rk=%s data=%s", obj.topic, obj.routingKey, JSON.log(obj.get()));
        }
        // Marked once per call, before filtering, so it counts dispatched objects, not deliveries;
        // an object matching no target still counts.
        DSSMetrics.registry().meter("dku.audit.dispatcher.dispatchedMessages").mark();

        // Placeholders keep null out of the contains checks, so a null topic or routing key passes
        // only targets set to ALL or listing the placeholder itself.
        String objTopic = obj.topic;
        if (objTopic == null)
            objTopic = "??UnknownTopic??";
        String objRoutingKey = obj.routingKey;
        if (objRoutingKey == null)
        	objRoutingKey = "__Routed_Nowhere__";

        for (AuditTarget target : targets) {
            AuditTrailTargetSettings ats = target.getSettings();
            // A target must pass both filters. For example, topic "generic" reaches a target with
            // topicsFiltering not ALL and topics ["authfail"] only if "generic" is in that list;
            // it does not, so the target is skipped.
            if (ats.topicsFiltering != TopicsFiltering.ALL && !ats.topics.contains(objTopic))
                continue;
            if (ats.routingKeysFiltering != RoutingKeyFiltering.ALL && !ats.routingKeys.contains(objRoutingKey))
            	continue;
            
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace("Dispatching on " + target);
                }
                // Runs under the dispatcher lock, so a slow target delays every other dispatch and
                // any reconfigure.
                target.handle(obj);
            } catch (IllegalStateException e) {
                // The exception is caught and the object is ignored
                logger.warn("Failed dispatching audit message to " + target + ": " + ExceptionUtils.getMessageWithCauses(e));
                // IllegalStateException is logged with its message chain only, other exceptions
                // with a stack trace; both mark a per-target meter named, for a class FooTarget,
                // dku.audit.targets.FooTarget.droppedMessages, or eventserver for
                // EventServerTarget.
                String nameForMetrics = target instanceof EventServerTarget ? "eventserver" : target.getClass().getSimpleName();
                DSSMetrics.registry().meter("dku.audit.targets." + nameForMetrics + ".droppedMessages").mark();
            } catch (Exception e) {
                // The exception is caught and the object is ignored
                logger.warn("Failed dispatching audit message to " + target, e);
                String nameForMetrics = target instanceof EventServerTarget ? "eventserver" : target.getClass().getSimpleName();
                DSSMetrics.registry().meter("dku.audit.targets." + nameForMetrics + ".droppedMessages").mark();
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.auditmechanism.dispatcher");
}
