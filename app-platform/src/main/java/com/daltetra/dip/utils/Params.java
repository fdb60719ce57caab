package com.daltetra.dip.utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * String key/value parameters with typed getters. For the typed getters, an absent or blank value
 * gives the default; a present value is parsed (booleans: "true" ignoring case and surrounding
 * spaces, anything else is false; numbers: NumberFormatException when invalid).
 */
public class Params {
    /**
     * ConcurrentHashMap rejects nulls; add removes on a null value so none reaches put, but a null
     * key still throws NullPointerException.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public Params() {
    }

    /** Copies the given values (null values are dropped) */
    public Params(Map<String, String> values) {
        if (values != null) values.forEach(this::add);
    }

    /** Sets a value; a null value removes the key */
    public void add(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** Read-only view of all the values */
    public Map<String, String> getAll() {
        // A view, not a copy: later add calls show through it.
        return Collections.unmodifiableMap(values);
    }

    /** The value, or null when absent */
    public String getParam(String key) {
        return values.get(key);
    }

    /** The value, or defaultValue when absent */
    public String getParam(String key, String defaultValue) {
        String v = values.get(key);
        return v == null ? defaultValue : v;
    }

    /** The value; IllegalArgumentException when absent or empty */
    public String getNonEmptyMandParam(String key) {
        String v = values.get(key);
        // Unlike the typed getters, a value of only spaces counts as present here.
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException("Mandatory parameter '" + key + "' is missing or empty");
        }
        return v;
    }

    public boolean getBoolParam(String key, boolean defaultValue) {
        String v = getTrimmed(key);
        // "yes" or "1" gives false, not the default.
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public int getIntParam(String key, int defaultValue) {
        String v = getTrimmed(key);
        // " 12 " gives 12 after trimming; "1.5" or a value beyond Integer.MAX_VALUE throws
        // NumberFormatException.
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    /** IllegalArgumentException when absent or blank */
    public int getIntParam(String key) {
        String v = getTrimmed(key);
        if (v == null) throw new IllegalArgumentException("Mandatory parameter '" + key + "' is missing");
        return Integer.parseInt(v);
    }

    public long getLongParam(String key, long defaultValue) {
        String v = getTrimmed(key);
        return v == null ? defaultValue : Long.parseLong(v);
    }

    private String getTrimmed(String key) {
        String v = values.get(key);
        if (v == null) return null;
        v = v.trim();
        // Treating a blank value as absent is what makes the typed getters fall back to their
        // default.
        return v.isEmpty() ? null : v;
    }
}
