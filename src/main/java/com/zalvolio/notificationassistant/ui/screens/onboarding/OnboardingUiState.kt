/*
 * Holds onboarding state as an immutable value: current step, three permission flags, search text,
 * a system-apps toggle and completion, all defaulting to a fresh, unfinished start.
 */
package com.zalvolio.notificationassistant.ui.screens.onboarding

data class OnboardingUiState(
    val currentStep: Int = 0,
    val isNotificationListenerGranted: Boolean = false,
    val isPostNotificationsGranted: Boolean = false,
    val isBatteryOptimizationIgnored: Boolean = false,
    val searchQuery: String = "",
    val showSystemApps: Boolean = false,
    val isCompleted: Boolean = false
) {
    /**
     * Recomputed on every read, so it always matches the three flags; a single false flag, such as
     * battery optimization not being ignored, makes it false.
     */
    val allPermissionsGranted: Boolean
        get() = isNotificationListenerGranted && isPostNotificationsGranted && isBatteryOptimizationIgnored
}
