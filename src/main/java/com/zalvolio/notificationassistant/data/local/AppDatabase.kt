package com.zalvolio.notificationassistant.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.zalvolio.notificationassistant.data.local.dao.AppConfigDao
import com.zalvolio.notificationassistant.data.local.dao.NotificationDao

abstract class AppDatabase : RoomDatabase() {
    abstract fun notificationDao(): NotificationDao
    abstract fun appConfigDao(): AppConfigDao

    companion object {
        private const val DATABASE_NAME = "kai_notification_assistant.db"

        /**
         * Volatile so other threads' lock-free read sees the built instance.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // Second null check under the lock stops two threads building two databases.
            return INSTANCE ?: synchronized(this) {
                // Application context avoids holding an Activity for the process lifetime.
                INSTANCE ?: buildDatabase(context.applicationContext).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                DATABASE_NAME
            )
                .fallbackToDestructiveMigration(true)
                .build()
        }
    }
}
