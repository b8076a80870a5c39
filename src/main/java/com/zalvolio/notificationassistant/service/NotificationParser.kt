/*
 * Turns a posted StatusBarNotification into a ParsedNotification holding the fields the service
 * stores: package, app name, title, text, sub-text, post time, an avatar bitmap and the tap
 * intent. Parsing keeps no state, and the Context is used only to load icons as bitmaps.
 */
package com.zalvolio.notificationassistant.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap

/**
 * What the service keeps of one posted notification.
 */
data class ParsedNotification(
    val packageName: String,
    val appName: String,
    val title: String,
    val content: String,
    val subText: String?,
    val postTime: Long,
    val avatarBitmap: Bitmap?,
    val contentIntent: PendingIntent?
)

object NotificationParser {

    /**
     * Reads the notification's own fields. A messaging-style notification gives its last message
     * and that message's sender (name and icon); a plain one its title, text and large icon.
     * Returns null when there is neither a title nor a text to keep.
     */
    fun parse(context: Context, sbn: StatusBarNotification, appName: String): ParsedNotification? {
        val notification = sbn.notification ?: return null
        val extras = notification.extras
        // orEmpty turns a missing title into "", which the emptiness check below treats as nothing
        // to keep.
        var title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // EXTRA_BIG_TEXT is used only when EXTRA_TEXT is absent, not when EXTRA_TEXT is present
        // but empty.
        var content = (extras.getCharSequence(Notification.EXTRA_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_BIG_TEXT))?.toString().orEmpty()
        var avatar: Bitmap? = null

        val lastMessage = NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(notification)?.messages?.lastOrNull()
        // In a conversation the last message replaces the text even when it has no text. The
        // sender name replaces the title only when the sender has one, so otherwise the
        // notification title stays.
        if (lastMessage != null) {
            content = lastMessage.text?.toString().orEmpty()
            lastMessage.person?.name?.let { title = it.toString() }
            avatar = lastMessage.person?.icon?.loadDrawable(context)?.toBitmap()
        }
        // The large icon is the fallback both for plain notifications and for messages whose
        // sender has no icon.
        if (avatar == null) {
            avatar = notification.getLargeIcon()?.loadDrawable(context)?.toBitmap()
        }
        // Example: a notification with no title whose last message has null text is dropped here.
        if (title.isEmpty() && content.isEmpty()) return null

        return ParsedNotification(
            packageName = sbn.packageName,
            appName = appName,
            title = title,
            content = content,
            subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString(),
            postTime = sbn.postTime,
            avatarBitmap = avatar,
            contentIntent = notification.contentIntent
        )
    }
}
