/*
 * Holds one audit message: a topic, an optional routing key and a JSON body. The with, withAll and
 * without methods change the body in place and return this for chaining. get hands out the live
 * body, which callers fill further. Equality compares the topic and body only.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.dss.shadelib.com.google.common.base.Objects;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class AuditObj {
    public String topic;
    public String routingKey;
    private JsonObject o = new JsonObject();

    @SuppressWarnings("unused")
    private AuditObj() {}

    public AuditObj(String topic) {
        this.topic = topic;
    }

    /**
     * msgType is stored as an ordinary body property, not as a field.
     */
    public AuditObj(String topic, String msgType) {
        this.topic = topic;
        with("msgType", msgType);
    }

    /**
     * A key that is already present is overwritten, so the last value set for a key wins.
     */
    public AuditObj with(String key, String val) {
        o.addProperty(key, val);
        return this;
    }

    public AuditObj with(String key, Number val) {
        o.addProperty(key, val);
        return this;
    }

    public AuditObj with(String key, boolean val) {
        o.addProperty(key, val);
        return this;
    }

    public AuditObj with(String key, JsonElement val) {
        o.add(key, val);
        return this;
    }

    /**
     * Entries from other replace same-named keys already in the body.
     */
    public AuditObj withAll(JsonObject other) {
        for (Map.Entry<String, JsonElement> e : other.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return this;
    }

    /**
     * Keys that are absent are ignored.
     */
    public AuditObj without(String...keys) {
        for (String key: keys) {
            o.remove(key);
        }
        return this;
    }

    /**
     * With no keys given, the loop is skipped and the result is true.
     */
    public boolean has(String...keys) {
        for (String key: keys) {
            if (!o.has(key)) {
                return false;
            }
        }
        return true;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Returns the body itself, not a copy; changes through it alter this object.
     */
    public JsonObject get() {
        return o;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof AuditObj)) {
            return false;
        }
        AuditObj that = (AuditObj)other;
        // routingKey is left out, so two objects differing only in routing key are equal.
        return Objects.equal(that.getTopic(), this.getTopic()) &&
                    Objects.equal(that.get(), this.get());
    }

    @Override
    public String toString() {
        return "AuditObj{" +
                "topic='" + topic + '\'' +
                ", routingKey='" + routingKey + '\'' +
                ", o=" + o +
                '}';
    }
}
