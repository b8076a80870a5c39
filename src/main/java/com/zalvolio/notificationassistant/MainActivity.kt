/*
 * Hosts the whole UI in one activity. It waits for the stored user preferences, wraps everything
 * in the chosen theme, and shows either onboarding or a small home menu. The menu switches between
 * history, the app list and settings through one saveable screen value rather than a navigation
 * library. Every sub-screen returns home through the same callback, and the system back gesture
 * also leads home. Because the choice between onboarding and the menu is read from the preferences
 * flow, storing onboarding as completed changes what is shown without restarting the activity.
 */
package com.zalvolio.notificationassistant

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvolio.notificationassistant.data.datastore.UserPreferences
import com.zalvolio.notificationassistant.service.NotificationKeeperService
import com.zalvolio.notificationassistant.ui.screens.appconfig.AppConfigScreen
import com.zalvolio.notificationassistant.ui.screens.history.HistoryScreen
import com.zalvolio.notificationassistant.ui.screens.onboarding.OnboardingScreen
import com.zalvolio.notificationassistant.ui.screens.settings.SettingsScreen
import com.zalvolio.notificationassistant.ui.theme.KaiTheme

/**
 * Shows onboarding until it is completed, then the main screen, in the theme the user chose.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flow comes from the application object, so this screen and the retention job read
        // the same repository instance, which the lazy property creates once.
        val preferencesFlow = (application as KaiApplication).userPreferencesRepository.userPreferencesFlow
        setContent {
            // Nothing is drawn until the stored preferences are read, so onboarding never flashes.
            val preferences: UserPreferences = preferencesFlow.collectAsState(initial = null).value
                ?: return@setContent
            KaiTheme(preferences.themeMode) {
                Surface(Modifier.fillMaxSize().safeDrawingPadding(), color = MaterialTheme.colorScheme.background) {
                    // Each new preferences emission recomposes this branch, so a change to
                    // onboardingCompleted swaps the whole content in place.
                    if (preferences.onboardingCompleted) MainScreen() else OnboardingScreen()
                }
            }
        }
    }
}

/**
 * rememberSaveable can keep a Screen value across rotation and process recreation because enum
 * values can be stored in a Bundle.
 */
private enum class Screen { HOME, HISTORY, APPS, SETTINGS }

@Composable
private fun MainScreen() {
    var screen by rememberSaveable { mutableStateOf(Screen.HOME) }
    // Back is intercepted only away from HOME. On HOME the handler is disabled, so the system back
    // leaves the activity as usual.
    BackHandler(enabled = screen != Screen.HOME) { screen = Screen.HOME }
    // One lambda is shared by every sub-screen's back arrow, so the arrow and the system back
    // gesture both end on HOME.
    val back = { screen = Screen.HOME }
    // Only one screen is composed at a time. Leaving a sub-screen removes it from composition, so
    // any state it remembers locally is lost, while state held in its view model stays.
    when (screen) {
        Screen.HOME -> Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            Text(
                if (NotificationKeeperService.isServiceRunning) "通知監聽服務運作中" else "通知監聽服務未連線",
                style = MaterialTheme.typography.bodyMedium
            )
            Button(onClick = { screen = Screen.HISTORY }, Modifier.fillMaxWidth()) { Text("通知紀錄") }
            Button(onClick = { screen = Screen.APPS }, Modifier.fillMaxWidth()) { Text("應用程式白名單") }
            Button(onClick = { screen = Screen.SETTINGS }, Modifier.fillMaxWidth()) { Text("設定") }
        }
        Screen.HISTORY -> HistoryScreen(onBack = back)
        Screen.APPS -> AppConfigScreen(onBack = back)
        Screen.SETTINGS -> SettingsScreen(onBack = back)
    }
}
