package com.zalvolio.notificationassistant.ui.screens.history

import com.zalvolio.notificationassistant.data.local.entity.NotificationEntity

/**
 * 通知历史界面 UI 状态快照
 *
 * - [searchQuery] : 当前搜索关键词
 * - [selectedPackage] : 当前按 App 过滤的包名（null = 不过滤）
 * - [selectedNotification] : 正在查看详情的通知（null = 无弹窗）
 * - [isSearchActive] : 搜索栏是否展开
 * - [showClearAllDialog] : 是否显示"清空全部"确认弹窗
 */
data class HistoryUiState(
    val searchQuery: String = "",
    val selectedPackage: String? = null,
    val selectedNotification: NotificationEntity? = null,
    val isSearchActive: Boolean = false,
    val showClearAllDialog: Boolean = false
)
