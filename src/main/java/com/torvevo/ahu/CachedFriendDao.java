/*
 * Stores cached friends per account; replace clears first, so friends missing from the new list
 * are removed, and a null or empty list leaves the account with none.
 */
package com.torvevo.ahu;

import java.util.List;

public interface CachedFriendDao {
    List<CachedFriend> all(String accountId);

    void upsert(List<CachedFriend> friends);

    void clear(String accountId);

    default void replace(String accountId, List<CachedFriend> friends) {
        clear(accountId);
        if (friends != null && !friends.isEmpty()) upsert(friends);
    }
}
