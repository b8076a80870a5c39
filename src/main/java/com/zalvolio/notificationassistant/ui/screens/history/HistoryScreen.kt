/*
 * Renders the history screen from four HistoryViewModel flows: the UI state (search, selected app
 * and open dialogs), the notification list, the total count and the app list. Every user action
 * only calls a view model method, and the view model owns all state. The only thing remembered
 * here is a decoded avatar per row. The detail dialog and the clear-all confirmation are composed
 * after the main Column and appear over it whenever uiState asks for them.
 */
package com.zalvolio.notificationassistant.ui.screens.history

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvolio.notificationassistant.data.local.entity.NotificationEntity
import com.zalvolio.notificationassistant.utils.DateFormatter
import com.zalvolio.notificationassistant.utils.PendingIntentManager

/**
 * The captured notifications, newest first, with search, a filter by app, a detail dialog and
 * clear all.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(onBack: () -> Unit, viewModel: HistoryViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    val notifications by viewModel.notifications.collectAsState()
    val totalCount by viewModel.totalCount.collectAsState()
    val apps by viewModel.enabledApps.collectAsState()

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("通知紀錄 ($totalCount)") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            },
            actions = {
                IconButton(onClick = { viewModel.toggleSearchActive(!uiState.isSearchActive) }) {
                    // The icon and its label read the same flag that the button flips, so one tap
                    // opens search and the next tap closes it.
                    Icon(
                        if (uiState.isSearchActive) Icons.Filled.SearchOff else Icons.Filled.Search,
                        contentDescription = if (uiState.isSearchActive) "關閉搜尋" else "搜尋"
                    )
                }
                IconButton(onClick = { viewModel.setShowClearAllDialog(true) }) {
                    Icon(Icons.Filled.DeleteSweep, contentDescription = "清除全部")
                }
            }
        )
        // The field is composed only while search is active. Hiding it does not by itself change
        // uiState.searchQuery.
        if (uiState.isSearchActive) {
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = viewModel::onSearchQueryChanged,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                placeholder = { Text("搜尋通知內容...") },
                singleLine = true
            )
        }
        LazyRow(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only enabled apps get a chip. Chips are keyed by packageName so each keeps its
            // identity when the list changes. Whether tapping the selected chip clears the filter
            // is decided by onPackageFilterSelected.
            items(apps.filter { it.isEnabled }, key = { it.packageName }) { app ->
                FilterChip(
                    selected = uiState.selectedPackage == app.packageName,
                    onClick = { viewModel.onPackageFilterSelected(app.packageName) },
                    label = { Text(app.appName) }
                )
            }
        }
        // The empty message is placed above the list, which is still composed with no items.
        if (notifications.isEmpty()) {
            Text("目前沒有通知紀錄", Modifier.padding(24.dp), style = MaterialTheme.typography.bodyLarge)
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows are keyed by database id, so a row's remembered avatar stays with its
            // notification when new items are inserted above it.
            items(notifications, key = { it.id }) { notification ->
                NotificationRow(notification) { viewModel.onNotificationClicked(notification) }
            }
        }
    }

    // The dialog stays on screen as long as selectedNotification is set. After a delete it closes
    // only if the view model clears that selection.
    uiState.selectedNotification?.let { notification ->
        NotificationDetailDialog(
            notification,
            onDelete = { viewModel.deleteNotification(notification.id) },
            onDismiss = viewModel::onDismissDetail
        )
    }

    // Confirm calls clearAllNotifications directly, so the dialog closes only if that call also
    // resets showClearAllDialog.
    if (uiState.showClearAllDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.setShowClearAllDialog(false) },
            title = { Text("清除全部紀錄") },
            text = { Text("確定要刪除所有通知紀錄嗎？此操作無法復原。") },
            confirmButton = { TextButton(onClick = viewModel::clearAllNotifications) { Text("確定清除") } },
            dismissButton = { TextButton(onClick = { viewModel.setShowClearAllDialog(false) }) { Text("取消") } }
        )
    }
}

@Composable
private fun NotificationRow(notification: NotificationEntity, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The bitmap is keyed on imagePath, so the file is decoded again only when the path
            // changes. A missing or unreadable file gives null, and the avatar is left out.
            val avatar = remember(notification.imagePath) {
                notification.imagePath?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() }
            }
            if (avatar != null) {
                Image(avatar, contentDescription = null, modifier = Modifier.size(40.dp).clip(CircleShape))
            }
            Column(Modifier.padding(start = 12.dp)) {
                // The row shows postTime, while the list order follows interceptTime.
                Text(
                    "${notification.appName} · ${DateFormatter.formatFullDateTime(notification.postTime)}",
                    style = MaterialTheme.typography.labelSmall
                )
                Text(notification.title, style = MaterialTheme.typography.titleSmall)
                Text(notification.content, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
            }
        }
    }
}

@Composable
private fun NotificationDetailDialog(notification: NotificationEntity, onDelete: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(notification.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("${notification.appName} (${notification.packageName})", style = MaterialTheme.typography.labelMedium)
                notification.subText?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
                Text(notification.content)
                // Both times are shown because the row keeps when the app posted the notification
                // apart from when it was captured.
                Text("接收時間：" + DateFormatter.formatFullDateTime(notification.postTime), style = MaterialTheme.typography.labelSmall)
                Text("攔截時間：" + DateFormatter.formatFullDateTime(notification.interceptTime), style = MaterialTheme.typography.labelSmall)
                if (notification.hasPendingIntent) {
                    // sent is true only when a cached intent exists and send() returns normally. A
                    // missing entry gives false through the != null test, and a throwing send,
                    // such as on a cancelled intent, is caught by runCatching and also gives
                    // false.
                    TextButton(onClick = {
                        // The content intent is cached only for this process's captures.
                        val sent = runCatching { PendingIntentManager.getPendingIntent(notification.id)?.send() != null }
                        if (!sent.getOrDefault(false)) {
                            Toast.makeText(context, "原始通知連結已失效", Toast.LENGTH_SHORT).show()
                        }
                    }) { Text("開啟原始通知") }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDelete) { Text("刪除") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("關閉") } }
    )
}
