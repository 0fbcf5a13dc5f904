/*
 * Holds one chat message, built either from a JSON object or, through pending and pendingMedia, as
 * a local outgoing message marked pending. Both constructors set every field: missing JSON keys
 * become empty strings, 0 or false, while the local path stamps the current time and starts upload
 * progress at 0. The recipient, media, size, read, recall, upload and media-load fields stay
 * mutable so later code can update the same object.
 */
package com.torvevo.ahu;

import java.time.Instant;

import org.json.JSONObject;

public final class ChatMessage {
  public final String id;
  public final String clientId;
  public final String from;
  public String to;
  public final String sender;
  public final String messageType;
  public final String text;
  public String mediaUrl;
  public final String encryptedMediaUrl;
  public final String mediaKey;
  public final String mediaNonce;
  public String mediaMime;
  public String fileName;
  public long size;
  public final int duration;
  public final String time;
  public final String replyToId;
  public final String replyPreview;
  public final boolean encrypted;
  public final boolean encryptionFailed;
  public boolean read;
  public boolean recalled;
  /**
   * Only the private constructor sets this to true; messages built from JSON are never pending.
   */
  public final boolean pending;
  public boolean uploadFailed;
  public int uploadProgress;
  public int mediaLoadProgress;
  public boolean mediaLoadFailed;

  public ChatMessage(JSONObject json) {
    id = json.optString("id");
    clientId = json.optString("clientId");
    from = json.optString("from");
    to = json.optString("to");
    sender = json.optString("sender");
    messageType = json.optString("messageType", "text");
    text = json.optString("text");
    mediaUrl = json.optString("mediaUrl");
    // Falls back to the plain mediaUrl when the key is absent.
    encryptedMediaUrl = json.optString("encryptedMediaUrl", mediaUrl);
    mediaKey = json.optString("mediaKey");
    mediaNonce = json.optString("mediaNonce");
    mediaMime = json.optString("mediaMime");
    fileName = json.optString("fileName");
    size = json.optLong("size");
    duration = json.optInt("duration");
    time = json.optString("time");
    replyToId = json.optString("replyToId");
    replyPreview = json.optString("replyPreview");
    encrypted = json.optBoolean("encrypted");
    encryptionFailed = json.optBoolean("encryptionFailed");
    read = json.optBoolean("read");
    // A message counts as recalled when either the flag is set or its type is "recalled".
    recalled = json.optBoolean("recalled") || "recalled".equals(messageType);
    pending = false;
    uploadProgress = 100;
    // A voice clip whose URL has no file: or content: scheme starts at 0 load progress; anything
    // else starts complete, for example type "voice" with mediaUrl "file:/a.m4a" gives 100.
    mediaLoadProgress = "voice".equals(messageType) && !isLocalMedia(mediaUrl) ? 0 : 100;
    mediaLoadFailed = false;
  }

  private ChatMessage(String clientId, String from, String to, String sender, String messageType,
      String text, String mediaUrl, String replyToId, String replyPreview, boolean encrypted,
      int duration) {
    // A local message uses its client id as its id.
    this.id = clientId;
    this.clientId = clientId;
    this.from = from;
    this.to = to;
    this.sender = sender;
    this.messageType = messageType;
    this.text = text;
    this.mediaUrl = mediaUrl;
    encryptedMediaUrl = "";
    mediaKey = "";
    mediaNonce = "";
    mediaMime = "";
    fileName = "";
    size = 0;
    // Negative durations are clamped, so -3 becomes 0.
    this.duration = Math.max(0, duration);
    time = Instant.now().toString();
    this.replyToId = replyToId;
    this.replyPreview = replyPreview;
    this.encrypted = encrypted;
    encryptionFailed = false;
    read = false;
    recalled = false;
    pending = true;
    uploadProgress = 0;
    mediaLoadProgress = 100;
    mediaLoadFailed = false;
  }

  /**
   * Treats a URI as on-device when it has a file: or content: scheme; null counts as not local.
   */
  private static boolean isLocalMedia(String value) {
    return value != null && (value.startsWith("file:") || value.startsWith("content:"));
  }

  public static ChatMessage pendingMedia(
      String clientId,
      String selfId,
      String sender,
      String messageType,
      String localUri) {
    return pendingMedia(clientId, selfId, sender, messageType, localUri, 0);
  }

  public static ChatMessage pendingMedia(
      String clientId,
      String selfId,
      String sender,
      String messageType,
      String localUri,
      int duration) {
    // A media placeholder has no recipient, text or reply and is never encrypted; only the sender
    // ids, type, local URI and duration carry data.
    return new ChatMessage(clientId, selfId, "", sender, messageType, "", localUri, "", "", false,
        duration);
  }

  public static ChatMessage pending(JSONObject payload, String selfId, String sender) {
    // Builds the local copy from the outgoing payload; absent keys give "", messageType defaults
    // to "text", encrypted to false and duration to 0.
    return new ChatMessage(
        payload.optString("clientId"),
        selfId,
        payload.optString("to"),
        sender,
        payload.optString("messageType", "text"),
        payload.optString("text"),
        payload.optString("mediaUrl"),
        payload.optString("replyToId"),
        payload.optString("replyPreview"),
        payload.optBoolean("encrypted"),
        payload.optInt("duration"));
  }
}
