/*
 * Exposes the app-config DAO as Flows and runs writes on the IO dispatcher; syncing scans
 * installed apps, reads stored configs, keeps each stored enabled flag, and writes the merged list
 * back.
 */
package com.zalvolio.notificationassistant.data.repository

import android.content.Context
import com.zalvolio.notificationassistant.data.local.dao.AppConfigDao
import com.zalvolio.notificationassistant.data.local.entity.AppConfigEntity
import com.zalvolio.notificationassistant.utils.AppInfoHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * 应用配置仓库
 */
class AppConfigRepository(private val appConfigDao: AppConfigDao) {

    val allAppConfigs: Flow<List<AppConfigEntity>> = appConfigDao.getAllAppConfigs()
    val enabledPackages: Flow<List<String>> = appConfigDao.getEnabledPackages()
    val enabledCount: Flow<Int> = appConfigDao.getEnabledCount()
    val totalCount: Flow<Int> = appConfigDao.getTotalCount()

    /**
     * Switching to Dispatchers.IO lets callers invoke this from the main thread.
     */
    suspend fun updateEnabled(packageName: String, isEnabled: Boolean) = withContext(Dispatchers.IO) {
        appConfigDao.updateEnabled(packageName, isEnabled)
    }

    suspend fun setAllEnabled(enabled: Boolean) = withContext(Dispatchers.IO) {
        appConfigDao.setAllEnabled(enabled)
    }

    /**
     * 同步已安装应用并合并已有配置
     */
    suspend fun syncWithInstalledApps(context: Context) = withContext(Dispatchers.IO) {
        val scannedApps = AppInfoHelper.scanInstalledApps(context)
        val existingConfigs = appConfigDao.getAllAppConfigsSync()
        val existingMap = existingConfigs.associateBy { it.packageName }

        // Example: A is stored enabled, and the scan finds A and B; A stays enabled, and B keeps
        // its scanned value. Stored apps missing from the scan are left out of this list.
        val merged = scannedApps.map { app ->
            val existing = existingMap[app.packageName]
            if (existing != null) {
                // 保留白名单状态
                app.copy(isEnabled = existing.isEnabled)
            } else {
                app
            }
        }
        // Only scanned apps are written, keyed by packageName.
        appConfigDao.upsertAppConfigs(merged)
    }
}
