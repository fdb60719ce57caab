/*
 * Builds a JSON record of field-level changes between two JSON objects describing a group.
 * calculateDiff walks the old object for changed or removed keys, then the new object for added
 * keys. It stores each change as an object with oldValue and newValue under the key name in one
 * shared JsonObject.
 */
package com.daltetra.dip.security.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

public class GroupDiff {

    /**
     * Keys in this list get both values masked as "xxxx" in the diff; with the list empty,
     * calculateDiff records real values for every key.
     */
    private static final List<String> OBFUSCATED_FIELDS = List.of();

    private JsonObject diff;

    public GroupDiff() {
        this.diff = new JsonObject();
    }

    public JsonObject getDiff() {
        return diff;
    }

    public void addChange(String field, JsonElement oldValue, JsonElement newValue) {
        JsonObject change = new JsonObject();
        // Gson stores a null argument as JsonNull, so a removed or added key shows null on the
        // missing side.
        change.add("oldValue", oldValue);
        change.add("newValue", newValue);
        diff.add(field, change);
    }

    public void addObfuscatedChange(String field) {
        JsonObject change = new JsonObject();
        change.add("oldValue", new JsonPrimitive("xxxx"));
        change.add("newValue", new JsonPrimitive("xxxx"));
        diff.add(field, change);
    }

    @Override
    public String toString() {
        return this.diff.toString();
    }

    /**
     * Example: old {a:1,b:2,d:5} and new {a:1,b:3,c:4} give b {2→3} and d {5→null} from the first
     * loop, then c {null→4} from the second, while a is skipped as unchanged.
     */
    public static GroupDiff calculateDiff(JsonObject oldGroup, JsonObject newGroup) {
        GroupDiff groupDiff = new GroupDiff();

        // Iterate over old group
        for(Map.Entry<String, JsonElement> entry : oldGroup.entrySet()) {
            String key = entry.getKey();
            JsonElement oldValue = entry.getValue();
            JsonElement newValue = newGroup.get(key);

            // Skip the key if it exists in the new group with the same value
            if(newGroup.has(key) && oldValue.equals(newValue)) {
                continue;
            }
            if(OBFUSCATED_FIELDS.contains(key)) {
                groupDiff.addObfuscatedChange(key);
            } else {
                groupDiff.addChange(key, oldValue, newValue);
            }
        }

        // Check for new fields in the new group
        for(Map.Entry<String, JsonElement> entry : newGroup.entrySet()) {
            String key = entry.getKey();
            // Check if the key exists in the old group
            if(!oldGroup.has(key)) {
                if(OBFUSCATED_FIELDS.contains(key)) {
                    groupDiff.addObfuscatedChange(key);
                } else {
                    groupDiff.addChange(key, null, entry.getValue());
                }
            }
        }

        return groupDiff;
    }

}
