/*
 * Draws the two onboarding steps from OnboardingViewModel's state. The permission page opens the
 * system screens for notification access, posting notifications and battery optimisation; the
 * app-selection page reuses AppSelectionList. Each permission button leaves the app or shows a
 * system dialog, and the granted flags are read again when the user returns rather than taken from
 * any result. Button texts, icons and help blocks not written inline come from the composables
 * held in Parts.
 */
package com.zalvolio.notificationassistant.ui.screens.onboarding

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvolio.notificationassistant.ui.screens.appconfig.AppSelectionList
import com.zalvolio.notificationassistant.ui.screens.onboarding.ComposableSingletonsOnboardingScreen as Parts
import com.zalvolio.notificationassistant.ui.theme.StatusError
import com.zalvolio.notificationassistant.ui.theme.StatusSuccess

/**
 * First-run flow: step 0 asks for the three permissions, step 1 picks the apps to keep.
 * Finishing stores onboarding as completed, and the activity then shows the main screen.
 */
@Composable
fun OnboardingScreen(viewModel: OnboardingViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    // States are read again whenever the user comes back from a system screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.checkPermissions() }
    Column(Modifier.fillMaxSize().padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (uiState.currentStep == 0) "步驟 1/2：權限設定" else "步驟 2/2：選擇要保存通知的應用程式",
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.titleLarge
        )
        // currentStep 0 shows the permissions page and any other value shows the app step, so how
        // far nextStep and previousStep move is up to the view model.
        if (uiState.currentStep == 0) PermissionStep(uiState, viewModel) else AppStep(viewModel)
    }
}

@Composable
private fun PermissionStep(uiState: OnboardingUiState, viewModel: OnboardingViewModel) {
    val context = LocalContext.current
    // This Uri is used only by the app info button. The battery intent builds its own package: Uri
    // from the same package name.
    val packageUri = Uri.fromParts("package", context.packageName, null)
    // The launcher's result is ignored: whether or not the permission was granted, the state is
    // re-read from the system.
    val postPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.checkPermissions()
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        PermissionState("通知存取權", uiState.isNotificationListenerGranted)
        // Opens the system list of notification listeners, where the user must switch this app on.
        // ON_RESUME picks up the change on return.
        Button(
            onClick = { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) },
            modifier = Modifier.fillMaxWidth(),
            content = Parts.openListenerSettingsButtonContent
        )
        // Opens this app's own details page in system settings.
        OutlinedButton(
            onClick = { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)) },
            modifier = Modifier.fillMaxWidth(),
            content = Parts.openAppInfoButtonContent
        )
        Card(Modifier.fillMaxWidth(), content = Parts.restrictedSettingsHelp)

        PermissionState("發送通知權限", uiState.isPostNotificationsGranted)
        Button(
            onClick = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    postPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            content = Parts.requestPostNotificationsText
        )

        PermissionState("電池最佳化豁免", uiState.isBatteryOptimizationIgnored)
        // This opens a system dialog for this package, and the platform accepts this intent only
        // from apps that declare REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
        Button(
            onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                )
            },
            modifier = Modifier.fillMaxWidth(),
            content = Parts.ignoreBatteryOptimizationText
        )

        // The warning only informs the user. The next button below stays clickable with
        // permissions missing, and whether it advances is decided by the view model.
        if (!uiState.allPermissionsGranted) {
            Surface(color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.small) {
                Parts.permissionsRequiredWarning()
            }
        }
        Button(onClick = viewModel::nextStep, modifier = Modifier.fillMaxWidth()) { Text("下一步") }
    }
}

@Composable
private fun PermissionState(label: String, granted: Boolean) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.titleMedium)
        Text(
            if (granted) "已開啟" else "未開啟",
            color = if (granted) StatusSuccess else StatusError,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

@Composable
private fun AppStep(viewModel: OnboardingViewModel) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The view model is passed as the list's source of apps, and the remaining arguments are
        // the Parts texts and icons in the order AppSelectionList declares them.
        AppSelectionList(
            viewModel, Parts.searchPlaceholder, Parts.searchIcon, Parts.clearIcon,
            Parts.filterListIcon, Parts.enableAllText, Parts.doneAllIcon,
            Parts.disableAllText, Parts.removeDoneIcon, Parts.systemLabel
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedButton(onClick = viewModel::previousStep, Modifier.weight(1f), content = Parts.previousStepText)
            // This calls the same nextStep as the permission page. What it does on the last step
            // is up to the view model, and storing onboarding as completed is what makes
            // MainActivity switch to the main screen.
            Button(onClick = viewModel::nextStep, Modifier.weight(1f)) { Text("完成") }
        }
    }
}
