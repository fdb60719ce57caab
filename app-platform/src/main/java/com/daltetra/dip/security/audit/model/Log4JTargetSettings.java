/*
 * Logging target settings: an optional logger-name suffix, and whether each event's topic is
 * appended to it.
 */
package com.daltetra.dip.security.audit.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class Log4JTargetSettings extends AuditTrailTargetSettings {
    public static final String TYPE = "LOG4J";

    public String loggerSuffix;
    public boolean appendTopicToLogger = true;
}
