/*
 * Process-wide map from channel type to its meta. Registering a type again replaces its meta,
 * getMeta throws an Error for unknown types, and both methods lock the class.
 */
package com.daltetra.dip.integrations;

import com.google.common.collect.Maps;

import java.util.Map;

public class IntegrationChannelsRegistry {
    private static final Map<String, IntegrationChannelMeta> library = Maps.newLinkedHashMap();

    public static synchronized IntegrationChannelMeta getMeta(String type) {
        if(library.containsKey(type)) {
            return library.get(type);
        }
        throw new Error("Unknown messaging channel type " + type);
    }

    public static synchronized void register(IntegrationChannelMeta meta) {
        library.put(meta.getType(), meta);
    }
}
