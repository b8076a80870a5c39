/*
 * Robolectric UI tests start MainActivity through the package's launch intent, wait for Compose to
 * show a known text, and then check what the first screen shows. Each test saves a PNG of the root
 * node under target/screenshots, and the first test also prints the on-screen texts. The
 * dark-theme test writes its preferences before launching so that the first composition already
 * reads them. TestSupport.reset runs after every test so the next launch gets fresh singletons.
 */
package com.zalvolio.notificationassistant

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.zalvolio.notificationassistant.TestSupport.app
import com.zalvolio.notificationassistant.data.datastore.ThemeMode
import com.zalvolio.notificationassistant.ui.theme.BackgroundDark
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app as the launcher does, prints the texts it shows and saves a picture of it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * An empty rule is enough because ActivityScenario starts the activity, and the rule only
     * finds and waits on the composition it creates.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Without this reset, the next test would reuse the database, DataStore and view-model factory
     * tied to this test's Application.
     */
    @After fun tearDown() = TestSupport.reset()

    /**
     * The non-null assertion makes the test fail at once if the package declares no launcher
     * activity.
     */
    private fun launchFromLauncher(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * The unmerged tree keeps each node's texts separate, and one node can carry several texts,
     * hence the flatMap into a flat list.
     */
    private fun screenTexts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun screenshot(name: String): Bitmap {
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        // The path is relative to the working directory, and mkdirs does nothing if the folder
        // already exists.
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }

    @Test
    fun firstStartShowsOnboardingPermissions() {
        launchFromLauncher().use {
            // Composition and preference loading are asynchronous, so this polls for up to 10,000
            // ms until the button text appears and throws if it never does.
            compose.waitUntil(10_000) { screenTexts().contains("下一步") }
            val texts = screenTexts()
            println("Screen texts:\n" + texts.joinToString("\n"))
            screenshot("start")
            // containsAll ignores order, so only the presence of each heading and permission label
            // is checked.
            assertTrue(texts.containsAll(listOf("步驟 1/2：權限設定", "通知存取權", "發送通知權限", "電池最佳化豁免")))
            assertTrue(texts.contains("請先完成上方 3 項權限與防殺設定，方可繼續下一步"))
        }
    }

    @Test
    fun darkThemeAppliesWhenChosen() {
        // runBlocking finishes the write before the activity reads the theme.
        runBlocking { TestSupport.preferences().setThemeMode(ThemeMode.DARK) }
        TestSupport.completeOnboarding()
        launchFromLauncher().use {
            compose.waitUntil(10_000) { screenTexts().contains("設定") }
            val bitmap = screenshot("dark")
            // This compares the exact ARGB value of a pixel two in from the bottom-right corner
            // with the dark background colour.
            assertEquals(BackgroundDark.toArgb(), bitmap.getPixel(bitmap.width - 2, bitmap.height - 2))
        }
    }
}
