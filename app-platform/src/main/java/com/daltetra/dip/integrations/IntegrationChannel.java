/*
 * Describes one configured integration channel (a type key, an id, a typed parameters object and a
 * permission list) and converts it to and from JSON through its own Gson adapter. Both directions
 * use the type string to look up the registered meta in IntegrationChannelsRegistry and learn
 * which concrete IntegrationChannelParams class the configuration uses. A channel type must
 * therefore be registered before such a channel is read or written.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

@UIModel
@JsonAdapter(IntegrationChannel.IntegrationChannelAdapter.class)
public class IntegrationChannel {
    public String type;

    public String id;

    public IntegrationChannelParams configuration;

    /**
     * This default applies when a channel is built in code, or read from JSON with no
     * "permissions" key. It holds one item built with a null first argument and the
     * "$$ALL_USERS$$" marker, flagged with withCanUse. The singleton list is immutable, so replace
     * it through withPermissions instead of adding to it.
     */
    public List<IntegrationChannelPermissionsService.IntegrationChannelPermissionItem> permissions = Collections.singletonList(
            new IntegrationChannelPermissionsService.IntegrationChannelPermissionItem(null, "$$ALL_USERS$$").withCanUse()
    );

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public IntegrationChannelParams getConfiguration() {
        return configuration;
    }

    /**
     * A null configuration gives null; a configuration of another class throws ClassCastException.
     */
    public <T extends IntegrationChannelParams> T getConfigurationAs(Class<T> clazz) {
        return clazz.cast(configuration);
    }

    public IntegrationChannel withType(String type) {
        this.type = type;
        return this;
    }

    public IntegrationChannel withId(String id) {
        this.id = id;
        return this;
    }

    public IntegrationChannel withConfiguration(IntegrationChannelParams configuration) {
        this.configuration = configuration;
        return this;
    }

    public IntegrationChannel withPermissions(List<IntegrationChannelPermissionsService.IntegrationChannelPermissionItem> permissions) {
        this.permissions = permissions;
        return this;
    }

    public static void registerAdapter() {
        JSON.registerAdapter(IntegrationChannel.class, new IntegrationChannelAdapter());
    }

    static class IntegrationChannelAdapter implements JSON.Adapter<IntegrationChannel> {
        @Override
        public IntegrationChannel deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
            JsonObject jsonObj = json.getAsJsonObject();
            IntegrationChannel integrationChannel = new IntegrationChannel();

            // The type is read first and is required, because it picks the configuration class
            // below. A missing "type" key makes get return null and getAsString fail.
            integrationChannel = integrationChannel.withType(jsonObj.get("type").getAsString());

            JsonElement jsonId = jsonObj.get("id");
            if (jsonId != null) {
                integrationChannel = integrationChannel.withId(jsonId.getAsString());
            }

            JsonElement jsonParams = jsonObj.get("configuration");
            if (jsonParams != null) {
                // An unregistered type makes getMeta throw an Error instead of skipping the
                // configuration.
                integrationChannel = integrationChannel.withConfiguration(
                        ctx.deserialize(jsonParams, IntegrationChannelsRegistry.getMeta(integrationChannel.type).paramsClass()));
            }
            JsonElement jsonPermissions = jsonObj.get("permissions");
            if (jsonPermissions != null) {
                integrationChannel.permissions = ctx.deserialize(jsonPermissions, new TypeToken<List<IntegrationChannelPermissionsService.IntegrationChannelPermissionItem>>(){}.getType());
            }
            return integrationChannel;
        }

        @Override
        public JsonElement serialize(IntegrationChannel integrationChannel, Type type, JsonSerializationContext ctx) {
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("id", integrationChannel.id);
            jsonObj.addProperty("type", integrationChannel.getType());

            if(integrationChannel.getConfiguration() != null) {
                jsonObj.add("configuration", ctx.serialize(integrationChannel.getConfiguration(),
                        IntegrationChannelsRegistry.getMeta(integrationChannel.type).paramsClass()));
            }
            // Permissions are always written, including the default list, so they survive a round
            // trip.
            jsonObj.add("permissions", ctx.serialize(integrationChannel.permissions));
            return jsonObj;
        }
    }
}
