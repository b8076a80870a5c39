/*
 * Keeps the user's settings in the shared preferences DataStore and exposes them as one typed
 * UserPreferences stream. Each setter writes a single key in its own edit transaction, and
 * DataStore then pushes the updated data through userPreferencesFlow, which rebuilds the whole
 * object from the raw map. Enum settings are stored by constant name and parsed back with valueOf,
 * so a missing or unrecognized name becomes that setting's default rather than an error. Absent
 * booleans also take defaults, so a fresh install reads as a complete set of values without any
 * write.
 */
package com.zalvolio.notificationassistant.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.zalvolio.notificationassistant.utils.AppDisguise
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The app's one preferences DataStore, shared by every UserPreferencesRepository.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

/**
 * Every instance reads and writes the same Context.dataStore, so a change made through one
 * instance is seen by the flow of any other.
 */
class UserPreferencesRepository(private val context: Context) {

    private object PreferencesKeys {
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val RETENTION_PERIOD = stringPreferencesKey("retention_period")
        val SHOW_SYSTEM_APPS = booleanPreferencesKey("show_system_apps")
        val ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        val FORWARD_TO_STATUS_BAR = booleanPreferencesKey("forward_to_status_bar")
        val NOTIFICATION_SOUND = booleanPreferencesKey("notification_sound")
        val NOTIFICATION_VIBRATION = booleanPreferencesKey("notification_vibration")
        val NOTIFICATION_DISPLAY_MODE = stringPreferencesKey("notification_display_mode")
        val APP_DISGUISE = stringPreferencesKey("app_disguise")
    }

    // Built once per repository; each collector first gets the current settings and then a fresh
    // UserPreferences after every change to the store.
    val userPreferencesFlow: Flow<UserPreferences> = context.dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                // A read failure is treated as an empty store, so the map below yields every
                // default instead of ending the flow.
                emit(emptyPreferences())
            } else {
                // Any exception other than IOException is rethrown and ends collection for that
                // collector.
                throw exception
            }
        }
        .map { preferences ->
            val themeModeName = preferences[PreferencesKeys.THEME_MODE] ?: ThemeMode.SYSTEM.name
            // valueOf throws IllegalArgumentException for a name that matches no constant;
            // runCatching turns that into SYSTEM, so a stored name that no longer matches reads as
            // SYSTEM instead of failing the flow.
            val themeMode = runCatching { ThemeMode.valueOf(themeModeName) }.getOrDefault(ThemeMode.SYSTEM)

            val retentionName = preferences[PreferencesKeys.RETENTION_PERIOD] ?: RetentionPeriod.HOURS_24.name
            val retentionPeriod = runCatching { RetentionPeriod.valueOf(retentionName) }.getOrDefault(RetentionPeriod.HOURS_24)

            val showSystemApps = preferences[PreferencesKeys.SHOW_SYSTEM_APPS] ?: false
            val onboardingCompleted = preferences[PreferencesKeys.ONBOARDING_COMPLETED] ?: false
            // Unlike the two flags above, these three default to true when never written, so
            // forwarding, sound and vibration start enabled.
            val forwardToStatusBar = preferences[PreferencesKeys.FORWARD_TO_STATUS_BAR] ?: true
            val notificationSound = preferences[PreferencesKeys.NOTIFICATION_SOUND] ?: true
            val notificationVibration = preferences[PreferencesKeys.NOTIFICATION_VIBRATION] ?: true

            val displayModeName = preferences[PreferencesKeys.NOTIFICATION_DISPLAY_MODE]
                ?: NotificationDisplayMode.SEPARATE_GROUPED.name
            // Same fallback pattern: a missing key or an unknown stored name both end as
            // SEPARATE_GROUPED.
            val notificationDisplayMode = runCatching { NotificationDisplayMode.valueOf(displayModeName) }
                .getOrDefault(NotificationDisplayMode.SEPARATE_GROUPED)

            val disguiseName = preferences[PreferencesKeys.APP_DISGUISE] ?: AppDisguise.DEFAULT.name
            val appDisguise = runCatching { AppDisguise.valueOf(disguiseName) }.getOrDefault(AppDisguise.DEFAULT)

            UserPreferences(
                themeMode = themeMode,
                retentionPeriod = retentionPeriod,
                showSystemApps = showSystemApps,
                onboardingCompleted = onboardingCompleted,
                forwardToStatusBar = forwardToStatusBar,
                notificationSound = notificationSound,
                notificationVibration = notificationVibration,
                notificationDisplayMode = notificationDisplayMode,
                appDisguise = appDisguise
            )
        }

    // edit runs the block as one atomic read-modify-write and suspends until the new value is
    // persisted; keys not touched here keep their values.
    suspend fun setThemeMode(themeMode: ThemeMode) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.THEME_MODE] = themeMode.name
        }
    }

    suspend fun setRetentionPeriod(retentionPeriod: RetentionPeriod) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.RETENTION_PERIOD] = retentionPeriod.name
        }
    }

    suspend fun setShowSystemApps(show: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.SHOW_SYSTEM_APPS] = show
        }
    }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.ONBOARDING_COMPLETED] = completed
        }
    }

    suspend fun setForwardToStatusBar(forward: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.FORWARD_TO_STATUS_BAR] = forward
        }
    }

    suspend fun setNotificationSound(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.NOTIFICATION_SOUND] = enabled
        }
    }

    suspend fun setNotificationVibration(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.NOTIFICATION_VIBRATION] = enabled
        }
    }

    suspend fun setNotificationDisplayMode(mode: NotificationDisplayMode) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.NOTIFICATION_DISPLAY_MODE] = mode.name
        }
    }

    // Stores the constant's name, which the flow parses back with valueOf; a name that later
    // matches no constant reads as AppDisguise.DEFAULT.
    suspend fun setAppDisguise(disguise: AppDisguise) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.APP_DISGUISE] = disguise.name
        }
    }
}
