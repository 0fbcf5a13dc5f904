/*
 * Keeps a local database copy of chat messages and friend entries per owner account, running every
 * query and write on one background thread. Because that executor is single-threaded, tasks run in
 * submission order, so a save queued before a load runs before it. Read methods call their
 * callback on the worker thread, not the caller's thread, so callers must switch threads before
 * touching views. Pending messages and messages without an id are filtered out before any write is
 * queued.
 */
package com.torvevo.ahu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageCache {
    private final CachedMessageDao dao;
    private final CachedFriendDao friendDao;
    /**
     * Marked daemon so a queued database task does not keep the process alive on its own.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "dl-message-cache");
        thread.setDaemon(true);
        return thread;
    });

    public MessageCache(Context context) {
        ChatDatabase db = ChatDatabase.get(context);
        dao = db.messages();
        friendDao = db.friends();
    }

    public void loadRecent(
            String ownerId,
            String conversationId,
            int limit,
            Consumer<List<ChatMessage>> callback
    ) {
        worker.execute(() -> {
            List<ChatMessage> messages = new ArrayList<>();
            // Rows whose conversion returns null are dropped, so the list may hold fewer than
            // limit items.
            for (CachedMessage message : dao.recent(ownerId, conversationId, limit)) {
                ChatMessage value = message.toMessage();
                if (value != null) messages.add(value);
            }
            callback.accept(messages);
        });
    }

    public void search(
            String ownerId,
            String conversationId,
            String query,
            Consumer<List<ChatMessage>> callback
    ) {
        worker.execute(() -> {
            List<ChatMessage> messages = new ArrayList<>();
            for (CachedMessage message : dao.search(ownerId, conversationId, query)) {
                ChatMessage value = message.toMessage();
                if (value != null) messages.add(value);
            }
            callback.accept(messages);
        });
    }

    public void save(String ownerId, ChatMessage message) {
        // Checks the single message first so pending or id-less messages skip the list allocation;
        // saveAll repeats the check and also rejects a missing owner.
        if (message == null || message.pending || message.id == null || message.id.isEmpty()) return;
        List<ChatMessage> messages = new ArrayList<>();
        messages.add(message);
        saveAll(ownerId, messages);
    }

    public void saveAll(String ownerId, List<ChatMessage> messages) {
        if (ownerId == null || ownerId.isEmpty() || messages == null || messages.isEmpty()) return;
        List<CachedMessage> rows = new ArrayList<>();
        for (ChatMessage message : messages) {
            if (message != null && !message.pending && message.id != null && !message.id.isEmpty()) {
                rows.add(CachedMessage.from(ownerId, message));
            }
        }
        // An empty batch never reaches the worker; otherwise all rows go to the DAO in one upsert
        // call.
        if (!rows.isEmpty()) worker.execute(() -> dao.upsert(rows));
    }

    public void markRead(String ownerId, List<String> messageIds) {
        if (messageIds == null || messageIds.isEmpty()) return;
        worker.execute(() -> dao.markRead(ownerId, messageIds));
    }

    public void markRecalled(String ownerId, String messageId) {
        worker.execute(() -> dao.markRecalled(ownerId, messageId));
    }

    public void deleteMessage(String ownerId, String messageId) {
        worker.execute(() -> dao.deleteMessage(ownerId, messageId));
    }

    public void clearConversation(String ownerId, String conversationId) {
        worker.execute(() -> dao.clearConversation(ownerId, conversationId));
    }

    public void clearAccount(String ownerId) {
        worker.execute(() -> {
            // Both deletes run inside one task, so no other cache task can run between clearing
            // messages and clearing friends.
            dao.clearAccount(ownerId);
            friendDao.clear(ownerId);
        });
    }

    public void loadFriends(String ownerId, Consumer<JSONArray> callback) {
        worker.execute(() -> {
            JSONArray friends = new JSONArray();
            for (CachedFriend friend : friendDao.all(ownerId)) {
                friends.put(friend.toJson());
            }
            callback.accept(friends);
        });
    }

    public void saveFriends(String ownerId, JSONArray friends) {
        if (ownerId == null || ownerId.isEmpty() || friends == null) return;
        List<CachedFriend> rows = new ArrayList<>();
        for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.optJSONObject(i);
            // Entries that are not objects or have no id are skipped without discarding the rest
            // of the array.
            if (friend != null && !friend.optString("id").isEmpty()) {
                rows.add(CachedFriend.from(ownerId, friend));
            }
        }
        // Queued even when no rows survive filtering, so the DAO then receives an empty list for
        // the owner.
        worker.execute(() -> friendDao.replace(ownerId, rows));
    }
}
