/*
 * Audit target settings naming a Kafka connection and the topic to write to.
 */
package com.daltetra.dip.security.audit.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class KafkaTargetSettings extends AuditTrailTargetSettings {
    public static final String TYPE = "KAFKA";

    public String connection;
    public String topic;
}
