/*
 * Shows the app whitelist screen: a top bar with a back button above a searchable list of apps,
 * each with its own on/off switch. All list state comes from OnboardingViewModel flows, which the
 * UI collects and redraws from. Every user action goes back to the view model and nowhere else:
 * query changes, the system-apps filter, bulk enable or disable, and per-app toggles.
 * AppConfigScreen fills AppSelectionList's slot parameters with the top-level lambdas declared
 * here.
 */
package com.zalvolio.notificationassistant.ui.screens.appconfig

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.RemoveDone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvolio.notificationassistant.ui.screens.onboarding.OnboardingViewModel

/**
 * These slot contents are top-level vals, so each lambda is created once and every call of
 * AppConfigScreen passes the same instances.
 */
val searchPlaceholder: @Composable () -> Unit = { Text("搜尋應用程式名稱或套件名稱...") }
/**
 * A null description keeps this decorative icon out of accessibility, since the placeholder
 * already says what the field is for.
 */
val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null) }
/**
 * Unlike the other icons, this one gets a description because it is the only content of the clear
 * button.
 */
val clearIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Clear,
        contentDescription = "清除"
    )
}
/**
 * The three chip icons share the 16.dp size so the chips line up.
 */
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
 * The padding gives the label room inside the tinted Surface that the list row wraps around it.
 */
val systemLabel: @Composable () -> Unit = {
    Text(
        "系統",
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSecondaryContainer
    )
}

/**
 * The app whitelist, reached from the main screen. Its list logic is OnboardingViewModel's, the
 * same that onboarding's second step uses.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppConfigScreen(onBack: () -> Unit, viewModel: OnboardingViewModel = viewModel()) {
    // AppSelectionList is a ColumnScope extension, so it needs this Column as its receiver for its
    // weight modifier to work.
    Column {
        TopAppBar(
            title = { Text("應用程式白名單") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            }
        )
        // All ten slots have the same type and are passed by position, so swapping two still
        // compiles and only shows up on screen.
        AppSelectionList(
            viewModel, searchPlaceholder, searchIcon, clearIcon, filterListIcon, enableAllText,
            doneAllIcon, disableAllText, removeDoneIcon, systemLabel
        )
    }
}

/**
 * Search, system-apps toggle, enable all / disable all, counts and one switch per app. The slots
 * are the search field's and chips' contents, handed in by each screen that shows the list.
 */
@Composable
fun ColumnScope.AppSelectionList(
    viewModel: OnboardingViewModel,
    placeholder: @Composable () -> Unit,
    leadingIcon: @Composable () -> Unit,
    clearIcon: @Composable () -> Unit,
    systemAppsIcon: @Composable () -> Unit,
    enableAllLabel: @Composable () -> Unit,
    enableAllIcon: @Composable () -> Unit,
    disableAllLabel: @Composable () -> Unit,
    disableAllIcon: @Composable () -> Unit,
    systemBadge: @Composable () -> Unit,
) {
    // collectAsState subscribes to each view-model StateFlow, and any emission recomposes this
    // function.
    val uiState by viewModel.uiState.collectAsState()
    // The view model has already filtered this list, and the composable applies no filtering of
    // its own.
    val apps by viewModel.filteredAppConfigs.collectAsState()
    val enabledCount by viewModel.enabledCount.collectAsState()
    val totalCount by viewModel.totalCount.collectAsState()

    // The field is controlled, so typed text appears only once the view model updates searchQuery.
    // The clear button shows only while the query is non-empty, and it sends an empty query
    // through the same handler.
    OutlinedTextField(
        value = uiState.searchQuery,
        onValueChange = viewModel::onSearchQueryChanged,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = if (uiState.searchQuery.isNotEmpty()) {
            { IconButton(onClick = { viewModel.onSearchQueryChanged("") }) { clearIcon() } }
        } else null,
        singleLine = true
    )
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The chip shows uiState.showSystemApps, and clicking it flips that value in the view
        // model, which changes what filteredAppConfigs emits.
        FilterChip(
            selected = uiState.showSystemApps,
            onClick = viewModel::toggleShowSystemApps,
            label = { Text("顯示系統應用") },
            leadingIcon = systemAppsIcon
        )
        AssistChip(onClick = { viewModel.setAllAppsEnabled(true) }, label = enableAllLabel, leadingIcon = enableAllIcon)
        AssistChip(onClick = { viewModel.setAllAppsEnabled(false) }, label = disableAllLabel, leadingIcon = disableAllIcon)
    }
    // Both numbers come from their own flows, not from the size of apps.
    Text(
        "已啟用 $enabledCount / $totalCount 個應用程式",
        modifier = Modifier.padding(horizontal = 16.dp),
        style = MaterialTheme.typography.labelMedium
    )
    // weight(1f) gives the list whatever height is left after the field, the chips and the count
    // line.
    LazyColumn(Modifier.weight(1f)) {
        // Keying by packageName keeps each row's identity when the filter changes. LazyColumn
        // requires unique keys, so a duplicate packageName throws.
        items(apps, key = { it.packageName }) { app ->
            // The whole row is one switch, so a tap anywhere on it toggles the app.
            Row(
                Modifier.fillMaxWidth()
                    .toggleable(app.isEnabled, role = Role.Switch) { viewModel.toggleApp(app.packageName, it) }
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted text column pushes the switch to the end of the row.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(app.appName, style = MaterialTheme.typography.bodyLarge)
                        if (app.isSystemApp) {
                            // The Surface supplies the tinted, rounded background, and systemBadge
                            // supplies the text inside it.
                            Surface(
                                Modifier.padding(start = 6.dp),
                                color = MaterialTheme.colorScheme.secondaryContainer,
                                shape = MaterialTheme.shapes.extraSmall,
                                content = systemBadge
                            )
                        }
                    }
                    Text(app.packageName, style = MaterialTheme.typography.bodySmall)
                }
                // A null handler makes the switch display-only, so input reaches the row's
                // toggleable and toggleApp runs once per tap.
                Switch(checked = app.isEnabled, onCheckedChange = null)
            }
        }
    }
}
