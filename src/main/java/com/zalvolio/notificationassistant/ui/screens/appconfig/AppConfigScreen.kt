package com.zalvolio.notificationassistant.ui.screens.appconfig

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.RemoveDone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being top-level values, each of these lambdas is one shared instance, so a screen passing them
 * as slot arguments hands over the same object on every recomposition.
 */
val searchPlaceholder: @Composable () -> Unit = { Text("搜尋應用程式名稱或套件名稱...") }
/**
 * A null description marks the icon as decorative, so accessibility services skip it.
 */
val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null) }
/**
 * This icon alone carries a description, so screen readers announce it.
 */
val clearIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Clear,
        contentDescription = "清除"
    )
}
val filterListIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.FilterList,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
}
val enableAllText: @Composable () -> Unit = { Text("全開") }
val doneAllIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.DoneAll,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
}
val disableAllText: @Composable () -> Unit = { Text("全關") }
val removeDoneIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.RemoveDone,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
}
/**
 * The onSecondaryContainer colour expects a secondaryContainer background behind the label.
 */
val systemLabel: @Composable () -> Unit = {
    Text(
        "系統",
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSecondaryContainer
    )
}
