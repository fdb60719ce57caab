/*
 * Writes each audit event as a JSON log line. The event is copied and tagged with its topic and,
 * when present, its routing key. The logger name comes from the settings suffix and, if enabled,
 * the event's topic.
 */
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class Log4JTarget extends AuditTarget {
    private final DKULogger baseLogger;
    private final Log4JTargetSettings settings;

    public Log4JTarget(Log4JTargetSettings settings) {
        this.settings = settings;
        this.baseSettings = settings;

        if (StringUtils.isNotBlank(settings.loggerSuffix)) {
            // A blank or null suffix falls back to plain "dku.audit"; for example, suffix "web"
            // gives "dku.audit.web".
            baseLogger = DKULogger.getLogger("dku.audit." + settings.loggerSuffix);
        } else {
            baseLogger = DKULogger.getLogger("dku.audit");
        }
    }

    @Override
    public void handle(AuditObj auditObj) {
        // Copies first, so adding the audit fields leaves the JsonObject returned by
        // auditObj.get() unchanged.
        JsonObject event = JSON.deepCopy(auditObj.get());
        event.addProperty("auditTopic", auditObj.topic);
        if (auditObj.routingKey != null) {
            event.addProperty("auditRoutingKey", auditObj.routingKey);
        }

        // The topic logger is looked up per event, so suffix "web" with topic "login" logs to
        // "dku.audit.web.login"; otherwise the constructor's baseLogger is used.
        if (settings.appendTopicToLogger) {
            DKULogger topicLogger = null;
            if (StringUtils.isNotBlank(settings.loggerSuffix)) {
                topicLogger = DKULogger.getLogger("dku.audit." + settings.loggerSuffix + "." + auditObj.topic);
            } else {
                topicLogger = DKULogger.getLogger("dku.audit." + auditObj.topic);
            }
            topicLogger.info(JSON.log(event));
        } else {
            baseLogger.info(JSON.log(event));
        }
    }
}
