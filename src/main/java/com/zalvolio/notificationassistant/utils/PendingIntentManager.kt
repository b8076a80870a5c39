package com.zalvolio.notificationassistant.utils

import android.app.PendingIntent
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the content intents of captured notifications in memory, keyed by their row id. They
 * can't be stored in the database, so they last as long as the process.
 */
object PendingIntentManager {
    private val intents = ConcurrentHashMap<Long, PendingIntent>()

    fun cachePendingIntent(id: Long, packageName: String, pendingIntent: PendingIntent) {
        intents[id] = pendingIntent
    }

    fun getPendingIntent(id: Long): PendingIntent? = intents[id]
}
