/*
 * Holds optional group, login and email criteria for fetching users and tracks which ones a
 * supplier actually read. Empty strings become null, each value is wrapped in UsedValue, and each
 * getter marks its value as read. After a supplier's query, getUnusedFilters names the criteria
 * that were set but never read. The static block registers a JSON deserializer that builds the
 * filter from the three string fields, treating a missing field and JSON null alike.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

public class UserQueryFilter {


    private final UsedValue<String> groupName;
    private final UsedValue<String> login;
    private final UsedValue<String> email;

    private static String getStringValueOrNull(JsonElement jsonElement) {
        return (jsonElement != null && !jsonElement.isJsonNull()) ? jsonElement.getAsString(): null;
    }

    static {
        // Deserialization goes through the constructor, so the empty-to-null rule and the values
        // map apply to JSON input too.
        JSON.registerAdapter(UserQueryFilter.class, (JsonDeserializer<UserQueryFilter>) (jsonElement, type, jsonDeserializationContext) -> {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            return new UserQueryFilter(
                    UserQueryFilter.getStringValueOrNull(jsonObject.get("groupName")),
                    UserQueryFilter.getStringValueOrNull(jsonObject.get("login")),
                    UserQueryFilter.getStringValueOrNull(jsonObject.get("email"))
            );
        });
    }

    private final Map<String, UsedValue<?>> values = new HashMap<>();

    public UserQueryFilter(String groupName, String login, String email) {
        // StringUtils.isEmpty is true for both null and "", so "" counts as unset; a
        // whitespace-only value such as " " stays set.
        this.groupName = new UsedValue<>(StringUtils.isEmpty(groupName) ? null : groupName);
        this.login = new UsedValue<>(StringUtils.isEmpty(login) ? null : login);
        this.email = new UsedValue<>(StringUtils.isEmpty(email) ? null : email);

        values.put("login", this.login);
        values.put("groupName", this.groupName);
        values.put("email", this.email);
    }

    public String getLogin() {
        return login.get();
    }

    public String getGroupName() {
        return groupName.get();
    }

    @CheckForNull
    public String getEmail() {
        return email.get();
    }

    /**
     * For example, with login "bob" and an email set, a supplier that calls only getLogin yields
     * {"email"}; the null groupName is never reported.
     */
    public Set<String> getUnusedFilters() {
        return values
                .keySet()
                .stream()
                .filter(name -> !values.get(name).wasUsedBySupplier()).collect(Collectors.toSet());
    }

    static class UsedValue<T> {
        private boolean used = false;
        private final T value;

        public UsedValue(T value) {
            this.value = value;
        }

        public T get() {
            // Any call marks the value, so a getter called just to log the value also removes it
            // from getUnusedFilters.
            used = true;
            return value;
        }

        public boolean wasUsedBySupplier() {
            // A null value counts as used, so criteria that were never set are not reported.
            return value == null || used;
        }
    }
}
