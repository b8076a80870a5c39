package com.zalvolio.notificationassistant.data.datastore

/**
 * SYSTEM follows the device theme; title is the user-facing label.
 */
enum class ThemeMode(val title: String) {
    SYSTEM("跟隨系統預設"),
    LIGHT("強制淺色"),
    DARK("強制深色")
}
