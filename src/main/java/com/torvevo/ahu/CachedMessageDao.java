/*
 * Declares Room queries over cached_messages, each limited to one accountId. In search and
 * clearConversation, an empty conversationId stands for every conversation of that account.
 */
package com.torvevo.ahu;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CachedMessageDao {
    /**
     * Replaces the row with the same accountId and messageKey, so caching a message again updates
     * it in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(List<CachedMessage> messages);

    /**
     * Newest first; messageKey breaks ties on sortTime, so rows with equal times keep a stable
     * order across calls.
     */
    @Query("SELECT * FROM cached_messages WHERE accountId = :accountId AND conversationId = :conversationId " +
            "ORDER BY sortTime DESC, messageKey DESC LIMIT :limit")
    List<CachedMessage> recent(String accountId, String conversationId, int limit);

    /**
     * Matches only server-keyed, non-recalled text messages and unencrypted files, returning at
     * most 20, newest first. An empty query matches everything; otherwise the text is tested
     * case-insensitively for the substring, and % or _ in the query act as LIKE wildcards.
     */
    @Query("SELECT * FROM cached_messages WHERE accountId = :accountId AND (:conversationId = '' OR conversationId = :conversationId) " +
            "AND messageKey LIKE 'server:%' AND messageType IN ('text', 'file') AND recalled = 0 " +
            "AND (messageType != 'file' OR encrypted = 0) " +
            "AND (:query = '' OR LOWER(text) LIKE '%' || LOWER(:query) || '%') " +
            "ORDER BY sortTime DESC LIMIT 20")
    List<CachedMessage> search(String accountId, String conversationId, String query);

    @Query("UPDATE cached_messages SET read = 1 WHERE accountId = :accountId AND messageKey IN (:messageKeys)")
    void markRead(String accountId, List<String> messageKeys);

    @Query("UPDATE cached_messages SET recalled = 1 WHERE accountId = :accountId AND messageKey = :messageKey")
    void markRecalled(String accountId, String messageKey);

    @Query("DELETE FROM cached_messages WHERE accountId = :accountId AND messageKey = :messageKey")
    void deleteMessage(String accountId, String messageKey);

    @Query("DELETE FROM cached_messages WHERE accountId = :accountId")
    void clearAccount(String accountId);

    /**
     * With an empty conversationId this deletes all of the account's messages, the same as
     * clearAccount.
     */
    @Query("DELETE FROM cached_messages WHERE accountId = :accountId AND (:conversationId = '' OR conversationId = :conversationId)")
    void clearConversation(String accountId, String conversationId);
}
