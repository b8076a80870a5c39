/*
 * Immutable flat record of one notification, carrying each time both as a String and as a Long
 * timestamp.
 */
package com.zalvolio.notificationassistant.data.repository

data class ExportNotificationDto(
    val id: Long,
    val appName: String,
    val packageName: String,
    val title: String,
    val content: String,
    val subText: String?,
    val postTime: String,
    val postTimestamp: Long,
    val interceptTime: String,
    val interceptTimestamp: Long
)
