/*
 * Declares the Room queries for the app_configs table, which holds one row per package with an
 * enabled flag, a system-app flag and a last-updated time. Most reads come in two forms: a Flow
 * that emits again when the table changes, and a suspending Sync call that returns one snapshot.
 */
package com.zalvolio.notificationassistant.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.zalvolio.notificationassistant.data.local.entity.AppConfigEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AppConfigDao {

    @Upsert
    suspend fun upsertAppConfigs(appConfigs: List<AppConfigEntity>)

    @Upsert
    suspend fun upsertAppConfig(appConfig: AppConfigEntity)

    /**
     * isEnabled is stored as 1 or 0 and sorted descending, so enabled rows come first. Within each
     * group, names sort without regard to case, so "alpha" comes before "Beta".
     */
    @Query("SELECT * FROM app_configs ORDER BY isEnabled DESC, appName COLLATE NOCASE ASC")
    fun getAllAppConfigs(): Flow<List<AppConfigEntity>>

    @Query("SELECT * FROM app_configs")
    suspend fun getAllAppConfigsSync(): List<AppConfigEntity>

    @Query("SELECT packageName FROM app_configs WHERE isEnabled = 1")
    fun getEnabledPackages(): Flow<List<String>>

    @Query("SELECT packageName FROM app_configs WHERE isEnabled = 1")
    suspend fun getEnabledPackagesSync(): List<String>

    /**
     * Returns null when no row has this packageName, so callers can tell an unknown package from a
     * disabled one.
     */
    @Query("SELECT isEnabled FROM app_configs WHERE packageName = :packageName LIMIT 1")
    suspend fun isAppEnabled(packageName: String): Boolean?

    @Query("SELECT COUNT(*) FROM app_configs WHERE isEnabled = 1")
    fun getEnabledCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM app_configs")
    fun getTotalCount(): Flow<Int>

    /**
     * lastUpdated defaults to the clock reading at each call. A packageName with no row changes
     * nothing.
     */
    @Query("UPDATE app_configs SET isEnabled = :isEnabled, lastUpdated = :lastUpdated WHERE packageName = :packageName")
    suspend fun updateEnabled(
        packageName: String,
        isEnabled: Boolean,
        lastUpdated: Long = System.currentTimeMillis(),
    )

    @Query("UPDATE app_configs SET isEnabled = :enabled, lastUpdated = :lastUpdated")
    suspend fun setAllEnabled(
        enabled: Boolean,
        lastUpdated: Long = System.currentTimeMillis(),
    )
}
