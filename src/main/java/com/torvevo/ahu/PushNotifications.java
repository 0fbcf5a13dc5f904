/*
 * Turns an incoming push data map or a message JSON into a system notification for chat messages
 * and friend requests. Both show overloads end in the map version, which checks the user's
 * notification switch, drops private messages already claimed by id, skips muted senders, picks
 * title and body by type, and posts into a high-importance channel. claim keeps a rolling list of
 * recently notified ids in shared preferences, so a message id that reaches show twice alerts
 * once. Chat notification ids are derived from the sender, giving each conversation its own slot.
 */
package com.torvevo.ahu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PushNotifications {
    public static final String EXTRA_OPEN_USER_ID = "open_user_id";
    private static final String CHANNEL_ID = "nm_chat_messages";
    private static final String GROUP_ID = "dl_chat_messages";

    private PushNotifications() { }

    public static void show(Context context, JSONObject message) {
        if (message == null) return;
        Map<String, String> data = new HashMap<>();
        // Copies the message JSON into the string map the other overload reads, using the same key
        // names.
        data.put("type", message.optString("type", "private_message"));
        data.put("messageId", message.optString("id"));
        data.put("from", message.optString("from"));
        data.put("sender", message.optString("sender", "好友"));
        data.put("messageType", message.optString("messageType", "text"));
        data.put("text", message.optString("text"));
        show(context, data);
    }

    public static void show(Context context, Map<String, String> data) {
        if (data == null || data.isEmpty()) return;
        SharedPreferences preferences = context.getSharedPreferences("near_chat", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("message_notifications", true)) return;
        // Creating a channel whose id already exists is allowed on Android, so the channel is
        // registered before every post.
        createChannel(context);
        String type = value(data, "type", "private_message");
        // Only private messages are deduplicated; an empty id makes claim return true, so such
        // messages always show.
        if ("private_message".equals(type)
                && !claim(context, value(data, "messageId", ""))) {
            return;
        }
        String fromId = value(data, "from", "");
        // Muted ids are stored per signed-in user as a newline-separated list; wrapping both sides
        // in newlines makes the match whole-id only, so muting 12 does not hide 123.
        String mutedIds = preferences.getString("muted_friend_ids_"
                + preferences.getString("self_id", ""), "");
        if (!fromId.isEmpty() && ("\n" + mutedIds + "\n").contains("\n" + fromId + "\n")) return;
        String title = value(data, "sender", "好友");
        String body;
        // Only chat messages open the sender's conversation; friend requests do not.
        String openUserId = "";
        if ("friend_request".equals(type)) {
            title = "新的好友申请";
            body = value(data, "sender", "好友") + " 请求添加你为好友";
        } else {
            String messageType = value(data, "messageType", "text");
            if ("encrypted".equals(messageType)) body = "[端到端加密消息]";
            else if ("voice".equals(messageType)) body = "[语音]";
            else if ("image".equals(messageType)) body = "[图片]";
            else if ("video".equals(messageType)) body = "[视频]";
            else body = value(data, "text", "收到一条新消息");
            openUserId = fromId;
            // With previews off, every chat message body is replaced, including the bracketed type
            // placeholders.
            if (!preferences.getBoolean("notification_preview", true)) body = "收到一条新消息";
        }
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!openUserId.isEmpty()) intent.putExtra(EXTRA_OPEN_USER_ID, openUserId);
        // Keep one notification slot per sender so the second message in a
        // conversation updates the existing notification instead of replacing
        // messages from every other friend.
        int id = openUserId.isEmpty() ? 9100 : Math.abs(openUserId.hashCode() % 5000) + 1000;
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setGroup(GROUP_ID);
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException ignored) {
            // Notification permission is not granted.
        }
    }

    private static void createChannel(Context context) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "新消息", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("好友消息和好友申请提醒");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    public static synchronized boolean claim(Context context, String messageId) {
        // A message without an id cannot be tracked, so it is always allowed to notify.
        if (messageId == null || messageId.isEmpty()) return true;
        SharedPreferences preferences =
                context.getSharedPreferences("near_chat", Context.MODE_PRIVATE);
        String stored = preferences.getString("notified_message_ids", "");
        String needle = "\n" + messageId + "\n";
        if (("\n" + stored + "\n").contains(needle)) return false;
        String[] ids = stored.isEmpty() ? new String[0] : stored.split("\n");
        StringBuilder next = new StringBuilder();
        // Keeps at most the last 39 stored ids plus the new one, so the list holds up to 40; with
        // 45 stored ids, copying starts at index 6.
        int start = Math.max(0, ids.length - 39);
        for (int i = start; i < ids.length; i++) {
            if (!ids[i].isEmpty()) {
                if (next.length() > 0) next.append('\n');
                next.append(ids[i]);
            }
        }
        if (next.length() > 0) next.append('\n');
        next.append(messageId);
        // The method is synchronized so two concurrent claims for the same id in this process
        // cannot both pass the contains check.
        preferences.edit().putString("notified_message_ids", next.toString()).apply();
        return true;
    }

    private static String value(Map<String, String> data, String key, String fallback) {
        String value = data.get(key);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
