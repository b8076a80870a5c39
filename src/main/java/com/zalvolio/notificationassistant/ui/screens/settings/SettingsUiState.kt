/*
 * Holds the settings screen state in one immutable data class: permission flags, export choice and
 * status, dialog visibility, and update check and download progress.
 */
package com.zalvolio.notificationassistant.ui.screens.settings

import com.zalvolio.notificationassistant.utils.UpdateInfo

/**
 * The defaults pair a null export package with the all-apps label.
 */
data class SettingsUiState(
    val isNotificationPermissionGranted: Boolean = false,
    val isBatteryOptimizedIgnored: Boolean = false,
    val exportStatusMessage: String? = null,
    val showClearAllDialog: Boolean = false,
    val selectedExportPackage: String? = null,
    val selectedExportAppName: String = "全部應用程式",
    val isCheckingUpdate: Boolean = false,
    val updateInfo: UpdateInfo? = null,
    val showUpdateDialog: Boolean = false,
    val isDownloadingUpdate: Boolean = false,
    val downloadProgress: Float = 0f,
    val showCustomShortcutDialog: Boolean = false
)
