/*
 * Mirrors captured notifications as this app's own notifications. initChannels registers four
 * fixed channels, one for each sound and vibration combination. postNotification chooses one of
 * them through getTargetChannelId and builds a badged avatar and a MessagingStyle sender. It then
 * posts either a child plus a shared group summary, or a single conversation notification that is
 * updated in place. The object holds no mutable state beyond its channel id constants, and each
 * post registers the channels first, so callers need no separate setup.
 */
package com.zalvolio.notificationassistant.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import com.zalvolio.notificationassistant.R
import com.zalvolio.notificationassistant.data.datastore.NotificationDisplayMode
import com.zalvolio.notificationassistant.data.local.entity.NotificationEntity
import com.zalvolio.notificationassistant.utils.ImageStorageHelper

object NotificationForwarder {
    /**
     * These ids must stay fixed: Android keys channels by id and ignores later changes to an
     * existing channel's sound, vibration and importance, so a changed setting needs a new id
     * rather than an edit to the apply blocks below.
     */
    private const val CHANNEL_SOUND_VIBRATE = "kai_channel_sound_vibrate" // 聲音 + 震動
    private const val CHANNEL_SOUND_ONLY = "kai_channel_sound_only"      // 單聲音
    private const val CHANNEL_VIBRATE_ONLY = "kai_channel_vibrate_only"  // 單震動
    private const val CHANNEL_SILENT = "kai_channel_silent"              // 完全靜音

    fun initChannels(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Android reads this as alternating off and on durations in milliseconds: start at once,
        // vibrate 250, pause 150, vibrate 250. The same literal pattern is repeated on the
        // builders in postNotification, so both copies should change together.
        val vibrationPattern = longArrayOf(0, 250, 150, 250)

        // 1. 提示音 + 震動
        val chSoundVibrate = NotificationChannel(
            CHANNEL_SOUND_VIBRATE,
            "重要通知 (音效與震動)",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "攔截通知備份，同時提供提示音與震動"
            enableLights(true)
            enableVibration(true)
            this.vibrationPattern = vibrationPattern
            setSound(defaultSoundUri, null)
            setShowBadge(true)
        }

        // 2. 單音效
        val chSoundOnly = NotificationChannel(
            CHANNEL_SOUND_ONLY,
            "重要通知 (僅音效)",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "攔截通知備份，僅提供提示音"
            enableLights(true)
            enableVibration(false)
            this.vibrationPattern = longArrayOf(0)
            setSound(defaultSoundUri, null)
            setShowBadge(true)
        }

        // 3. 單震動
        val chVibrateOnly = NotificationChannel(
            CHANNEL_VIBRATE_ONLY,
            "重要通知 (僅震動)",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "攔截通知備份，僅提供震動提示"
            enableLights(true)
            enableVibration(true)
            this.vibrationPattern = vibrationPattern
            setSound(null, null)
            setShowBadge(true)
        }

        // 4. 完全靜音 (不觸發閃光燈)
        val chSilent = NotificationChannel(
            CHANNEL_SILENT,
            "重要通知 (靜音)",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "攔截通知備份，無聲且無震動"
            // Only this channel uses IMPORTANCE_LOW, so its notifications appear without a
            // heads-up or sound; it also turns lights off while the other three keep them on.
            enableLights(false)
            enableVibration(false)
            setSound(null, null)
            setShowBadge(true)
        }

        notificationManager.createNotificationChannels(
            listOf(chSoundVibrate, chSoundOnly, chVibrateOnly, chSilent)
        )
    }

    /**
     * Maps the two flags onto one of the four ids. For example, enableSound false and
     * enableVibration true skips the first two branches and returns CHANNEL_VIBRATE_ONLY, while
     * both false reaches the else branch and returns CHANNEL_SILENT.
     */
    private fun getTargetChannelId(enableSound: Boolean, enableVibration: Boolean): String {
        return when {
            enableSound && enableVibration -> CHANNEL_SOUND_VIBRATE
            enableSound && !enableVibration -> CHANNEL_SOUND_ONLY
            !enableSound && enableVibration -> CHANNEL_VIBRATE_ONLY
            else -> CHANNEL_SILENT
        }
    }

