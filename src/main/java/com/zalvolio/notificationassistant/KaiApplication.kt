/*
 * Keeps one lazily built database and the repositories over it for the whole process, and starts a
 * background job in onCreate that prunes old notifications. Each repository is created on first
 * access and shared afterwards. The retention job collects the stored retention period on the IO
 * dispatcher for as long as the process lives.
 */
package com.zalvolio.notificationassistant

import android.app.Application
import com.zalvolio.notificationassistant.data.datastore.UserPreferencesRepository
import com.zalvolio.notificationassistant.data.local.AppDatabase
import com.zalvolio.notificationassistant.data.repository.AppConfigRepository
import com.zalvolio.notificationassistant.data.repository.NotificationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Builds the database once and hands out the repositories that the view models read.
 */
class KaiApplication : Application() {

    /**
     * Nothing opens the database until a repository is first used by a screen or by the retention
     * job below.
     */
    private val database by lazy { AppDatabase.getInstance(this) }

    val notificationRepository by lazy { NotificationRepository(database.notificationDao()) }
    val appConfigRepository by lazy { AppConfigRepository(database.appConfigDao()) }
    val userPreferencesRepository by lazy { UserPreferencesRepository(this) }

    /**
     * SupervisorJob stops one failed child from cancelling the scope. Nothing here cancels the
     * scope, so its jobs run until the process ends.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Retention: at start and whenever the period changes, rows captured before now minus the
        // period are deleted. FOREVER has no duration and deletes nothing.
        val retentionPeriods = userPreferencesRepository.userPreferencesFlow.map { it.retentionPeriod }.distinctUntilChanged()
        applicationScope.launch {
            // Example: with durationMs 604800000 and a current time of 1000000000000, rows with
            // interceptTime below 999395200000 are deleted.
            retentionPeriods.collect { period ->
                period.durationMs?.let { notificationRepository.deleteOlderThan(System.currentTimeMillis() - it) }
            }
        }
    }
}
