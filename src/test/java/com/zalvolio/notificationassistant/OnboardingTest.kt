package com.zalvolio.notificationassistant

import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.zalvolio.notificationassistant.TestSupport.app
import com.zalvolio.notificationassistant.TestSupport.install
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so that the whole app list is laid out.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1100dp")
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = TestSupport.reset()

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    private fun nextStartedAction(scenario: ActivityScenario<MainActivity>): String? {
        var action: String? = null
        scenario.onActivity { action = shadowOf(it).nextStartedActivity?.action }
        return action
    }

    @Test
    fun permissionsThenAppChoiceThenMainScreen() {
        install("com.chat", "Chat")
        install("com.mail", "Mail")
        install("com.android.systemui", "System UI", system = true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("下一步")
            // Each permission button opens its system screen or request.
            compose.onNodeWithText("前往系統設定開啟通知存取權").performClick()
            assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStartedAction(scenario))
            compose.onNodeWithText("一鍵前往「應用程式資訊」解除受限制設定").performClick()
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedAction(scenario))
            compose.onNodeWithText("加入電池最佳化白名單").performScrollTo().performClick()
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStartedAction(scenario))
            compose.onNodeWithText("開啟發送通知權限").performScrollTo().performClick()
            scenario.onActivity {
                assertTrue(shadowOf(it).lastRequestedPermission.requestedPermissions.contains("android.permission.POST_NOTIFICATIONS"))
            }

            // Without the three permissions "next" stays on step 0 and the warning shows.
            compose.onNodeWithText("下一步").performScrollTo().performClick()
            compose.onNodeWithText("請先完成上方 3 項權限與防殺設定，方可繼續下一步").assertExists()

            // Coming back from the system screens reads the states again.
            TestSupport.grantPermissions()
            scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            gone("未開啟")
            compose.onNodeWithText("請先完成上方 3 項權限與防殺設定，方可繼續下一步").assertDoesNotExist()
            compose.onNodeWithText("下一步").performScrollTo().performClick()

            waitFor("Mail")
            compose.onNodeWithText("System UI").assertDoesNotExist()
            compose.onNodeWithText("顯示系統應用").performClick()
            waitFor("System UI")
            assertTrue(runBlocking { TestSupport.preferences().userPreferencesFlow.first().showSystemApps })

            compose.onNodeWithText("搜尋應用程式名稱或套件名稱...").performTextInput("com.ma")
            gone("Chat")
            compose.onNodeWithContentDescription("清除").performClick()
            waitFor("Chat")

            compose.onNode(isToggleable() and hasText("Chat")).performClick()
            waitFor("已啟用 1 /", substring = true)
            assertEquals(listOf("com.chat"), runBlocking { app.appConfigRepository.enabledPackages.first() })
            compose.onNodeWithText("全開").performClick()
            compose.waitUntil(10_000) { runBlocking { app.appConfigRepository.enabledCount.first() > 3 } }
            val total = runBlocking { app.appConfigRepository.totalCount.first() }
            waitFor("已啟用 $total / $total 個應用程式")
            compose.onNodeWithText("全關").performClick()
            waitFor("已啟用 0 / $total 個應用程式")

            compose.onNodeWithText("上一步").performClick()
            waitFor("步驟 1/2：權限設定")
            compose.onNodeWithText("下一步").performScrollTo().performClick()
            compose.onNodeWithText("完成").performClick()
            waitFor("通知紀錄")
            assertTrue(runBlocking { TestSupport.preferences().userPreferencesFlow.first().onboardingCompleted })
        }
        // The next start goes straight to the main screen, from which the whitelist is reached.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("應用程式白名單")
            compose.onNodeWithText("應用程式白名單").performClick()
            waitFor("Mail")
            compose.onNode(isToggleable() and hasText("Mail")).performClick()
            compose.waitUntil(10_000) { runBlocking { app.appConfigRepository.enabledPackages.first() } == listOf("com.mail") }
        }
    }
}
