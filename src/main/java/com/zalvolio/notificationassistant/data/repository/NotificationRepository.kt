/*
 * Sits between callers and NotificationDao, handing the DAO's Flow queries and suspend operations
 * through to it. The three Flow properties are taken from the DAO once, when the repository is
 * built. getFilteredNotifications first changes its arguments to the DAO's "no filter" form. Each
 * suspend method moves its DAO call onto Dispatchers.IO with withContext, so callers on the main
 * thread never run the database work themselves.
 */
package com.zalvolio.notificationassistant.data.repository

import com.zalvolio.notificationassistant.data.local.dao.NotificationDao
import com.zalvolio.notificationassistant.data.local.entity.NotificationEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class NotificationRepository(private val notificationDao: NotificationDao) {

    /**
     * The DAO is asked for this Flow only once, in the constructor, so every reader of the
     * property gets the same Flow instance.
     */
    val allNotifications: Flow<List<NotificationEntity>> = notificationDao.getAllNotifications()

    val notificationCount: Flow<Int> = notificationDao.getNotificationCount()

    val distinctRecordedPackages: Flow<List<String>> = notificationDao.getDistinctRecordedPackages()

    fun getFilteredNotifications(query: String?, packageName: String?): Flow<List<NotificationEntity>> {
        // A query that is null, empty or only whitespace is passed as '' (no filter); any other
        // query is passed trimmed.
        val filterQuery = query?.trim()?.takeIf { it.isNotEmpty() }
        // An empty package name or the "ALL" value is also passed as ''; other names are passed
        // untrimmed.
        val filterPkg = packageName?.takeIf { it.isNotEmpty() && it != "ALL" }
        // Example: query "  cat " with packageName "ALL" reaches the DAO as ("cat", ""), which
        // filters by text only.
        return notificationDao.getFilteredNotifications(filterQuery ?: "", filterPkg ?: "")
    }

    suspend fun insertNotification(notification: NotificationEntity): Long = withContext(Dispatchers.IO) {
        notificationDao.insertNotification(notification)
    }

    suspend fun insertNotifications(notifications: List<NotificationEntity>): List<Long> = withContext(Dispatchers.IO) {
        notificationDao.insertNotifications(notifications)
    }

    suspend fun deleteById(id: Long): Int = withContext(Dispatchers.IO) {
        notificationDao.deleteById(id)
    }

    suspend fun deleteByPackage(packageName: String): Int = withContext(Dispatchers.IO) {
        notificationDao.deleteByPackage(packageName)
    }

    suspend fun deleteAll(): Int = withContext(Dispatchers.IO) {
        notificationDao.deleteAll()
    }

    suspend fun deleteOlderThan(cutoffTimestamp: Long): Int = withContext(Dispatchers.IO) {
        notificationDao.deleteOlderThan(cutoffTimestamp)
    }

    /**
     * limit falls back to 8 when the caller leaves it out, and it goes to the DAO unchanged along
     * with packageName and title.
     */
    suspend fun getRecentConversationMessages(packageName: String, title: String, limit: Int = 8): List<NotificationEntity> = withContext(Dispatchers.IO) {
        notificationDao.getRecentConversationMessages(packageName, title, limit)
    }
}
