/*
 * Lets an API resource expose identifying key/values; the default formatter renders them as JSON
 * and inserts ",..." before the last character, so {"id":1} becomes {"id":1,...}.
 */
package com.daltetra.dip.logging;

import com.daltetra.dip.utils.JSON;

import java.util.Map;

/**
 * Identifies a resource being handled by the API
 *
 */
public interface LoggableAPIResource {

    public Map<String, Object> getLoggableIdentifiers();

    public default String getFormattedLoggableIdentifier() {
        StringBuilder sb = new StringBuilder(JSON.json(getLoggableIdentifiers()));
        sb.insert(sb.length()-1, ",...");
        return sb.toString();
    }
}
