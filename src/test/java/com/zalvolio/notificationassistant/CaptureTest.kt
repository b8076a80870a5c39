package com.zalvolio.notificationassistant

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.zalvolio.notificationassistant.TestSupport.app
import com.zalvolio.notificationassistant.data.datastore.NotificationDisplayMode
import com.zalvolio.notificationassistant.data.datastore.RetentionPeriod
import com.zalvolio.notificationassistant.data.local.AppDatabase
import com.zalvolio.notificationassistant.data.local.entity.AppConfigEntity
import com.zalvolio.notificationassistant.service.NotificationKeeperService
import com.zalvolio.notificationassistant.utils.PendingIntentManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private lateinit var service: NotificationKeeperService
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    private val shownNotifications get() = shadowOf(notificationManager).allNotifications
    private val preferences get() = TestSupport.preferences()

    @Before fun connectListener() {
        runBlocking {
            AppDatabase.getInstance(app).appConfigDao().upsertAppConfigs(listOf(
                AppConfigEntity("com.chat", "Chat", isEnabled = true), AppConfigEntity("com.other", "Other")
            ))
        }
        TestSupport.install("com.chat", "Chat")
        service = Robolectric.setupService(NotificationKeeperService::class.java)
        service.onListenerConnected()
        eventually { service.enabledPackages.contains("com.chat") }
    }

    @After fun tearDown() = TestSupport.reset()

    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun post(pkg: String, notification: Notification, postTime: Long = System.currentTimeMillis()) =
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, postTime))

    private fun plain(title: String, text: String) = NotificationCompat.Builder(app, "any")
        .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text).setSubText("work")
        .setLargeIcon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
        .setContentIntent(PendingIntent.getActivity(app, 0, Intent("open"), PendingIntent.FLAG_IMMUTABLE))
        .build()

    private fun messaging(sender: String, vararg texts: String) = NotificationCompat.Builder(app, "any")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setStyle(NotificationCompat.MessagingStyle(Person.Builder().setName("me").build()).also { style ->
            val person = Person.Builder().setName(sender)
                .setIcon(IconCompat.createWithBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))).build()
            texts.forEachIndexed { i, text -> style.addMessage(text, i.toLong(), person) }
        })
        .build()

    private fun rows() = runBlocking { AppDatabase.getInstance(app).notificationDao().getAllNotificationsSync() }

    @Test
    fun whitelistedNotificationsAreStoredWithAvatarAndIntent() {
        post("com.other", plain("Ann", "not kept"))
        post(app.packageName, plain("Own", "not kept"))
        post("com.chat", plain("Amy", "lunch?"), postTime = 1_234)
        post("com.chat", messaging("Bob", "first", "last one"))
        eventually { rows().size == 2 }
        Thread.sleep(300)
        val rows = rows().associateBy { it.title }
        assertEquals(setOf("Amy", "Bob"), rows.keys)
        val plainRow = rows.getValue("Amy")
        assertEquals(listOf("Amy", "lunch?", "work", "Chat"), listOf(plainRow.title, plainRow.content, plainRow.subText, plainRow.appName))
        assertEquals(1_234L, plainRow.postTime)
        assertTrue(plainRow.interceptTime > TestSupport.START)
        assertTrue(File(plainRow.imagePath!!).length() > 0)
        assertTrue(plainRow.hasPendingIntent)
        assertNotNull(PendingIntentManager.getPendingIntent(plainRow.id))
        assertEquals("last one", rows.getValue("Bob").content)
        assertTrue(File(rows.getValue("Bob").imagePath!!).exists())
    }

    @Test
    fun capturesAreForwardedOnTheChosenChannelInEachDisplayMode() {
        runBlocking { preferences.setNotificationSound(false) }
        post("com.chat", plain("Amy", "hello"))
        eventually { shownNotifications.size == 2 }
        assertEquals(setOf("kai_channel_vibrate_only"), shownNotifications.map { it.channelId }.toSet())
        assertEquals(1, shownNotifications.count { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 })

        notificationManager.cancelAll()
        runBlocking {
            preferences.setNotificationVibration(false)
            preferences.setNotificationDisplayMode(NotificationDisplayMode.SINGLE_THREAD)
        }
        post("com.chat", messaging("Bob", "one"))
        eventually { shownNotifications.size == 1 }
        post("com.chat", messaging("Bob", "two"))
        eventually { rows().size == 3 }
        eventually {
            val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shownNotifications.single())
            style?.messages?.map { it.text.toString() } == listOf("one", "two")
        }
        assertEquals("kai_channel_silent", shownNotifications.single().channelId)

        notificationManager.cancelAll()
        runBlocking { preferences.setForwardToStatusBar(false) }
        post("com.chat", plain("Cy", "quiet"))
        eventually { rows().size == 4 }
        Thread.sleep(300)
        assertEquals(0, shownNotifications.size)
    }

    @Test
    fun retentionDeletesRowsOlderThanThePeriodAndForeverKeepsAll() {
        runBlocking {
            preferences.setRetentionPeriod(RetentionPeriod.FOREVER)
            val now = System.currentTimeMillis()
            app.notificationRepository.insertNotifications(listOf(
                TestSupport.row("com.chat", "old", "a", now - TestSupport.START - TimeUnit.HOURS.toMillis(25)),
                TestSupport.row("com.chat", "new", "b", now - TestSupport.START - TimeUnit.HOURS.toMillis(1))
            ))
        }
        app.onCreate() // a new start under FOREVER deletes nothing
        Thread.sleep(500)
        assertEquals(2, rows().size)
        runBlocking { preferences.setRetentionPeriod(RetentionPeriod.HOURS_24) }
        eventually { rows().map { it.title } == listOf("new") }
        assertEquals(1, runBlocking { app.notificationRepository.notificationCount.first() })
    }
}
