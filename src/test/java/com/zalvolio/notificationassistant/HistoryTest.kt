package com.zalvolio.notificationassistant

import android.app.PendingIntent
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zalvolio.notificationassistant.TestSupport.app
import com.zalvolio.notificationassistant.TestSupport.row
import com.zalvolio.notificationassistant.data.local.AppDatabase
import com.zalvolio.notificationassistant.data.local.entity.AppConfigEntity
import com.zalvolio.notificationassistant.utils.PendingIntentManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = TestSupport.reset()

    private val titles = listOf("Invoice", "Amy", "Bob")

    /** The row titles shown, top to bottom. */
    private fun shownTitles() =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .filter { it in titles }

    private fun waitForTitles(vararg expected: String) = compose.waitUntil(10_000) { shownTitles() == expected.toList() }

    @Test
    fun historyListsSearchesFiltersShowsDeletesAndClears() {
        TestSupport.completeOnboarding()
        runBlocking {
            AppDatabase.getInstance(app).appConfigDao().upsertAppConfigs(listOf(
                AppConfigEntity("com.chat", "Chat", isEnabled = true), AppConfigEntity("com.mail", "Mail", isEnabled = true)
            ))
            val ids = app.notificationRepository.insertNotifications(listOf(
                row("com.chat", "Amy", "lunch at noon", 1_000), row("com.chat", "Bob", "see you", 2_000),
                row("com.chat", "Amy", "lunch at noon", 3_000),
                row("com.mail", "Invoice", "pay now", 4_000).copy(hasPendingIntent = true)
            ))
            PendingIntentManager.cachePendingIntent(ids[3], "com.mail",
                PendingIntent.getActivity(app, 0, Intent("com.mail.OPEN"), PendingIntent.FLAG_IMMUTABLE))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("通知紀錄")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("通知紀錄").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("通知紀錄 (4)")).fetchSemanticsNodes().isNotEmpty() }
            waitForTitles("Invoice", "Amy", "Bob")

            compose.onNodeWithContentDescription("搜尋").performClick()
            compose.onNodeWithText("搜尋通知內容...").performTextInput("see")
            waitForTitles("Bob")
            compose.onNodeWithContentDescription("關閉搜尋").performClick()
            waitForTitles("Invoice", "Amy", "Bob")

            compose.onNodeWithText("Mail").performClick()
            waitForTitles("Invoice")
            compose.onNodeWithText("Mail").performClick()
            waitForTitles("Invoice", "Amy", "Bob")

            compose.onNodeWithText("Invoice").performClick()
            compose.onNodeWithText("開啟原始通知").performClick()
            assertEquals("com.mail.OPEN", shadowOf(app).nextStartedActivity.action)
            compose.onNodeWithText("關閉").performClick()

            compose.onNodeWithText("Bob").performClick()
            compose.onNodeWithText("chat (com.chat)").assertExists()
            compose.onNodeWithText("刪除").performClick()
            waitForTitles("Invoice", "Amy")

            compose.onNodeWithContentDescription("清除全部").performClick()
            compose.onNodeWithText("確定要刪除所有通知紀錄嗎？此操作無法復原。").assertExists()
            compose.onNodeWithText("確定清除").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("通知紀錄 (0)")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("目前沒有通知紀錄").assertExists()
        }
    }
}
