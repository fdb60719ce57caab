/*
 * Keeps per-thread audit details for the current call (client and forwarded IPs, auth context,
 * call path and custom key/values) and copies them into JSON audit records. Request handling fills
 * the holder through setIPInfo, setAuthContext, setPath and addCustom, each of which creates the
 * holder on first use. Audit writers later call fillWithContext on the same thread. Because the
 * data lives in a ThreadLocal, reset must be called when a pooled thread finishes, or the next
 * call on that thread inherits stale values.
 */
package com.daltetra.common.audit;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.UpgradeRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class AuditContextBase {
    /**
     * Mutable holder for one thread's audit data; custom starts as an empty object, so the copy
     * loop in fillWithContext has no null to guard against.
     */
    public static class AuditContextData {
        public String path;
        public String clientIP;
        public String originalIP;
        public String xForwardedFor;
        public AuthCtx authCtx;
        public JsonObject custom = new JsonObject();
    }

    public static AuditContextData getContextData() {
        return contextHolder.get();
    }

    public static void setContextData(AuditContextData contextData) {
        contextHolder.set(contextData);
    }

    /**
     * Does nothing when no data was set on this thread, and copies only non-null fields.
     */
    public static void fillWithContext(JsonObject obj) {
        AuditContextData ctx = contextHolder.get();
        if (ctx == null) {
            return;
        }
        if (ctx.clientIP != null) {
            obj.addProperty("clientIP", ctx.clientIP);
        }
        if (ctx.originalIP != null) {
            obj.addProperty("originalIP", ctx.originalIP);
        }
        if (ctx.xForwardedFor != null) {
            obj.addProperty("xForwardedFor", ctx.xForwardedFor);
        }
        fillAuthCtx(ctx.authCtx, obj);
        if (ctx.path != null) {
            obj.addProperty("callPath", ctx.path);
        }
        // Custom entries are added last, and JsonObject.add replaces existing members, so a custom
        // key such as "clientIP" overrides the built-in value.
        for (Map.Entry<String, JsonElement> elt : ctx.custom.entrySet()) {
            obj.add(elt.getKey(), elt.getValue());
        }
    }

    /**
     * Writes nothing for a null authCtx; the authVia array is written only when the via list is
     * non-empty.
     */
    public static void fillAuthCtx(AuthCtx authCtx, JsonObject obj) {
        if (authCtx != null) {
            obj.addProperty("authUser", authCtx.getIdentifier());
            obj.addProperty("authSource", authCtx.getAuthSource().toString());
            APIKeyBase apiKey = authCtx.getApiKey();
            if (apiKey != null) {
                // The managed flag is written only when true, so its absence means false.
                if (apiKey.isManagedKey()) obj.addProperty(AUDIT_LOG_REF_API_KEY_IS_MANAGED, true);
                if (StringUtils.isNotBlank(apiKey.label)) obj.addProperty(AUDIT_LOG_REF_API_KEY_LABEL, apiKey.label);
            }
            if (!authCtx.getVia().isEmpty()) {
                JsonArray arr = new JsonArray();
                for (String via : authCtx.getVia()) {
                    arr.add(new JsonPrimitive(via));
                }
                obj.add("authVia", arr);
            }
        }
    }

    public static void reset() {
        contextHolder.set(null);
    }

    /**
     * Fields are overwritten but never cleared, so a value set earlier on this thread survives
     * when its header is missing.
     */
    public static void setIPInfo(HttpServletRequest request) {
        if (contextHolder.get() == null) {
            contextHolder.set(new AuditContextData());
        }

        AuditContextData ctx = contextHolder.get();

        // The remote address is the default, and the nginx client-IP header overrides it when
        // present.
        ctx.clientIP = request.getRemoteAddr();

        if (request.getHeader("x-dss-nginx-client-ip") != null) {
            ctx.clientIP = request.getHeader("x-dss-nginx-client-ip");
        }

        if (request.getHeader("X-Forwarded-For") != null) {
            String xff = request.getHeader("X-Forwarded-For");
            // The original IP is the first, trimmed, entry of X-Forwarded-For, so "A, B" gives
            // "A", while the whole raw header is kept in xForwardedFor.
            String[] chunks = StringUtils.split(xff, ",");
            ctx.originalIP = chunks[0].trim();
            ctx.xForwardedFor = xff;

        } else if (request.getHeader("X-Real-IP") != null) {
            ctx.originalIP = request.getHeader("X-Real-IP");
        }
    }

    /**
     * Unlike the servlet variant, this one has no remote-address fallback and does not read
     * X-Real-IP.
     */
    public static void setIPInfo(UpgradeRequest request) {
        if (contextHolder.get() == null) {
            contextHolder.set(new AuditContextData());
        }

        AuditContextData ctx = contextHolder.get();

        if (request.getHeader("x-dss-nginx-client-ip") != null) {
            ctx.clientIP = request.getHeader("x-dss-nginx-client-ip");
        }

        if (request.getHeader("X-Forwarded-For") != null) {
            String xff = request.getHeader("X-Forwarded-For");
            String[] chunks = StringUtils.split(xff, ",");
            ctx.originalIP = chunks[0].trim();
            ctx.xForwardedFor = xff;

        }
    }

    public static void setAuthContext(AuthCtx authCtx) {
        if (contextHolder.get() == null) {
            contextHolder.set(new AuditContextData());
        }

        AuditContextData ctx = contextHolder.get();
        // The holder is created before the check, so a null argument leaves an empty holder and
        // throws IllegalArgumentException.
        Validate.notNull(authCtx);
        ctx.authCtx = authCtx;
    }

    /**
     * Returns null until setAuthContext runs; as a side effect it creates an empty holder.
     */
    public static AuthCtx getAuthContext() {
        if (contextHolder.get() == null) {
            contextHolder.set(new AuditContextData());
        }

        AuditContextData ctx = contextHolder.get();

        return ctx.authCtx;
    }

    public static void setPath(String path) {
        if (contextHolder.get() == null) {
            contextHolder.set(new AuditContextData());
        }

        AuditContextData ctx = contextHolder.get();
        ctx.path = path;
    }

    public static void addCustom(String key, String value) {
        if (contextHolder.get() == null) {
            contextHolder.set(new AuditContextData());
        }

        AuditContextData ctx = contextHolder.get();
        // Gson stores a null value as JsonNull, and a repeated key replaces the earlier value.
        ctx.custom.addProperty(key, value);
    }

    public static JsonObject getCustom(String key) {
        if (contextHolder.get() == null) {
            contextHolder.set(new AuditContextData());
        }

        AuditContextData ctx = contextHolder.get();
        // Returns the live shared object, so changes made to it show up in later fillWithContext
        // output.
        return ctx.custom;
    }

    /**
     * Has no initial value, so get returns null until one of the setters creates the holder.
     */
    private static ThreadLocal<AuditContextData> contextHolder = new ThreadLocal<AuditContextData>();

    /**
     * Property names that fillAuthCtx writes for API-key details.
     */
    public static final String AUDIT_LOG_REF_API_KEY_IS_MANAGED = "authIsManagedKey";
    public static final String AUDIT_LOG_REF_API_KEY_LABEL = "apiKeyLabel";
}
