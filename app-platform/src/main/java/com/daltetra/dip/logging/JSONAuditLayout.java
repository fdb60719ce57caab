/*
 * Turns each log4j event into one line of JSON for the audit log: timestamp, logger, severity, the
 * message, an optional call time and the MDC entries. format builds a JSONObject step by step. It
 * first stores the message as plain text, then replaces it with a parsed object when the text,
 * after any call-time prefix is stripped, is valid JSON. The event's throwable is never written,
 * and ignoresThrowable reports that to log4j.
 */
package com.daltetra.dip.logging;

import com.daltetra.dip.classpathfix.DKULongs;
import com.daltetra.dip.utils.DKUDateUtils;

import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.log4j.Layout;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats log entries as JSON with predefined attributes
 * designed for the audit log
 *
 */
public class JSONAuditLayout extends Layout {

    @Override
    public void activateOptions() {

    }

    /**
     * Matches a leading call-time prefix such as "[ct: 1532] " and captures the digits; the digit
     * group may be empty.
     */
    private java.util.regex.Pattern pattern = Pattern.compile("\\[ct: ([0-9]*)\\] ");

    @Override
    public String format(LoggingEvent evt) {
        JSONObject object = new JSONObject();
        try {
            object.put("timestamp", DKUDateUtils.isoFormatLocal(evt.timeStamp));
            object.put("logger", evt.getLoggerName());
            object.put("severity", evt.getLevel().toString());
            // A null message becomes "{}", which the parse below turns into an empty JSON object.
            String msg = evt.getMessage() == null ? "{}" : evt.getMessage().toString();
            object.put("message", msg);

            // Example: "[ct: 42] {\"auditTopic\":\"x\"}" gives callTime 42 and leaves the JSON
            // text for the parse below, which sets topic "x".
            if(msg.startsWith("[ct")) {
                java.util.regex.Matcher m = pattern.matcher(msg);
                if(m.find()) {
                    String ct = m.group(1);
                    msg = m.replaceAll("");
                    object.put("callTime", DKULongs.tryParse(ct));
                }
            }

            // Non-JSON messages keep the plain-text "message" stored above, including any
            // call-time prefix; the parse error goes to stderr and formatting carries on.
            try {
                JSONObject jo = new JSONObject(msg);
                if (jo.has("auditTopic"))
                    object.put("topic", jo.getString("auditTopic"));
                object.put("message", jo);
            } catch (Exception e) {
                System.err.println("Failed to parse JSON payload from message: " + msg);
                e.printStackTrace();
            }

            JSONObject mdc = new JSONObject();

             if(MDC.getContext() != null) {
                 for(Object _k : Collections.list(MDC.getContext().keys())) {
                    if(_k != null && _k.toString() != null &&
                            !_k.toString().startsWith("_")) { // Skip underscore-prefixed keys
                        mdc.put(_k.toString(), MDC.get(_k.toString()).toString());
                    }
                }
                 object.put("mdc", mdc);
             }
            return object.toString() + "\n";
        } catch (JSONException e) {
            System.err.println("Failed to format message");
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean ignoresThrowable() {
        return true;
    }

}
