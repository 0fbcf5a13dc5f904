/*
 * Cached friend-list row, scoped to an account, that converts to and from the friend JSON objects.
 */
package com.torvevo.ahu;

import org.json.JSONObject;

public final class CachedFriend {
    public String accountId = "";
    public String friendId = "";
    public String username = "";
    public String originalName = "";
    public String remark = "";
    public String avatarUrl = "";
    public String lastMessage = "";
    public String lastTime = "";
    public int unread;
    public int disappearingSeconds;
    public boolean pinned;
    public boolean muted;
    public boolean hasConversation;

    /**
     * source must be non-null. Missing fields default to empty strings, zero or false through the
     * opt getters, and a null accountId becomes an empty string.
     */
    public static CachedFriend from(String accountId, JSONObject source) {
        CachedFriend friend = new CachedFriend();
        friend.accountId = accountId == null ? "" : accountId;
        friend.friendId = source.optString("id");
        friend.username = source.optString("username");
        // Falls back to the username when displayName is absent. Example: {"username":"a"} gives
        // originalName "a".
        friend.originalName = source.optString("displayName", friend.username);
        friend.remark = source.optString("remark");
        friend.avatarUrl = source.optString("avatarUrl");
        friend.unread = source.optInt("unread");
        friend.pinned = source.optBoolean("pinned");
        friend.muted = source.optBoolean("muted");
        friend.disappearingSeconds = source.optInt("disappearingSeconds");
        friend.hasConversation = source.optBoolean("hasConversation");
        friend.lastMessage = source.optString("lastMessage");
        friend.lastTime = source.optString("lastTime");
        return friend;
    }

    /**
     * online is always written as false, and accountId is not written. Any JSONException produces
     * an empty object.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("id", friendId)
                    .put("username", username)
                    .put("displayName", originalName)
                    .put("remark", remark)
                    .put("avatarUrl", avatarUrl)
                    .put("online", false)
                    .put("unread", unread)
                    .put("pinned", pinned)
                    .put("muted", muted)
                    .put("disappearingSeconds", disappearingSeconds)
                    .put("hasConversation", hasConversation)
                    .put("lastMessage", lastMessage)
                    .put("lastTime", lastTime);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
