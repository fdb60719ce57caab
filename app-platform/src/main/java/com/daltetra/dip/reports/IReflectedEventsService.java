/*
 * Declares a sink for events that carry a message, an optional wrapped error and a JSON payload.
 * Each event is stamped with the time its object was created.
 */
package com.daltetra.dip.reports;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.utils.DKUDateUtils;
import com.google.gson.JsonObject;

import java.io.IOException;

public interface IReflectedEventsService {
    public void publish(ReflectedEvent event) throws IOException;

    public static class ReflectedEvent {
        public ReflectedEvent() {}
        public ReflectedEvent(String message) {
            this.message = message;
        }
        public ReflectedEvent(String message, Throwable e) {
            this.message = message;
            // The wrapped error's message gets the event message as a prefix, joined by a colon
            // and a space, so the error reads on its own.
            this.exception = new APIError(e);
            this.exception.message = message + ": " + this.exception.message;
        }
        public ReflectedEvent(String message, JsonObject payload) {
            this.message = message;
            this.payload = payload;
        }

        /**
         * Field initializers run before every constructor body, so each event gets the local
         * creation time in the file-friendly ISO form.
         */
        public String time = DKUDateUtils.isoFormatFileFriendlyLocalNow();
        public APIError exception;
        /**
         * Starts as an empty object. The payload constructor replaces it with whatever object is
         * passed, including null.
         */
        public JsonObject payload = new JsonObject();
        public String message;
    }
}
