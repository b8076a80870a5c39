package com.zalvolio.notificationassistant.ui.screens.settings

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvolio.notificationassistant.KaiApplication
import com.zalvolio.notificationassistant.MainActivity
import com.zalvolio.notificationassistant.R
import com.zalvolio.notificationassistant.data.datastore.NotificationDisplayMode
import com.zalvolio.notificationassistant.data.datastore.RetentionPeriod
import com.zalvolio.notificationassistant.data.datastore.ThemeMode
import com.zalvolio.notificationassistant.data.datastore.UserPreferences
import com.zalvolio.notificationassistant.data.local.AppDatabase
import com.zalvolio.notificationassistant.data.repository.ExportRepository
import com.zalvolio.notificationassistant.utils.AppDisguise
import com.zalvolio.notificationassistant.utils.AppInfoHelper
import com.zalvolio.notificationassistant.utils.PermissionUtils
import com.zalvolio.notificationassistant.utils.UpdateManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as KaiApplication
    private val userPreferencesRepository = app.userPreferencesRepository
    private val notificationRepository = app.notificationRepository
    private val exportRepository = ExportRepository(AppDatabase.getInstance(application).notificationDao())

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    val preferences: StateFlow<UserPreferences?> = userPreferencesRepository.userPreferencesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Apps that have records, as (package, name), for the export choice. */
    val recordedApps: StateFlow<List<Pair<String, String>>> = notificationRepository.distinctRecordedPackages
        .map { packages -> packages.map { it to AppInfoHelper.getAppName(application, it) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Read again each time the screen resumes. */
    fun refreshStatus() {
        _uiState.update {
            it.copy(
                isNotificationPermissionGranted = PermissionUtils.isPostNotificationsPermissionGranted(app),
                isBatteryOptimizedIgnored = PermissionUtils.isIgnoringBatteryOptimizations(app)
            )
        }
    }

    fun setThemeMode(mode: ThemeMode) = viewModelScope.launch { userPreferencesRepository.setThemeMode(mode) }
    fun setRetentionPeriod(period: RetentionPeriod) = viewModelScope.launch { userPreferencesRepository.setRetentionPeriod(period) }
    fun setForwardToStatusBar(forward: Boolean) = viewModelScope.launch { userPreferencesRepository.setForwardToStatusBar(forward) }
    fun setNotificationSound(enabled: Boolean) = viewModelScope.launch { userPreferencesRepository.setNotificationSound(enabled) }
    fun setNotificationVibration(enabled: Boolean) = viewModelScope.launch { userPreferencesRepository.setNotificationVibration(enabled) }
    fun setNotificationDisplayMode(mode: NotificationDisplayMode) = viewModelScope.launch { userPreferencesRepository.setNotificationDisplayMode(mode) }
    fun setShowSystemApps(show: Boolean) = viewModelScope.launch { userPreferencesRepository.setShowSystemApps(show) }

    /** Stores the disguise and makes its launcher entry the only one. */
    fun setAppDisguise(disguise: AppDisguise) = viewModelScope.launch {
        userPreferencesRepository.setAppDisguise(disguise)
        disguise.apply(app)
    }

    /** null selects every app. */
    fun selectExportApp(packageName: String?, appName: String) {
        _uiState.update { it.copy(selectedExportPackage = packageName, selectedExportAppName = appName) }
    }

    fun export(uri: Uri, json: Boolean) = viewModelScope.launch {
        val target = _uiState.value.selectedExportPackage
        val result = if (json) exportRepository.exportToJson(app, uri, target) else exportRepository.exportToCsv(app, uri, target)
        val message = result.fold({ "已匯出 $it 筆紀錄" }, { "匯出失敗：${it.message}" })
        _uiState.update { it.copy(exportStatusMessage = message) }
    }

    fun setShowClearAllDialog(show: Boolean) = _uiState.update { it.copy(showClearAllDialog = show) }

    fun clearAllRecords() = viewModelScope.launch {
        notificationRepository.deleteAll()
        _uiState.update { it.copy(showClearAllDialog = false) }
    }

    fun checkForUpdate() = viewModelScope.launch {
        _uiState.update { it.copy(isCheckingUpdate = true) }
        val result = runCatching { UpdateManager.checkForUpdate(app) }
        val offered = result.getOrNull()
        _uiState.update { it.copy(isCheckingUpdate = false, updateInfo = offered, showUpdateDialog = offered != null) }
        result.onSuccess { if (it == null) toast("已是最新版本 (${UpdateManager.installedVersion(app)})") }
            .onFailure { toast("檢查更新失敗：${it.message}") }
    }

    fun dismissUpdateDialog() = _uiState.update { it.copy(showUpdateDialog = false) }

    /** Downloads the offered release with progress, then hands it to the installer. */
    fun downloadUpdate() = viewModelScope.launch {
        val info = _uiState.value.updateInfo ?: return@launch
        _uiState.update { it.copy(isDownloadingUpdate = true, downloadProgress = 0f) }
        runCatching { UpdateManager.download(app, info) { p -> _uiState.update { it.copy(downloadProgress = p) } } }
            .onSuccess { file ->
                _uiState.update { it.copy(isDownloadingUpdate = false, showUpdateDialog = false) }
                UpdateManager.install(app, file)
            }
            .onFailure { e ->
                _uiState.update { it.copy(isDownloadingUpdate = false) }
                toast("下載失敗：${e.message}")
            }
    }

    fun setShowCustomShortcutDialog(show: Boolean) = _uiState.update { it.copy(showCustomShortcutDialog = show) }

    /** Asks the launcher to pin a shortcut with this name that opens the app; an empty name is refused. */
    fun createCustomShortcut(name: String) {
        if (name.isBlank()) {
            toast("請輸入捷徑名稱")
            return
        }
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        val shortcut = ShortcutInfoCompat.Builder(app, "custom_${System.currentTimeMillis()}")
            .setShortLabel(name.trim())
            .setIcon(IconCompat.createWithResource(app, R.mipmap.ic_launcher))
            .setIntent(intent)
            .build()
        if (!ShortcutManagerCompat.requestPinShortcut(app, shortcut, null)) toast("此桌面不支援建立捷徑")
        setShowCustomShortcutDialog(false)
    }

    private fun toast(message: String) = Toast.makeText(app, message, Toast.LENGTH_SHORT).show()
}
