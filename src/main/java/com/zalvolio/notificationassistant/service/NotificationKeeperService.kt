/*
 * Keeps a live set of enabled package names that mirrors the database, and uses it to decide which
 * posted notifications are stored. Connecting starts a collector that replaces the set on each
 * emission; disconnecting cancels that collector. Each accepted notification is handled in its own
 * IO coroutine: it is parsed, its avatar is saved to a file, and a row is inserted. The inserted
 * row id then keys the cached PendingIntent and, if forwarding is on, the reposted notification.
 * Notification callbacks read the set while the collector writes it, which is why it is a
 * concurrent set.
 */
package com.zalvolio.notificationassistant.service

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

import com.zalvolio.notificationassistant.data.datastore.UserPreferencesRepository
import com.zalvolio.notificationassistant.data.local.AppDatabase
import com.zalvolio.notificationassistant.data.local.entity.NotificationEntity
import com.zalvolio.notificationassistant.utils.AppInfoHelper
import com.zalvolio.notificationassistant.utils.ImageStorageHelper
import com.zalvolio.notificationassistant.utils.PendingIntentManager

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

/**
 * 通知監聽核心後台服務
 * 實作 [NotificationListenerService]，監聽並攔截白名單內應用程式的推播，
 * 將其解析之後寫入資料庫儲存，並可依設定轉發到狀態列。
 */
class NotificationKeeperService : NotificationListenerService() {

    /**
     * A SupervisorJob keeps one failing child from cancelling the scope, so an error in one
     * notification's handling leaves the whitelist collector and other handlers running.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Lazy creation defers the use of applicationContext until a callback first needs it, after
     * the service is attached.
     */
    private val database by lazy { AppDatabase.getInstance(applicationContext) }
    private val preferencesRepository by lazy { UserPreferencesRepository(applicationContext) }

    /**
     * 快取目前有開啟監聽的應用程式白名單
     */
    internal val enabledPackages = ConcurrentHashMap.newKeySet<String>()

    /**
     * The whitelist collector of the current connection
     */
    private var whitelistJob: Job? = null

    companion object {
        private const val TAG = "NotificationKeeper"

        /**
         * 標記服務是否正在連線中
         */
        @Volatile
        var isServiceRunning = false
            /**
             * Marked volatile so that writes from the listener callbacks are visible to readers on
             * other threads.
             */
            private set
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        isServiceRunning = true
        Log.d(TAG, "NotificationKeeperService 監聽服務已連線")
        
        // 服務恢復連線時，自動根據 DAO 加載最新白名單
        whitelistJob = serviceScope.launch {
            try {
                // collectLatest keeps running until the listener disconnects or serviceScope is
                // cancelled, and every emission replaces the whole set.
                database.appConfigDao().getEnabledPackages().collectLatest { packages ->
                    enabledPackages.clear()
                    enabledPackages.addAll(packages)
                    Log.d(TAG, "已更新監聽白名單，目前監聽 ${packages.size} 個應用程式")
                }
            } catch (e: Exception) {
                Log.e(TAG, "載入監聽名單失敗", e)
            }
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        isServiceRunning = false
        // Cancelling here stops a reconnect from leaving two collectors writing the same set. The
        // set itself is not cleared and keeps the last whitelist.
        whitelistJob?.cancel()
        Log.d(TAG, "NotificationKeeperService 監聽服務已斷開")
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        if (sbn == null) return

        val packageName = sbn.packageName ?: return
        
        // 忽略本應用程式自己發出的通知
        if (packageName == applicationContext.packageName) return

        // 檢查該應用程式是否在開啟監聽的名單中
        if (!enabledPackages.contains(packageName)) {
            return
        }

        // 交由子協程處理資料庫操作與圖片存取
        serviceScope.launch {
            try {
                val appName = AppInfoHelper.getAppName(applicationContext, packageName)

                // 執行通知解析
                val parsedData = NotificationParser.parse(applicationContext, sbn, appName) ?: return@launch

                // 儲存通知頭像圖片 (若有頭像)
                val iconFilePath = parsedData.avatarBitmap?.let { bitmap ->
                    ImageStorageHelper.saveBitmap(applicationContext, bitmap)
                }

                // 執行資料庫寫入
                val entity = NotificationEntity(
                    packageName = parsedData.packageName,
                    appName = parsedData.appName,
                    title = parsedData.title,
                    content = parsedData.content,
                    subText = parsedData.subText,
                    postTime = parsedData.postTime,
                    interceptTime = System.currentTimeMillis(),
                    imagePath = iconFilePath,
                    hasPendingIntent = parsedData.contentIntent != null
                )

                // The returned row id serves as the PendingIntent cache key and as the source of
                // the forwarded notification's id.
                val insertedId = database.notificationDao().insertNotification(entity)

                // 快取該通知原有的 PendingIntent (使用穩定的 database ID 作為 key)
                if (parsedData.contentIntent != null) {
                    PendingIntentManager.cachePendingIntent(insertedId, parsedData.packageName, parsedData.contentIntent)
                }

                // 檢查並轉發到狀態列
                val prefs = preferencesRepository.userPreferencesFlow.first()
                if (prefs.forwardToStatusBar) {
                    val recentHistory = database.notificationDao().getRecentConversationMessages(
                        parsedData.packageName,
                        parsedData.title,
                        limit = 8
                    )
                    
                    // The id is the row id modulo one million, so row 1234567 becomes 234567 and
                    // collides with row 234567.
                    NotificationForwarder.postNotification(
                        applicationContext,
                        (insertedId % 1000000).toInt(),
                        parsedData.appName,
                        parsedData.packageName,
                        parsedData.title,
                        parsedData.content,
                        parsedData.postTime,
                        parsedData.avatarBitmap,
                        parsedData.contentIntent,
                        recentHistory,
                        prefs.notificationSound,
                        prefs.notificationVibration,
                        prefs.notificationDisplayMode
                    )
                }

                Log.d(TAG, "成功攔截並處理通知: [${parsedData.appName}] ${parsedData.title} (ID: $insertedId, 頭像: ${iconFilePath != null})")

            } catch (e: Exception) {
                // Failures are only logged, with no retry. If the failure comes after the insert,
                // the row stays in the database.
                Log.e(TAG, "儲存通知發生錯誤", e)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isServiceRunning = false
        // Cancelling the scope stops the collector and any in-flight notification handling
        // together.
        serviceScope.cancel()
    }
}
