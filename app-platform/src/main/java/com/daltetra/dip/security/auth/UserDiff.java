package com.daltetra.dip.security.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

public class UserDiff {
    private static final List<String> OBFUSCATED_FIELDS = List.of("password", "credentials", "trialToken", "secrets");

    private JsonObject diff = new JsonObject();

    public JsonObject getDiff() {
        return diff;
    }

    public void addChange(String field, JsonElement oldValue, JsonElement newValue) {
        JsonObject change = new JsonObject();
        change.add("oldValue", oldValue);
        change.add("newValue", newValue);
        diff.add(field, change);
    }

    public void addObfuscatedChange(String field) {
        JsonObject change = new JsonObject();
        // Both sides are masked, so the diff shows only that the field changed.
        change.add("oldValue", new JsonPrimitive("xxxx"));
        change.add("newValue", new JsonPrimitive("xxxx"));
        diff.add(field, change);
    }

    @Override
    public String toString() {
        return diff.toString();
    }

    public static UserDiff calculateDiff(JsonObject oldUser, JsonObject newUser) {
        UserDiff userDiff = new UserDiff();

        for (Map.Entry<String, JsonElement> entry : oldUser.entrySet()) {
            String key = entry.getKey();
            JsonElement oldValue = entry.getValue();
            JsonElement newValue = newUser.get(key);

            // A key is skipped only when it exists in both objects with equal values. A key
            // missing from newUser gets a null newValue, which JsonObject.add stores as JSON null;
            // for example old {"email":"a"} and new {} give email: "a" to null.
            if (newUser.has(key) && oldValue.equals(newValue)) continue;
            if (OBFUSCATED_FIELDS.contains(key)) userDiff.addObfuscatedChange(key);
            else userDiff.addChange(key, oldValue, newValue);
        }

        // This pass looks only at keys absent from oldUser, so keys present in both are never
        // recorded twice.
        for (Map.Entry<String, JsonElement> entry : newUser.entrySet()) {
            String key = entry.getKey();
            if (!oldUser.has(key)) {
                if (OBFUSCATED_FIELDS.contains(key)) userDiff.addObfuscatedChange(key);
                else userDiff.addChange(key, null, entry.getValue());
            }
        }

        return userDiff;
    }
}
