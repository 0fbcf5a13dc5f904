/*
 * Keeps one Room database per process for the cached messages and friends and hands out both DAOs.
 * get builds it lazily, from the application context, the first time anything asks for it.
 */
package com.torvevo.ahu;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The local message and friend cache. Room builds ChatDatabase_Impl from this class by name.
 */
@Database(entities = {CachedMessage.class, CachedFriend.class}, version = 4, exportSchema = false)
public abstract class ChatDatabase extends RoomDatabase {
    // Volatile so that the double-checked locking in get shows the fully built database to every
    // thread.
    private static volatile ChatDatabase instance;

    public abstract CachedMessageDao messages();

    public abstract CachedFriendDao friends();

    public static ChatDatabase get(Context context) {
        if (instance == null) {
            synchronized (ChatDatabase.class) {
                if (instance == null) {
                    // Using the application context keeps the singleton from holding an activity.
                    // When no migration path exists to the version 4 schema, the destructive
                    // fallback drops the cache tables and recreates them.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                                    ChatDatabase.class, "dl_chat_cache.db")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }
}
