/*
 * Settings for sending audit events to an event server. They hold an endpoint URL and key, or a
 * flag to autoconfigure from a nodes directory, along with TLS certificate handling and a
 * routing-key mode with its static key. equals and hashCode extend the base comparison with all of
 * these fields.
 */
package com.daltetra.dip.security.audit.model;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public class EventServerTargetSettings extends AuditTrailTargetSettings {
    public static final String TYPE = "EVENT_SERVER";

    public boolean autoconfigureFromNodesDirectory;

    public String url;
    public String authKey;
    public boolean trustAllSSLCertificates = false;

    static public enum RoutingKeyMode {
        FROM_MESSAGE,
        STATIC,
        STATIC_IF_MISSING
    }
    /**
     * Defaults to FROM_MESSAGE; routingKey is a separate field and takes part in equality whatever
     * the mode.
     */
    public RoutingKeyMode routingKeyMode = RoutingKeyMode.FROM_MESSAGE;
    public String routingKey;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Runs the base check, so two targets with the same connection fields but different topic
        // or routing-key filters are not equal.
        if (!super.equals(o)) return false;
        EventServerTargetSettings that = (EventServerTargetSettings) o;
        return autoconfigureFromNodesDirectory == that.autoconfigureFromNodesDirectory &&
                trustAllSSLCertificates == that.trustAllSSLCertificates &&
                Objects.equals(url, that.url) &&
                Objects.equals(authKey, that.authKey) &&
                routingKeyMode == that.routingKeyMode &&
                Objects.equals(routingKey, that.routingKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), autoconfigureFromNodesDirectory, url, authKey, trustAllSSLCertificates, routingKeyMode, routingKey);
    }
}
