/*
 * Shared Robolectric helpers give access to the current Application and its preferences, fake
 * granted permissions and installed packages, build notification rows timed from the run's start,
 * and clear process-wide singletons between tests. reset is meant for @After, and
 * grantPermissions, install and completeOnboarding are meant to run before an activity is
 * launched.
 */
package com.zalvolio.notificationassistant

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.PowerManager
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zalvolio.notificationassistant.data.datastore.UserPreferencesRepository
import com.zalvolio.notificationassistant.data.local.AppDatabase
import com.zalvolio.notificationassistant.data.local.entity.NotificationEntity
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Test helpers: the app under test, its permissions and a clean state between tests. */
object TestSupport {
    /**
     * This is a getter, so each read returns the Application of the currently running test; the
     * cast throws if the app class is not KaiApplication.
     */
    val app: KaiApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * The database, the DataStore and AndroidX's shared view-model factory (which keeps the first
     * Application it saw) are process-wide singletons that outlive one test's Application under
     * Robolectric: drop them so the next test gets its own. The files stay open for the last
     * test's coroutines that may still be running.
     */
    fun reset() {
        // Setting the private static field to null makes the next factory lookup create a factory
        // bound to the new Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // This finds the class holding the top-level dataStore delegate by name and reads the
        // delegate from its static field.
        val facade = Class.forName("com.zalvolio.notificationassistant.data.datastore.UserPreferencesRepositoryKt")
        val delegate = facade.getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        // Clearing the delegate's cached INSTANCE makes the next access build a new DataStore.
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }

    /**
     * Writing the secure setting lists the listener service component as enabled, so code that
     * checks notification access sees it granted.
     */
    fun grantPermissions(context: Context = app) {
        Settings.Secure.putString(
            context.contentResolver, "enabled_notification_listeners",
            "${context.packageName}/${context.packageName}.service.NotificationKeeperService"
        )
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // This marks the package as exempt from battery optimisation for PowerManager queries.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
    }

    /**
     * The package is registered with a fixed label, and system = true sets FLAG_SYSTEM for cases
     * that tell system packages apart.
     */
    fun install(pkg: String, label: String, system: Boolean = false) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })

    fun preferences(): UserPreferencesRepository = app.userPreferencesRepository

    /**
     * runBlocking makes sure the flag is stored before a later launch reads it.
     */
    fun completeOnboarding() = runBlocking { preferences().setOnboardingCompleted(true) }

    /** A row captured `at` ms after the start of the test run (recent, so retention keeps it). */
    fun row(pkg: String, title: String, content: String, at: Long) = NotificationEntity(
        packageName = pkg, appName = pkg.substringAfterLast('.'), title = title, content = content,
        postTime = START + at, interceptTime = START + at
    )

    /**
     * START is read once, when TestSupport is first accessed, so row(pkg, t, c, at = 5_000) gets
     * times 5 s after it, and a package such as com.example.chat gets the app name chat.
     */
    val START = System.currentTimeMillis()
}
