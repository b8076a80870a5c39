package com.zalvolio.notificationassistant.data.datastore

/**
 * title and description are the user-facing label and explanation for each mode.
 */
enum class NotificationDisplayMode(val title: String, val description: String) {
    SEPARATE_GROUPED("獨立分組卡片 (推薦)", "預設收闔，展開後每則訊息為獨立卡片並附帶各自時間"),
    SINGLE_THREAD("單一對話串整合", "將同聯絡人的訊息整合堆疊於同一張卡片中")
}