    /**
     * Suppresses the lint check for the notification permission. A permission missing at run time
     * surfaces as SecurityException, which each notify call below catches and prints, so nothing
     * is posted and the caller sees no error.
     */
    @SuppressLint("MissingPermission")
    fun postNotification(
        context: Context,
        notificationId: Int,
        appName: String,
        packageName: String,
        title: String,
        content: String,
        postTime: Long = System.currentTimeMillis(),
        avatarBitmap: Bitmap?,
        contentIntent: PendingIntent?,
        recentHistory: List<NotificationEntity> = emptyList(), // 近期歷史紀錄，用於展開多則訊息
        enableSound: Boolean = true,
        enableVibration: Boolean = true,
        displayMode: NotificationDisplayMode = NotificationDisplayMode.SEPARATE_GROUPED
    ) {
        // 每次發布前建立頻道（已存在的頻道不受影響）
        initChannels(context)
        // On devices with channels, the channel decides sound, vibration and importance; the
        // builder calls below set matching priority, sound and vibration so both sides agree.
        val channelId = getTargetChannelId(enableSound, enableVibration)
        // 使用統一顯示助手產生帶有 App 小圖示的標準螢幕通知頭像
        val largeIcon = ImageStorageHelper.createBadgedAvatar(context, avatarBitmap, packageName, 192)

        // An empty title falls back to the app name, so the group key, person key and shortcut id
        // below all use the app name in that case.
        val displayTitle = title.ifEmpty { appName }
        
        // 群組鍵由 App + 聯絡人組成
        val groupKey = "kai_grp_${packageName}_${displayTitle}"

        val notificationManager = NotificationManagerCompat.from(context)

        // 構造發送者資訊（聯絡人的頭像）
        val senderPerson = Person.Builder()
            .setName(displayTitle)
            .setKey("$packageName|$displayTitle")
            .setIcon(IconCompat.createWithBitmap(largeIcon))
            .build()

        // 使用者本人的 Person 資訊，作為 MessagingStyle 的使用者
        val userPerson = Person.Builder()
            .setName("我")
            .build()

        // Any display mode other than SEPARATE_GROUPED takes the single conversation path in the
        // else branch.
        if (displayMode == NotificationDisplayMode.SEPARATE_GROUPED) {
            // ================= 分離群組顯示模式 =================
            // 1. 建構個別通知（單則訊息，歸入群組）
            val childMessagingStyle = NotificationCompat.MessagingStyle(userPerson)
                .setConversationTitle(null)
                .setGroupConversation(false)
                .addMessage(content, postTime, senderPerson)

            // Each child is posted under the caller's notificationId, so distinct ids stack as
            // separate entries in the group, while a repeated id replaces the earlier child.
            val childBuilder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(displayTitle)
                .setContentText(content)
                .setSubText(appName)
                .setWhen(postTime)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setGroup(groupKey)
                .setPriority(if (!enableSound && !enableVibration) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setStyle(childMessagingStyle)
                .setLargeIcon(largeIcon)
                .setShortcutId("$packageName|$displayTitle")

            // Without a content intent, tapping only dismisses the notification through auto
            // cancel.
            contentIntent?.let { childBuilder.setContentIntent(it) }

            if (enableSound) {
                childBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            } else {
                childBuilder.setSound(null)
            }

            if (enableVibration) {
                childBuilder.setVibrate(longArrayOf(0, 250, 150, 250))
            } else {
                childBuilder.setVibrate(longArrayOf(0))
            }

            try {
                notificationManager.notify(notificationId, childBuilder.build())
            } catch (e: SecurityException) {
                e.printStackTrace()
            }

            // 2. 建構群組摘要通知（同一 App 與聯絡人共用同一摘要）
            val summaryId = Math.abs(groupKey.hashCode() % 100000)
            
            // 設為群組摘要，提示只由子通知發出，並使用低優先度
            val summaryMessagingStyle = NotificationCompat.MessagingStyle(userPerson)
                .setConversationTitle(null)
                .setGroupConversation(false)
                .addMessage(content, postTime, senderPerson)

            // The summary id comes from groupKey. Kotlin's remainder keeps the sign, so a hash of
            // -1234567 gives -34567, and abs turns it into 34567, keeping ids within 0..99999.
            // Every post for the same app and contact therefore replaces one summary rather than
            // adding another.
            val summaryBuilder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(displayTitle)
                .setContentText(content)
                .setSubText(appName)
                .setWhen(postTime)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setGroup(groupKey)
                .setGroupSummary(true) // 開啟分組摘要顯示
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setPriority(NotificationCompat.PRIORITY_LOW) // 摘要通知不響鈴、不打擾
                .setStyle(summaryMessagingStyle)
                .setLargeIcon(largeIcon)
                .setShortcutId("$packageName|$displayTitle")

            contentIntent?.let { summaryBuilder.setContentIntent(it) }

            try {
                notificationManager.notify(summaryId, summaryBuilder.build())
            } catch (e: SecurityException) {
                e.printStackTrace()
            }

        } else {
            // ================= 原樣單則/聊天串展開模式 (不使用分離) ===================
            val messagingStyle = NotificationCompat.MessagingStyle(userPerson)
                .setConversationTitle(null)
                .setGroupConversation(false)

            // 如果 recentHistory 存在且有內容，則將所有歷史紀錄加入並觸發多氣泡展開；否則僅加入當前一則訊息
            val validHistory = recentHistory.filter { it.content.isNotEmpty() }
            // When history exists, the current content is not added on its own; it appears only if
            // the caller included it in recentHistory. For example, three entries with one empty
            // content give two bubbles, while an empty list, or one with only empty entries, falls
            // back to the single current message.
            if (validHistory.isNotEmpty()) {
                for (msg in validHistory) {
                    // Entries are added in list order with each entry's own postTime, all
                    // attributed to the same sender person.
                    messagingStyle.addMessage(msg.content, msg.postTime, senderPerson)
                }
            } else {
                messagingStyle.addMessage(content, postTime, senderPerson)
            }

            // The collapsed text is always the current content, even when the style holds older
            // history.
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(displayTitle)
                .setContentText(content)
                .setSubText(appName)
                .setWhen(postTime)
                .setShowWhen(true)
                .setAutoCancel(true)
                // 不設定群組，通知獨立呈現
                .setPriority(if (!enableSound && !enableVibration) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setStyle(messagingStyle)
                .setLargeIcon(largeIcon)
                .setShortcutId("$packageName|$displayTitle")

            if (enableSound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            } else {
                builder.setSound(null)
            }

            if (enableVibration) {
                builder.setVibrate(longArrayOf(0, 250, 150, 250))
            } else {
                builder.setVibrate(longArrayOf(0))
            }

            contentIntent?.let { builder.setContentIntent(it) }

            // 每個聯絡人使用固定的通知 ID，後續訊息會更新同一則通知
            val stableNotificationId = if (title.isNotEmpty()) {
                // Uses the raw title rather than displayTitle, so the same app and contact always
                // map to the same id within 0..99999, and each new message replaces the earlier
                // notification.
                Math.abs("$packageName|$title".hashCode() % 100000)
            } else {
                // With an empty title there is no contact to key on, so the caller's id is used
                // and such notifications are not merged.
                notificationId
            }

            try {
                notificationManager.notify(stableNotificationId, builder.build())
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
    }
}
