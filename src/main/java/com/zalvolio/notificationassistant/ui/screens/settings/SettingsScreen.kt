package com.zalvolio.notificationassistant.ui.screens.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvolio.notificationassistant.data.datastore.NotificationDisplayMode
import com.zalvolio.notificationassistant.data.datastore.RetentionPeriod
import com.zalvolio.notificationassistant.data.datastore.ThemeMode
import com.zalvolio.notificationassistant.ui.theme.StatusError
import com.zalvolio.notificationassistant.ui.theme.StatusSuccess
import com.zalvolio.notificationassistant.utils.AppDisguise

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, viewModel: SettingsViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    val preferences = viewModel.preferences.collectAsState().value
    val recordedApps by viewModel.recordedApps.collectAsState()

    // The status rows are read again each time the screen resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshStatus()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri?.let { viewModel.export(it, json = false) }
    }
    val jsonLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { viewModel.export(it, json = true) }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("設定") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            }
        )
        if (preferences == null) return@Column
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Section("主題")
            ThemeMode.entries.forEach { ChoiceRow(it.title, null, preferences.themeMode == it) { viewModel.setThemeMode(it) } }

            Section("保留期限")
            RetentionPeriod.entries.forEach {
                ChoiceRow(it.title, null, preferences.retentionPeriod == it) { viewModel.setRetentionPeriod(it) }
            }

            Section("通知轉發")
            SwitchRow("轉發到狀態列", preferences.forwardToStatusBar, viewModel::setForwardToStatusBar)
            SwitchRow("提示音", preferences.notificationSound, viewModel::setNotificationSound)
            SwitchRow("震動", preferences.notificationVibration, viewModel::setNotificationVibration)
            NotificationDisplayMode.entries.forEach {
                ChoiceRow(it.title, it.description, preferences.notificationDisplayMode == it) {
                    viewModel.setNotificationDisplayMode(it)
                }
            }

            Section("應用程式清單")
            SwitchRow("顯示系統應用", preferences.showSystemApps, viewModel::setShowSystemApps)

            Section("狀態")
            StatusRow("發送通知權限", uiState.isNotificationPermissionGranted)
            StatusRow("電池最佳化豁免", uiState.isBatteryOptimizedIgnored)

            Section("匯出")
            var menuOpen by remember { mutableStateOf(false) }
            OutlinedButton(onClick = { menuOpen = true }) { Text("匯出範圍：${uiState.selectedExportAppName}") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(text = { Text("全部應用程式") }, onClick = {
                    viewModel.selectExportApp(null, "全部應用程式")
                    menuOpen = false
                })
                recordedApps.forEach { (packageName, appName) ->
                    DropdownMenuItem(text = { Text(appName) }, onClick = {
                        viewModel.selectExportApp(packageName, appName)
                        menuOpen = false
                    })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { csvLauncher.launch("notifications.csv") }) { Text("匯出 CSV") }
                Button(onClick = { jsonLauncher.launch("notifications.json") }) { Text("匯出 JSON") }
            }
            uiState.exportStatusMessage?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }

            Section("資料")
            OutlinedButton(onClick = { viewModel.setShowClearAllDialog(true) }) { Text("清除所有紀錄") }

            Section("應用程式偽裝")
            AppDisguise.entries.forEach {
                ChoiceRow(it.title, null, preferences.appDisguise == it) { viewModel.setAppDisguise(it) }
            }
            OutlinedButton(onClick = { viewModel.setShowCustomShortcutDialog(true) }) { Text("建立自訂捷徑") }

            Section("更新")
            Button(onClick = viewModel::checkForUpdate, enabled = !uiState.isCheckingUpdate) {
                Text(if (uiState.isCheckingUpdate) "檢查中..." else "檢查更新")
            }
        }
    }

    if (uiState.showClearAllDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.setShowClearAllDialog(false) },
            title = { Text("清除所有紀錄") },
            text = { Text("確定要刪除所有通知紀錄嗎？此操作無法復原。") },
            confirmButton = { TextButton(onClick = viewModel::clearAllRecords) { Text("確定清除") } },
            dismissButton = { TextButton(onClick = { viewModel.setShowClearAllDialog(false) }) { Text("取消") } }
        )
    }

    val update = uiState.updateInfo
    if (uiState.showUpdateDialog && update != null) {
        AlertDialog(
            onDismissRequest = viewModel::dismissUpdateDialog,
            title = { Text("發現新版本 ${update.version}") },
            text = {
                Column {
                    Text(update.notes)
                    if (uiState.isDownloadingUpdate) {
                        LinearProgressIndicator(
                            progress = { uiState.downloadProgress },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::downloadUpdate, enabled = !uiState.isDownloadingUpdate) { Text("下載並安裝") }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissUpdateDialog) { Text("稍後") } }
        )
    }

    if (uiState.showCustomShortcutDialog) {
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { viewModel.setShowCustomShortcutDialog(false) },
            title = { Text("建立自訂捷徑") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("捷徑名稱") }, singleLine = true) },
            confirmButton = { TextButton(onClick = { viewModel.createCustomShortcut(name) }) { Text("建立") } },
            dismissButton = { TextButton(onClick = { viewModel.setShowCustomShortcutDialog(false) }) { Text("取消") } }
        )
    }
}

@Composable
private fun Section(title: String) {
    HorizontalDivider(Modifier.padding(top = 12.dp))
    Text(title, Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun ChoiceRow(title: String, description: String?, selected: Boolean, onSelect: () -> Unit) {
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onSelect)
        Column {
            Text(title)
            description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun StatusRow(title: String, granted: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(title, Modifier.weight(1f))
        Text(if (granted) "已開啟" else "未開啟", color = if (granted) StatusSuccess else StatusError)
    }
}
