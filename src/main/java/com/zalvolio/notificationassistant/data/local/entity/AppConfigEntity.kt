package com.zalvolio.notificationassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 应用白名单配置实体
 */
@Entity(tableName = "app_configs")
data class AppConfigEntity(
    @PrimaryKey
    val packageName: String,
    val appName: String,
    val isEnabled: Boolean = false,
    val isSystemApp: Boolean = false,
    val lastUpdated: Long = System.currentTimeMillis()
)
