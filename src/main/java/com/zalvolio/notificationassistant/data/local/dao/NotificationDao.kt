/*
 * Declares the Room queries for the notifications table: inserts that skip conflicting rows, Flow
 * and one-shot reads, deletions that report how many rows they removed, and a count. Several list
 * queries collapse repeats with a correlated subquery. It keeps only the row whose interceptTime
 * is the latest for its packageName, title and content. The Sync reads and the count still see
 * every stored row.
 */
package com.zalvolio.notificationassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalvolio.notificationassistant.data.local.entity.NotificationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationDao {

    /**
     * On a conflict, the row is skipped instead of replaced, and Room returns -1 instead of a new
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertNotification(notification: NotificationEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertNotifications(notifications: List<NotificationEntity>): List<Long>

    /**
     * Only the newest row for each (packageName, title, content) is kept, so a repeated
     * notification is listed once. If two rows share that maximum interceptTime, both are returned.
     */
    @Query(
        """
        SELECT * FROM notifications t1
        WHERE t1.interceptTime = (
            SELECT MAX(t2.interceptTime)
            FROM notifications t2
            WHERE t2.packageName = t1.packageName AND t2.title = t1.title AND t2.content = t1.content
        )
        ORDER BY t1.interceptTime DESC
        """,
    )
    fun getAllNotifications(): Flow<List<NotificationEntity>>

    /**
     * Unlike getAllNotifications, this does not collapse repeats.
     */
    @Query("SELECT * FROM notifications ORDER BY interceptTime DESC")
    suspend fun getAllNotificationsSync(): List<NotificationEntity>

    @Query("SELECT * FROM notifications WHERE packageName = :packageName ORDER BY interceptTime DESC")
    fun getNotificationsByPackage(packageName: String): Flow<List<NotificationEntity>>

    @Query("SELECT * FROM notifications WHERE packageName = :packageName ORDER BY interceptTime DESC")
    suspend fun getNotificationsByPackageSync(packageName: String): List<NotificationEntity>

    /**
     * The inner query picks the newest limit rows for this package and title, and the outer query
     * flips them to oldest first. With 20 stored messages and limit 8, the last 8 come back in the
     * order they arrived.
     */
    @Query(
        """
        SELECT * FROM (
            SELECT * FROM notifications
            WHERE packageName = :packageName AND title = :title
            ORDER BY interceptTime DESC
            LIMIT :limit
        ) ORDER BY interceptTime ASC
        """,
    )
    suspend fun getRecentConversationMessages(
        packageName: String,
        title: String,
        limit: Int = 8,
    ): List<NotificationEntity>

    @Query("SELECT DISTINCT packageName FROM notifications ORDER BY packageName COLLATE NOCASE ASC")
    fun getDistinctRecordedPackages(): Flow<List<String>>

    /**
     * An empty packageName or query turns that filter off, so ("", "") returns the same rows as
     * getAllNotifications. LIKE with % on both sides matches the query anywhere in the text and
     * ignores ASCII case. A % or _ in the query acts as a wildcard.
     */
    @Query(
        """
        SELECT * FROM notifications t1
        WHERE t1.interceptTime = (
            SELECT MAX(t2.interceptTime)
            FROM notifications t2
            WHERE t2.packageName = t1.packageName AND t2.title = t1.title AND t2.content = t1.content
        )
        AND (:packageName = '' OR t1.packageName = :packageName)
        AND (:query = ''
            OR t1.title LIKE '%' || :query || '%'
            OR t1.content LIKE '%' || :query || '%'
            OR t1.packageName LIKE '%' || :query || '%')
        ORDER BY t1.interceptTime DESC
        """,
    )
    fun getFilteredNotifications(
        query: String,
        packageName: String,
    ): Flow<List<NotificationEntity>>

    /**
     * This uses the same newest-per-(title, content) rule as getAllNotifications. An empty query
     * matches every row with a non-null title, content or packageName.
     */
    @Query(
        """
        SELECT * FROM notifications t1
        WHERE t1.interceptTime = (
            SELECT MAX(t2.interceptTime)
            FROM notifications t2
            WHERE t2.packageName = t1.packageName AND t2.title = t1.title AND t2.content = t1.content
        )
        AND (t1.title LIKE '%' || :query || '%'
            OR t1.content LIKE '%' || :query || '%'
            OR t1.packageName LIKE '%' || :query || '%')
        ORDER BY t1.interceptTime DESC
        """,
    )
    fun searchNotifications(query: String): Flow<List<NotificationEntity>>

    @Query("DELETE FROM notifications WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    @Query("DELETE FROM notifications WHERE packageName = :packageName")
    suspend fun deleteByPackage(packageName: String): Int

    @Query("DELETE FROM notifications")
    suspend fun deleteAll(): Int

    /**
     * The comparison is strict, so a row stamped exactly at cutoffTimestamp is kept.
     */
    @Query("DELETE FROM notifications WHERE interceptTime < :cutoffTimestamp")
    suspend fun deleteOlderThan(cutoffTimestamp: Long): Int

    /**
     * Counts every row, including the repeats that the collapsed lists hide.
     */
    @Query("SELECT COUNT(*) FROM notifications")
    fun getNotificationCount(): Flow<Int>
}
