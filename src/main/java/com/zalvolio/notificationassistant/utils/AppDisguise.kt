package com.zalvolio.notificationassistant.utils

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * A launcher entry the app can show itself as; each is an activity-alias in the manifest.
 * title is the user-facing label.
 */
enum class AppDisguise(val title: String, val aliasName: String) {
    DEFAULT("預設 (通知助手)", ".LauncherDefault"),
    CALCULATOR("計算機", ".LauncherCalculator"),
    NOTES("備忘錄", ".LauncherNotes");

    /**
     * Enables this disguise's launcher entry and disables every other one.
     */
    fun apply(context: Context) {
        entries.forEach { disguise ->
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context.packageName, context.packageName + disguise.aliasName),
                if (disguise == this) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
    }
}
