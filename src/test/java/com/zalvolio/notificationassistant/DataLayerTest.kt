package com.zalvolio.notificationassistant

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zalvolio.notificationassistant.TestSupport.app
import com.zalvolio.notificationassistant.TestSupport.row
import com.zalvolio.notificationassistant.data.datastore.NotificationDisplayMode
import com.zalvolio.notificationassistant.data.datastore.RetentionPeriod
import com.zalvolio.notificationassistant.data.datastore.ThemeMode
import com.zalvolio.notificationassistant.data.datastore.dataStore
import com.zalvolio.notificationassistant.utils.AppDisguise
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @After fun tearDown() = TestSupport.reset()

    @Test
    fun notificationsAreStoredAndReadBackNewestFirstWithRepeatsListedOnce() = runBlocking {
        val repository = app.notificationRepository
        repository.insertNotifications(listOf(
            row("com.chat", "Amy", "hello", 1_000),
            row("com.chat", "Amy", "hello", 3_000),
            row("com.chat", "Bob", "see you", 2_000),
            row("com.mail", "Invoice", "hello world", 4_000)
        ))
        assertEquals(listOf(4_000L, 3_000L, 2_000L), repository.allNotifications.first().map { it.interceptTime - TestSupport.START })
        assertEquals(4, repository.notificationCount.first())
        assertEquals(listOf("Invoice", "Amy"), repository.getFilteredNotifications(" hello ", null).first().map { it.title })
        assertEquals(listOf("Amy", "Bob"), repository.getFilteredNotifications("", "com.chat").first().map { it.title })
        assertEquals(listOf("Amy"), repository.getFilteredNotifications("hel", "com.chat").first().map { it.title })
        assertEquals(3, repository.getFilteredNotifications(null, "ALL").first().size)
        assertEquals(listOf("com.chat", "com.mail"), repository.distinctRecordedPackages.first())
    }

    @Test
    fun conversationHistoryIsTheNewestMessagesOldestFirst() = runBlocking {
        val repository = app.notificationRepository
        repository.insertNotifications((1..10).map { row("com.chat", "Amy", "m$it", it * 1_000L) } +
            row("com.chat", "Bob", "other", 20_000) + row("com.mail", "Amy", "other app", 30_000))
        assertEquals(listOf("m8", "m9", "m10"),
            repository.getRecentConversationMessages("com.chat", "Amy", limit = 3).map { it.content })
    }

    @Test
    fun deletesRemoveOnlyTheirRowsAndCountThem() = runBlocking {
        val repository = app.notificationRepository
        val ids = repository.insertNotifications(listOf(
            row("a.b", "t1", "c1", 1_000), row("a.b", "t2", "c2", 2_000), row("c.d", "t3", "c3", 3_000)
        ))
        // The cutoff itself is kept.
        assertEquals(1, repository.deleteOlderThan(TestSupport.START + 2_000))
        assertEquals(1, repository.deleteById(ids[2]))
        assertEquals(0, repository.deleteById(ids[2]))
        assertEquals(1, repository.deleteAll())
        assertEquals(0, repository.notificationCount.first())
    }

    @Test
    fun syncWithInstalledAppsAddsNewAppsAndKeepsEarlierChoices() = runBlocking {
        TestSupport.install("com.chat", "Chat")
        val repository = app.appConfigRepository
        repository.syncWithInstalledApps(app)
        repository.updateEnabled("com.chat", true)
        TestSupport.install("com.android.phone", "Phone", system = true)
        repository.syncWithInstalledApps(app)

        val configs = repository.allAppConfigs.first().associateBy { it.packageName }
        assertEquals(true, configs.getValue("com.chat").isEnabled)
        assertEquals("Chat", configs.getValue("com.chat").appName)
        assertEquals(false, configs.getValue("com.android.phone").isEnabled)
        assertEquals(true, configs.getValue("com.android.phone").isSystemApp)
        assertEquals(1, repository.enabledCount.first())
        assertEquals(configs.size, repository.totalCount.first())
        repository.setAllEnabled(true)
        assertEquals(configs.size, repository.enabledCount.first())
    }

    @Test
    fun preferencesAreStoredAndAnUnreadableValueFallsBackToItsDefault() = runBlocking {
        val repository = TestSupport.preferences()
        assertEquals(ThemeMode.SYSTEM, repository.userPreferencesFlow.first().themeMode)
        repository.setThemeMode(ThemeMode.DARK)
        repository.setRetentionPeriod(RetentionPeriod.DAYS_7)
        repository.setForwardToStatusBar(false)
        repository.setNotificationDisplayMode(NotificationDisplayMode.SINGLE_THREAD)
        repository.setAppDisguise(AppDisguise.NOTES)
        val stored = repository.userPreferencesFlow.first()
        assertEquals(ThemeMode.DARK, stored.themeMode)
        assertEquals(RetentionPeriod.DAYS_7, stored.retentionPeriod)
        assertEquals(false, stored.forwardToStatusBar)
        assertEquals(NotificationDisplayMode.SINGLE_THREAD, stored.notificationDisplayMode)
        assertEquals(AppDisguise.NOTES, stored.appDisguise)

        app.dataStore.edit {
            it[stringPreferencesKey("theme_mode")] = "PURPLE"
            it[stringPreferencesKey("retention_period")] = "YEAR"
        }
        val fallen = repository.userPreferencesFlow.first()
        assertEquals(ThemeMode.SYSTEM, fallen.themeMode)
        assertEquals(RetentionPeriod.HOURS_24, fallen.retentionPeriod)
        assertEquals(AppDisguise.NOTES, fallen.appDisguise)
    }
}
