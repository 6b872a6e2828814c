package com.solredor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.solredor.app.data.PublicationEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Polls with short sleeps: the repository works on Dispatchers.IO while the test holds the main thread.
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { Thread.sleep(20); rule.waitForIdle(); condition() }

    private fun waitForText(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    // Answers the next system picker the activity started, as the user picking `data`.
    private fun answerPicker(data: Intent) {
        val activity = shadowOf(rule.activity)
        until { activity.peekNextStartedActivityForResult() != null }
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    // The templates arrive after the settings screen first shows; waiting for them keeps later
    // clicks from landing while the buttons below still move.
    private fun openSettings() {
        rule.onNodeWithText("设置").performClick()
        waitForText("AI+工程管理专属文献笔记")
        waitForText("通用学术文献深度精读笔记")
    }

    private fun seedPaper(title: String) = runBlocking {
        ApplicationProvider.getApplicationContext<SolreDorApplication>().database.publications()
            .insert(PublicationEntity(id = title, title = title, authors = "Ada Lovelace"))
    }

    @Test
    fun opensOnTheLibraryWithTheBuiltInTemplatesInSettings() {
        rule.onNodeWithText("导入").assertExists()
        openSettings()
    }

    @Test
    fun importsTheFilePickedByTheUser() {
        val ris = File.createTempFile("picked", ".ris").apply { writeText("TY  - JOUR\nTI  - Picked Paper\nER  - \n") }
        rule.onNodeWithText("导入").performClick()
        answerPicker(Intent().setData(Uri.fromFile(ris)))
        waitForText("已导入 1 条文献记录")
        waitForText("Picked Paper")
    }

    @Test
    fun savesTheRisExportWhereTheUserPicks() {
        seedPaper("Saved Paper")
        waitForText("Saved Paper")
        val target = File.createTempFile("export", ".ris")
        openSettings()
        click("导出 RIS")
        answerPicker(Intent().setData(Uri.fromFile(target)))
        until { target.length() > 0 }
        assertTrue(target.readText().contains("TY  - JOUR\nTI  - Saved Paper"))
    }

    @Test
    fun backupIsSavedOpenedPreviewedAndRestored() {
        seedPaper("Backed Up Paper")
        waitForText("Backed Up Paper")
        val backup = File.createTempFile("library", ".solredor")
        openSettings()
        click("创建备份")
        answerPicker(Intent().setData(Uri.fromFile(backup)))
        waitForText("备份已生成，请选择保存位置")
        until { backup.length() > 0 }
        click("打开备份")
        answerPicker(Intent().setData(Uri.fromFile(backup)))
        waitForText("文献 1 篇")
        rule.onNodeWithText("恢复").performClick()
        waitForText("恢复完成：")
    }
}
