/*
 * Keeps the history screen's state in one MutableStateFlow of HistoryUiState and exposes read-only
 * flows for the UI. Each event handler replaces the state with a modified copy. The notifications
 * flow re-queries the repository on each new state and cancels the previous query. Deletions run
 * in viewModelScope and afterwards clear any selection or dialog that no longer applies. The
 * shared flows stop collecting upstream five seconds after their last subscriber leaves.
 */
package com.zalvolio.notificationassistant.ui.screens.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvolio.notificationassistant.KaiApplication
import com.zalvolio.notificationassistant.data.local.entity.AppConfigEntity
import com.zalvolio.notificationassistant.data.local.entity.NotificationEntity
import com.zalvolio.notificationassistant.data.repository.AppConfigRepository
import com.zalvolio.notificationassistant.data.repository.NotificationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 通知历史列表界面的状态管理
 *
 * 功能：
 * - 按关键词搜索通知
 * - 按来源 App 过滤
 * - 浏览通知详情弹窗
 * - 删除单条通知 / 清空所有通知
 */
class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException unless the running Application is KaiApplication, which
     * supplies both repositories used below.
     */
    private val app = application as KaiApplication
    private val notificationRepository: NotificationRepository = app.notificationRepository
    private val appConfigRepository: AppConfigRepository = app.appConfigRepository

    // ─── UI 状态 ──────────────────────────────────────────────────────
    private val _uiState = MutableStateFlow(HistoryUiState())
    val uiState: StateFlow<HistoryUiState> = _uiState.asStateFlow()

    // ─── AppConfig 列表 ────────────────────────────────────────────────
    val enabledApps: StateFlow<List<AppConfigEntity>> =
        appConfigRepository.allAppConfigs
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ─── 过滤后的通知列表 ─────────────────────────────────────────────
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val notifications: StateFlow<List<NotificationEntity>> =
        _uiState.flatMapLatest { state ->
            notificationRepository.getFilteredNotifications(
                state.searchQuery,
                state.selectedPackage
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ─── 总通知数 ──────────────────────────────────────────────────────
    val totalCount: StateFlow<Int> =
        notificationRepository.notificationCount
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    // ─── 事件处理 ──────────────────────────────────────────────────────

    /** 更新搜索关键词 */
    fun onSearchQueryChanged(query: String) {
        // Any change to the state makes notifications restart getFilteredNotifications with the
        // current keyword and package filter.
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    /** 切换搜索栏展开/收起 */
    fun toggleSearchActive(active: Boolean) {
        // Closing the search bar also resets searchQuery to empty, so the list drops the keyword
        // filter. Opening it keeps the current query.
        _uiState.value = _uiState.value.copy(
            isSearchActive = active,
            searchQuery = if (!active) "" else _uiState.value.searchQuery // 关闭时清空搜索
        )
    }

    /** 按来源 App 过滤（传 null 清除过滤） */
    fun onPackageFilterSelected(packageName: String?) {
        // 再次点击同一 App = 取消过滤
        val newValue = if (_uiState.value.selectedPackage == packageName) null else packageName
        // If selectedPackage is "a", passing "a" yields null and passing "b" yields "b". Passing
        // null always yields null.
        _uiState.value = _uiState.value.copy(selectedPackage = newValue)
    }

    /** 点击通知查看详情 */
    fun onNotificationClicked(notification: NotificationEntity) {
        _uiState.value = _uiState.value.copy(selectedNotification = notification)
    }

    /** 关闭详情弹窗 */
    fun onDismissDetail() {
        _uiState.value = _uiState.value.copy(selectedNotification = null)
    }

    /** 显示/隐藏"清空全部"确认弹窗 */
    fun setShowClearAllDialog(show: Boolean) {
        _uiState.value = _uiState.value.copy(showClearAllDialog = show)
    }

    /** 删除单条通知 */
    fun deleteNotification(id: Long) {
        viewModelScope.launch {
            // deleteById is awaited before the check below, so the detail dialog closes only after
            // the row has been removed.
            notificationRepository.deleteById(id)
            // The selection is cleared only when the open detail shows the deleted notification.
            // Any other open detail stays visible.
            if (_uiState.value.selectedNotification?.id == id) {
                _uiState.value = _uiState.value.copy(selectedNotification = null)
            }
        }
    }

    /** 清空所有通知记录 */
    fun clearAllNotifications() {
        viewModelScope.launch {
            notificationRepository.deleteAll()
            // After deleteAll returns, one state update closes both the detail dialog and the
            // confirmation dialog.
            _uiState.value = _uiState.value.copy(
                selectedNotification = null,
                showClearAllDialog = false
            )
        }
    }
}
