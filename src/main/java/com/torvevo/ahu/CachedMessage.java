/*
 * Holds one chat message as a row of cached_messages, keyed per account by messageKey, and
 * converts to and from ChatMessage. from flattens a ChatMessage: it turns nulls into empty
 * strings, derives the key and the other party's id, and computes a numeric sort time. toMessage
 * rebuilds a ChatMessage from a JSONObject of the stored fields.
 */
package com.torvevo.ahu;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;

import java.time.Instant;

import org.json.JSONObject;

/**
 * The composite key allows a given messageKey once per account. The three-column index serves
 * per-conversation reads ordered by sortTime, and serverId has an index of its own.
 */
@Entity(tableName = "cached_messages", primaryKeys = {"accountId", "messageKey"}, indices = {@Index(value = {"accountId", "conversationId", "sortTime"}), @Index("serverId")})
public final class CachedMessage {
    @NonNull public String accountId = "";
    @NonNull public String messageKey = "";
    @NonNull public String conversationId = "";
    @NonNull public String serverId = "";
    @NonNull public String clientId = "";
    @NonNull public String fromId = "";
    @NonNull public String toId = "";
    @NonNull public String sender = "";
    @NonNull public String messageType = "text";
    @NonNull public String text = "";
    @NonNull public String mediaUrl = "";
    @NonNull public String encryptedMediaUrl = "";
    @NonNull public String mediaKey = "";
    @NonNull public String mediaNonce = "";
    @NonNull public String mediaMime = "";
    @NonNull public String fileName = "";
    public long size;
    public int duration;
    @NonNull public String time = "";
    // Epoch milliseconds derived from time in from and used only for ordering; time keeps the
    // original text.
    public long sortTime;
    @NonNull public String replyToId = "";
    @NonNull public String replyPreview = "";
    public boolean read;
    public boolean recalled;
    public boolean encrypted;
    public boolean encryptionFailed;

    public static CachedMessage from(String accountId, ChatMessage message) {
        CachedMessage out = new CachedMessage();
        out.accountId = safe(accountId);
        out.serverId = safe(message.id);
        out.clientId = safe(message.clientId);
        // The prefix keeps server ids and client ids apart: server id "42" gives "server:42", and
        // a message with only clientId "c7" gives "client:c7". When a server id later arrives, the
        // key changes, so the message lands in a different row from the client-keyed one.
        out.messageKey = (!out.serverId.isEmpty() ? "server:" + out.serverId : "client:" + out.clientId);
        out.fromId = safe(message.from);
        out.toId = safe(message.to);
        // The conversation is named after the other party. For account "a", a message from "a" to
        // "b" and one from "b" to "a" both file under "b".
        out.conversationId = out.accountId.equals(out.fromId) ? out.toId : out.fromId;
        out.sender = safe(message.sender);
        out.messageType = safe(message.messageType);
        out.text = safe(message.text);
        out.mediaUrl = safe(message.mediaUrl);
        out.encryptedMediaUrl = safe(message.encryptedMediaUrl);
        out.mediaKey = safe(message.mediaKey);
        out.mediaNonce = safe(message.mediaNonce);
        out.mediaMime = safe(message.mediaMime);
        out.fileName = safe(message.fileName);
        out.size = message.size;
        out.duration = message.duration;
        out.time = safe(message.time);
        try {
            // Instant.parse accepts only ISO-8601 instants in UTC form. Any parse failure falls
            // back to the current clock, so such a message sorts as if it had just been cached.
            out.sortTime = Instant.parse(out.time).toEpochMilli();
        } catch (Exception ignored) {
            out.sortTime = System.currentTimeMillis();
        }
        out.replyToId = safe(message.replyToId);
        out.replyPreview = safe(message.replyPreview);
        out.read = message.read;
        out.recalled = message.recalled;
        out.encrypted = message.encrypted;
        out.encryptionFailed = message.encryptionFailed;
        return out;
    }

    public ChatMessage toMessage() {
        // Any exception while building the JSON or constructing the ChatMessage returns null, so
        // callers must check the result.
        try {
            return new ChatMessage(new JSONObject()
                    .put("id", serverId).put("clientId", clientId).put("from", fromId).put("to", toId)
                    .put("sender", sender).put("messageType", messageType).put("text", text)
                    .put("mediaUrl", mediaUrl).put("encryptedMediaUrl", encryptedMediaUrl)
                    .put("mediaKey", mediaKey).put("mediaNonce", mediaNonce).put("mediaMime", mediaMime)
                    .put("fileName", fileName).put("size", size).put("duration", duration).put("time", time)
                    .put("replyToId", replyToId).put("replyPreview", replyPreview).put("read", read)
                    .put("recalled", recalled).put("encrypted", encrypted).put("encryptionFailed", encryptionFailed));
        } catch (Exception ignored) { return null; }
    }

    // Makes a null source value an empty string, so every @NonNull String field stays non-null.
    private static String safe(String value) { return value != null ? value : ""; }
}
