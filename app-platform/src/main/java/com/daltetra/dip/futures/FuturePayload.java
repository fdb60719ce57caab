/*
 * Describes what a background job acts on: an action string, a display name, a list of targets
 * naming project objects, and an optional map of extra values. Instances are built by newSimple or
 * the no-argument constructor and then filled in through public fields or the chaining withExtra,
 * while each target can be tagged through withPart.
 */
package com.daltetra.dip.futures;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class FuturePayload {
    public static class FuturePayloadTarget {
        @Nullable final public String projectKey;
        @Nullable final public String objectId;
        @Nullable final public String name;
        @Nullable final public String subType;
        @Nullable final public String objectType;
        public String part;
        
        public FuturePayloadTarget(@Nullable String projectKey, @Nullable String objectId, @Nullable String name, @Nullable String subType, @Nullable String objectType) {
            this.objectType = objectType;
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.name = name;
            this.subType = subType;
        }
        
        public FuturePayloadTarget(@Nullable String projectKey, @Nullable String objectId, @Nullable String name, @Nullable String objectType) {
            this.objectType = objectType;
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.name = name;
            this.subType = null;
        }
        
        public FuturePayloadTarget(@Nullable String projectKey, @Nullable String objectType) {
            this.objectType = objectType;
            this.projectKey = projectKey;
            this.objectId = null;
            this.name = null;
            this.subType = null;
        }
        
        /**
         * Mutates this target and returns it, so the same instance can be tagged inline where it
         * is added to a list.
         */
        public FuturePayloadTarget withPart(String part) {
            this.part = part;
            return this;
        }
        
    }
    
    public String action;
    @Nonnull public List<FuturePayloadTarget> targets = Lists.newArrayList();
    public String displayName;
    public Map<String, Object> extras;

    public FuturePayload() {

    }

    /**
     * Reads the project key from the first target only; with no targets it returns null, and a
     * first target built without a key also gives null.
     */
    @Nullable
    public String getProjectKey() {
        if (targets.size() == 0) return null;
        return targets.get(0).projectKey;
    }

    public static FuturePayload newSimple(String actionType, String displayName) {
        FuturePayload fp = new FuturePayload();
        fp.action = actionType;
        fp.displayName = displayName;
        return fp;
    }

    /**
     * The map is created on first use, so extras stays null until an extra is added; adding the
     * same key twice keeps the later value.
     */
    public FuturePayload withExtra(String key, Object value) {
        if (extras == null) {
            extras = Maps.newHashMap();
        }
        extras.put(key, value);
        return this;
    }
}
