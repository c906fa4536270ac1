/*
 * Room database holding only the chat_messages table. It is exposed as one process-wide instance
 * through getInstance, and its DAO through chatMessageDao().
 */
package com.zalvavia.mm.dao;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * 本地数据库（客服聊天记录）
 */
@Database(entities = {ChatMessageEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "chat_database";
    // volatile so the double-checked locking in getInstance hands a fully built instance to other
    // threads.
    private static volatile AppDatabase instance;

    public abstract ChatMessageDao chatMessageDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Builds from the application context rather than the caller's, so the
                    // singleton does not keep an Activity alive.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
