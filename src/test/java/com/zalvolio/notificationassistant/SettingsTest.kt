package com.zalvolio.notificationassistant

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.zalvolio.notificationassistant.TestSupport.app
import com.zalvolio.notificationassistant.TestSupport.row
import com.zalvolio.notificationassistant.data.datastore.NotificationDisplayMode
import com.zalvolio.notificationassistant.data.datastore.RetentionPeriod
import com.zalvolio.notificationassistant.data.datastore.ThemeMode
import com.zalvolio.notificationassistant.ui.screens.settings.SettingsViewModel
import java.io.File
import java.net.Socket
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun tearDown() {
        scenario.close()
        TestSupport.reset()
    }

    /** Polls in real time, letting the IO work and the main looper run in between. */
    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }


    private fun waitFor(text: String, substring: Boolean = false) =
        waitUntil { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls to the text and taps it once the scroll has settled. */
    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo()
        compose.waitForIdle()
        compose.onNodeWithText(text).performClick()
    }

    private fun openSettings() {
        TestSupport.completeOnboarding()
        launchSettings()
    }

    /** Closes the app and starts it again, back to the settings screen. */
    private fun restart() {
        scenario.close()
        launchSettings()
    }

    private fun launchSettings() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("設定")
        compose.onNodeWithText("設定").performClick()
        waitFor("主題")
    }

    private fun stored() = runBlocking { TestSupport.preferences().userPreferencesFlow.first() }

    /** Answers the create-document request that the last export button made with this file. */
    private fun answerDocumentRequest(file: File) = scenario.onActivity {
        val request = shadowOf(it).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun preferencesAreStoredAndShownAgainAfterARestart() {
        openSettings()
        click("強制深色")
        click("7 天")
        click("提示音")
        click("單一對話串整合")
        click("顯示系統應用")
        waitUntil { stored().notificationDisplayMode == NotificationDisplayMode.SINGLE_THREAD && stored().showSystemApps }
        assertEquals(ThemeMode.DARK, stored().themeMode)
        assertEquals(RetentionPeriod.DAYS_7, stored().retentionPeriod)
        assertEquals(false, stored().notificationSound)

        restart()
        waitUntil { compose.onAllNodes(hasText("強制深色") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("7 天") and isSelected()).assertExists()
        compose.onNode(hasText("提示音") and isOff()).assertExists()
        compose.onNode(hasText("將同聯絡人的訊息整合堆疊於同一張卡片中", substring = true) and isSelected()).assertExists()
    }

    @Test
    fun statusRowsFollowThePermissionsWhenTheScreenResumes() {
        openSettings()
        waitUntil { compose.onAllNodes(hasText("未開啟")).fetchSemanticsNodes().size == 2 }
        TestSupport.grantPermissions()
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        waitUntil { compose.onAllNodes(hasText("已開啟")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun exportsCsvAndJsonForAllOrOneAppAndClearsAll() {
        TestSupport.install("com.mail", "Mail")
        runBlocking {
            app.notificationRepository.insertNotifications(listOf(
                row("com.chat", "Amy", "a,\"b\"\nc", 1_000), row("com.chat", "Bob", "plain", 2_000),
                row("com.mail", "Invoice", "pay", 3_000)
            ))
        }
        openSettings()
        val csv = File(app.filesDir, "out.csv")
        click("匯出 CSV")
        answerDocumentRequest(csv)
        waitFor("已匯出 3 筆紀錄")
        val lines = csv.readText().split("\r\n")
        assertTrue(lines[0].startsWith("\uFEFFID,應用程式,套件名稱,通知標題,通知內容"))
        assertEquals(5, lines.size) // header, three rows, and the empty rest after the last CRLF
        assertTrue(lines.any { it.contains(",Amy,\"a,\"\"b\"\"\nc\",,") })

        click("匯出範圍：全部應用程式")
        waitFor("Mail")
        compose.onNodeWithText("Mail").performClick()
        val json = File(app.filesDir, "out.json")
        click("匯出 JSON")
        answerDocumentRequest(json)
        waitFor("已匯出 1 筆紀錄")
        assertTrue(json.readText().contains("\"title\": \"Invoice\""))

        click("匯出 CSV")
        answerDocumentRequest(File(app.filesDir, "missing-dir/out.csv"))
        waitFor("匯出失敗", substring = true)

        click("清除所有紀錄")
        compose.onNodeWithText("確定清除").performClick()
        waitUntil { runBlocking { app.notificationRepository.notificationCount.first() } == 0 }
    }

    @Test
    fun disguiseLeavesOnlyItsLauncherEntryEnabledAcrossARestart() {
        openSettings()
        fun enabledEntries() = listOf("LauncherDefault", "LauncherCalculator", "LauncherNotes").filter {
            app.packageManager.getComponentEnabledSetting(ComponentName(app, "${app.packageName}.$it")) !=
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        click("計算機")
        waitUntil { enabledEntries() == listOf("LauncherCalculator") }
        restart()
        waitUntil { compose.onAllNodes(hasText("計算機") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        click("預設 (通知助手)")
        waitUntil { enabledEntries() == listOf("LauncherDefault") }
    }

    @Test
    fun customShortcutIsPinnedWithTheGivenNameAndEmptyNamesAreRefused() {
        openSettings()
        val shortcuts = app.getSystemService(ShortcutManager::class.java)!!
        click("建立自訂捷徑")
        compose.onNodeWithText("建立").performClick()
        assertEquals("請輸入捷徑名稱", ShadowToast.getTextOfLatestToast())
        assertEquals(0, shortcuts.pinnedShortcuts.size)
        compose.onNodeWithText("捷徑名稱").performTextInput("我的通知")
        compose.onNodeWithText("建立").performClick()
        val pinned = shortcuts.pinnedShortcuts.single()
        assertEquals("我的通知", pinned.shortLabel)
        assertEquals(ComponentName(app, MainActivity::class.java), pinned.intent!!.component)
    }

    @Test
    fun updateCheckOffersANewerReleaseDownloadsItAndHandsItToTheInstaller() {
        val releases = File(app.cacheDir, "releases").apply { mkdirs() }
        val apk = File(releases, "app-1.1.0.apk").apply { writeBytes(Random(7).nextBytes(100_000)) }
        File(releases, "app-1.1.0.txt").writeText("新增匯出功能")
        val server = ProcessBuilder("python3", "stubs/release_server.py", "--dir", releases.path, "--port", "8765")
            .inheritIO().start()
        try {
            waitUntil { runCatching { Socket("127.0.0.1", 8765).close() }.isSuccess }
            openSettings()
            click("檢查更新")
            waitFor("發現新版本 1.1.0")
            compose.onNodeWithText("新增匯出功能").assertExists()
            compose.onNodeWithText("下載並安裝").performClick()
            waitUntil { shadowOf(app).peekNextStartedActivity() != null }
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertArrayEquals(apk.readBytes(), File(app.filesDir, "updates/update-1.1.0.apk").readBytes())
            scenario.onActivity {
                assertEquals(1f, ViewModelProvider(it)[SettingsViewModel::class.java].uiState.value.downloadProgress)
            }

            apk.delete()
            File(releases, "app-1.0.0.apk").writeBytes(byteArrayOf(1))
            click("檢查更新")
            waitUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本 (1.0.0)" }
        } finally {
            server.destroy()
            server.waitFor()
        }
        click("檢查更新")
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("檢查更新失敗") }
    }
}
