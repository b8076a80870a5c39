/*
 * Runs a two-step onboarding flow. Step 0 waits for permissions, step 1 lets the user choose which
 * apps are enabled, and finishing stores a completed flag. One MutableStateFlow holds the search
 * text, system-app flag, permission results, step and completion. It is combined with the
 * repository's config list to produce the filtered, sorted list the screen shows. Enable toggles
 * and the system-app switch are written to the repository or preferences and come back through
 * their flows rather than being changed locally.
 */
package com.zalvolio.notificationassistant.ui.screens.onboarding

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvolio.notificationassistant.KaiApplication
import com.zalvolio.notificationassistant.data.datastore.UserPreferencesRepository
import com.zalvolio.notificationassistant.data.local.entity.AppConfigEntity
import com.zalvolio.notificationassistant.data.repository.AppConfigRepository
import com.zalvolio.notificationassistant.utils.PermissionUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class OnboardingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws if the running Application is not a KaiApplication, and both repositories
     * come from that instance.
     */
    private val app = application as KaiApplication
    private val userPreferencesRepository = app.userPreferencesRepository
    private val appConfigRepository = app.appConfigRepository

    // UI状态
    private val _uiState = MutableStateFlow(OnboardingUiState())
    val uiState: StateFlow<OnboardingUiState> = _uiState.asStateFlow()

    // 原始应用配置列表
    private val rawAppConfigs: Flow<List<AppConfigEntity>> = appConfigRepository.allAppConfigs

    // 过滤后的应用列表 (UI展示用)
    val filteredAppConfigs: StateFlow<List<AppConfigEntity>> = combine(
        rawAppConfigs,
        _uiState
    ) { configs, uiState ->
        configs.filter { config ->
            // 搜索过滤
            val matchesSearch = uiState.searchQuery.isBlank() ||
                    config.appName.contains(uiState.searchQuery, ignoreCase = true) ||
                    config.packageName.contains(uiState.searchQuery, ignoreCase = true)

            // 系统应用过滤
            val showSystem = uiState.showSystemApps || !config.isSystemApp

            // An app is kept only if both checks pass. For example, with query "mail" and system
            // apps hidden, a non-system "Gmail" stays and a system app named "Mail" is dropped.
            // Survivors are sorted with enabled apps first, then by appName. Any uiState change,
            // even a step change, re-runs this filter.
            matchesSearch && showSystem
        }.sortedWith(
            compareByDescending<AppConfigEntity> { it.isEnabled }
                .thenBy { it.appName }
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    // 已启用应用数量
    val enabledCount: StateFlow<Int> = appConfigRepository.enabledCount
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = 0
        )

    // 总应用数量
    val totalCount: StateFlow<Int> = appConfigRepository.totalCount
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = 0
        )

    init {
        // Permission results are read once here rather than observed, so checkPermissions must be
        // called again after the user returns from the system settings screens.
        checkPermissions()
        refreshInstalledApps()
        // The system-apps filter is the stored preference, so it is the same here and in settings.
        viewModelScope.launch {
            // This collector lives as long as viewModelScope and overwrites showSystemApps on
            // every preference emission.
            userPreferencesRepository.userPreferencesFlow.collect { _uiState.value = _uiState.value.copy(showSystemApps = it.showSystemApps) }
        }
    }

    /**
     * 检查权限状态
     */
    fun checkPermissions() {
        _uiState.value = _uiState.value.copy(
            isNotificationListenerGranted = PermissionUtils.isNotificationListenerEnabled(getApplication()),
            isPostNotificationsGranted = PermissionUtils.isPostNotificationsPermissionGranted(getApplication()),
            isBatteryOptimizationIgnored = PermissionUtils.isIgnoringBatteryOptimizations(getApplication())
        )
    }

    /**
     * 刷新已安装应用列表
     */
    fun refreshInstalledApps() {
        // The sync result is not returned; new rows reach the screen through allAppConfigs.
        viewModelScope.launch {
            appConfigRepository.syncWithInstalledApps(getApplication())
        }
    }

    /**
     * 更新搜索查询
     */
    fun onSearchQueryChanged(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    /**
     * 切换是否显示系统应用
     */
    fun toggleShowSystemApps() {
        // The inverse of the mirrored value is stored, and the screen changes only when the
        // preference flow emits back into the collector in init.
        viewModelScope.launch { userPreferencesRepository.setShowSystemApps(!_uiState.value.showSystemApps) }
    }

    /**
     * 全选/全不选应用
     */
    fun setAllAppsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // No local state changes here; filteredAppConfigs and enabledCount update from the
            // repository's flows.
            appConfigRepository.setAllEnabled(enabled)
        }
    }

    /**
     * 切换应用启用状态
     */
    fun toggleApp(packageName: String, isEnabled: Boolean) {
        viewModelScope.launch {
            appConfigRepository.updateEnabled(packageName, isEnabled)
        }
    }

    /**
     * 进入下一步
     */
    fun nextStep() {
        // Step 0 advances only when allPermissionsGranted is true and otherwise does nothing; any
        // other step finishes onboarding, so the step never goes past 1.
        if (_uiState.value.currentStep == 0) {
            // 权限申请步骤
            if (_uiState.value.allPermissionsGranted) {
                _uiState.value = _uiState.value.copy(currentStep = 1)
            }
        } else {
            // 应用选择步骤，完成引导
            finishOnboarding()
        }
    }

    /**
     * 返回上一步
     */
    fun previousStep() {
        // The guard keeps the step from going below 0.
        if (_uiState.value.currentStep > 0) {
            _uiState.value = _uiState.value.copy(
                currentStep = _uiState.value.currentStep - 1
            )
        }
    }

    /**
     * 完成引导流程
     */
    fun finishOnboarding() {
        viewModelScope.launch {
            userPreferencesRepository.setOnboardingCompleted(true)
            // isCompleted is set only after the preference write returns, so the flag is already
            // stored when the screen reacts; if the write throws, isCompleted stays false.
            _uiState.value = _uiState.value.copy(isCompleted = true)
        }
    }
}
