/*
 * Front end through which code emits audit objects. At startup init builds an AuditDispatcher from
 * the settings provider, and reconfigure forwards new settings to it. emit adds context fields to
 * an object's body, dispatches it, then records it in the buffer service under its topic. The
 * factory methods return EmittableAuditObj, an inner class tied to this service, so a chain built
 * from them can end with emit().
 */
package com.daltetra.dip.security.audit;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.TestFlag;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditTrailService {

    @Autowired
    private IAuditTrailBufferService bufferService;

    @Autowired
    private AuditTrailSettingsProvider settingsProvider;

    private AuditDispatcher dispatcher;

    @VisibleForTesting
    public final static TestFlag skipInit = new TestFlag();

    @PostConstruct
    public void init() throws Exception {
        // With the test flag on, dispatcher stays unset, so emit and reconfigure must not be
        // called in that mode.
        if (skipInit.isActivated())
            return;

        AuditTrailSettings settings = settingsProvider.get();
        dispatcher = new AuditDispatcher(settings);
    }

    public void reconfigure(AuditTrailSettings newSettings) throws IOException, DKUSecurityException {
        dispatcher.reconfigure(newSettings);
    }

    public void emit(AuditObj obj) {
        // Context is written into the body before dispatch, so targets and the buffer see the same
        // fields.
        AuditContextBase.fillWithContext(obj.get());
        dispatcher.dispatch(obj);
        // The topic becomes the buffer supertype, so only objects with topic "allcalls" are hidden
        // by a get that excludes all calls.
        bufferService.add(obj.topic, obj.get());
    }


    public EmittableAuditObj emittable(String topic, String routingKey) {
        EmittableAuditObj ret = new EmittableAuditObj(topic);
        ret.routingKey = routingKey;
        return ret;
    }
    
    /**
     * No routing key is set, so the dispatcher routes it under its null placeholder.
     */
    public EmittableAuditObj generic(String type) {
        return new EmittableAuditObj("generic").with("msgType", type);
    }

    private EmittableAuditObj authFail(String type, String auditRoutingKey) {
        return new EmittableAuditObj("authfail", auditRoutingKey).with("msgType", type);
    }

    /**
     * errorMsg carries the full cause chain of t.
     */
    public EmittableAuditObj failure(String type, Throwable t) {
        return
            new EmittableAuditObj("generic-failure")
                .with("msgType", type)
                .with("result", "failure")
                .with("errorType", t.getClass().getCanonicalName())
                .with("errorMsg", ExceptionUtils.getMessageWithCauses(t))
                ;
    }

    /**
     * The overrides return the subtype so a chain keeps access to emit(); with taking any
     * JsonElement other than a JsonObject, and without, still return AuditObj.
     */
    public class EmittableAuditObj extends AuditObj {
        public EmittableAuditObj(String topic) {
            super(topic);
        }
        public EmittableAuditObj(String topic, String auditRoutingKey) {
            super(topic);
            this.routingKey = auditRoutingKey;
        }
        public EmittableAuditObj with(String key, String val) {
            super.with(key, val);
            return this;
        }
        public EmittableAuditObj with(String key, Number val) {
            super.with(key, val);
            return this;
        }
        public EmittableAuditObj with(String key, boolean val) {
            super.with(key, val);
            return this;
        }
        public EmittableAuditObj with(String key, JsonObject val) {
            super.with(key, val);
            return this;
        }
        public EmittableAuditObj withAll(JsonObject other) {
            super.withAll(other);
            return this;
        }
        /**
         * Goes through the owning service instance, so context filling, dispatch and buffering all
         * apply.
         */
        public void emit() {
            AuditTrailService.this.emit(this);
        }
    }

    /**
     * The payload is merged last, so a payload key named errorType or errorMsg replaces the value
     * set just before.
     */
    public void auditUnauthorizedException(UnauthorizedException ee, String auditRoutingKey) {
        authFail(ee.getType(), auditRoutingKey)
            .with("errorType", ee.getClass().getSimpleName())
            .with("errorMsg", ExceptionUtils.getMessageWithCauses(ee))
            .withAll(ee.getPayload())
            .emit();
    }
    /**
     * Built the same way as the unauthorized case; only the exception type differs.
     */
    public void auditNotAuthenticatedException(NotAuthenticatedException ee, String auditRoutingKey) {
        authFail(ee.getType(), auditRoutingKey)
            .with("errorType", ee.getClass().getSimpleName())
            .with("errorMsg", ExceptionUtils.getMessageWithCauses(ee))
            .withAll(ee.getPayload())
            .emit();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.internal.audit.service");
}
