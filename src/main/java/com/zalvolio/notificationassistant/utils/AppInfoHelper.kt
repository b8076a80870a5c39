package com.zalvolio.notificationassistant.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.zalvolio.notificationassistant.data.local.entity.AppConfigEntity

object AppInfoHelper {

    /**
     * One disabled config row for each installed app, with its label and system flag.
     */
    fun scanInstalledApps(context: Context): List<AppConfigEntity> {
        val packageManager = context.packageManager
        return packageManager.getInstalledApplications(0).map { info ->
            AppConfigEntity(
                packageName = info.packageName,
                appName = packageManager.getApplicationLabel(info).toString(),
                isSystemApp = info.flags and ApplicationInfo.FLAG_SYSTEM != 0
            )
        }
    }

    /**
     * The app's label, or the package name when the app is not installed.
     */
    fun getAppName(context: Context, packageName: String): String = try {
        val packageManager = context.packageManager
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        packageName
    }
}
