package com.zalvolio.notificationassistant.data.datastore

import com.zalvolio.notificationassistant.utils.AppDisguise

/**
 * Defaults give a first-run state: onboarding pending, 24-hour retention, system apps hidden,
 * status-bar forwarding with sound and vibration.
 */
data class UserPreferences(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val retentionPeriod: RetentionPeriod = RetentionPeriod.HOURS_24,
    val showSystemApps: Boolean = false,
    val onboardingCompleted: Boolean = false,
    val forwardToStatusBar: Boolean = true,
    val notificationSound: Boolean = true,
    val notificationVibration: Boolean = true,
    val notificationDisplayMode: NotificationDisplayMode = NotificationDisplayMode.SEPARATE_GROUPED,
    val appDisguise: AppDisguise = AppDisguise.DEFAULT
)
