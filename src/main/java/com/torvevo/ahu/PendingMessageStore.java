/*
 * Persists unsent outgoing messages as one JSON object per user in SharedPreferences, keyed by
 * each message's clientId. Every public method is synchronized and does a full read-modify-write
 * of that object, so setUser must be called first: with no user set, put and remove do nothing.
 * Returned objects are fresh copies, so callers can edit them without changing the store.
 */
package com.torvevo.ahu;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PendingMessageStore {
    private final SharedPreferences preferences;
    private String userId = "";

    public PendingMessageStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public synchronized void setUser(String userId) {
        this.userId = userId == null ? "" : userId;
    }

    public synchronized void put(JSONObject message) {
        // A message without a clientId cannot be keyed, so it is dropped silently; an existing
        // entry with the same clientId is overwritten.
        String clientId = message.optString("clientId");
        if (clientId.isEmpty() || userId.isEmpty()) return;
        JSONObject all = read();
        try {
            // The toString round trip stores a copy, so later edits to the caller's object do not
            // change what is saved.
            all.put(clientId, new JSONObject(message.toString()));
        } catch (Exception ignored) {
            return;
        }
        write(all);
    }

    public synchronized void remove(String clientId) {
        if (clientId == null || clientId.isEmpty() || userId.isEmpty()) return;
        JSONObject all = read();
        all.remove(clientId);
        write(all);
    }

    public synchronized JSONObject get(String clientId) {
        JSONObject source = read().optJSONObject(clientId);
        try {
            return source == null ? null : new JSONObject(source.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    public synchronized List<JSONObject> all() {
        List<JSONObject> result = new ArrayList<>();
        JSONObject all = read();
        JSONArray keys = all.names();
        if (keys == null) return result;
        for (int i = 0; i < keys.length(); i++) {
            JSONObject value = all.optJSONObject(keys.optString(i));
            if (value == null) continue;
            try {
                result.add(new JSONObject(value.toString()));
            } catch (Exception ignored) {
                // Skip a damaged record instead of discarding every queued message.
            }
        }
        return result;
    }

    /**
     * Filters the copies returned by all(); to must not be null, since equals is called on it.
     */
    public synchronized List<JSONObject> forTarget(String to) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject message : all()) {
            if (to.equals(message.optString("to"))) result.add(message);
        }
        return result;
    }

    private String key() {
        return "pending_messages_" + userId;
    }

    private JSONObject read() {
        try {
            return new JSONObject(preferences.getString(key(), "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private void write(JSONObject value) {
        preferences.edit().putString(key(), value.toString()).apply();
    }
}
