package com.zalvolio.notificationassistant.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 通知实体 - 本地 Room 数据库
 *
 * Id 0 lets Room assign the key on insert. The indexes serve lookups by app, by time, and by app
 * within a time range.
 */
@Entity(
    tableName = "notifications",
    indices = [
        Index(value = ["packageName"]),
        Index(value = ["postTime"]),
        Index(value = ["packageName", "postTime"])
    ]
)
data class NotificationEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val packageName: String,
    val appName: String,
    val title: String,
    val content: String,
    val subText: String? = null,
    val postTime: Long,
    val interceptTime: Long = System.currentTimeMillis(),
    val imagePath: String? = null,
    val hasPendingIntent: Boolean = false,
    /** 额外元数据 JSON 格式 */
    val extraJson: String? = null
)
