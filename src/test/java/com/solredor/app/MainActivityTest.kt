package com.solredor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.solredor.app.data.PublicationEntity
import com.solredor.app.reader.writeOutlinedPdf
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule launches MainActivity for each test and exposes the activity, for its Robolectric
     * shadow, and the scenario that the recreate step uses.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Polls with short sleeps: the repository works on Dispatchers.IO while the test holds the main thread.
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { Thread.sleep(20); rule.waitForIdle(); condition() }

    /**
     * Substring matching lets a wait name only the start of a longer message, as the restore
     * result and the search hit below do.
     */
    private fun waitForText(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Content descriptions match exactly here, so waiting for page 1 matches "第 1 页" and not the
     * node for page 10 or higher.
     */
    private fun waitForPage(number: Int) =
        until { rule.onAllNodesWithContentDescription("第 $number 页").fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolling first lets buttons lower on a scrolling screen take the click. The call fails if
     * the text matches no node or more than one.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    // Answers the next system picker the activity started, as the user picking `data`.
    private fun answerPicker(data: Intent) {
        val activity = shadowOf(rule.activity)
        // The launch follows the click only after recomposition, so this waits until the shadow
        // records a pending start-for-result.
        until { activity.peekNextStartedActivityForResult() != null }
        // nextStartedActivityForResult takes the pending request off the shadow's queue, so each
        // call answers one picker, in the order they were started.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    // The templates arrive after the settings screen first shows; waiting for them keeps later
    // clicks from landing while the buttons below still move.
    private fun openSettings() {
        rule.onNodeWithText("设置").performClick()
        waitForText("AI+工程管理专属文献笔记")
        waitForText("通用学术文献深度精读笔记")
    }

    /**
     * runBlocking makes the row exist before the test continues, but the screen picks it up on its
     * own, which is why each call is followed by a waitForText on the title.
     */
    private fun seedPaper(title: String) = runBlocking {
        ApplicationProvider.getApplicationContext<SolreDorApplication>().database.publications()
            .insert(PublicationEntity(id = title, title = title, authors = "Ada Lovelace"))
    }

    @Test
    fun opensOnTheLibraryWithTheBuiltInTemplatesInSettings() {
        // The import button shows at launch, which puts the library screen first.
        rule.onNodeWithText("导入").assertExists()
        openSettings()
    }

    @Test
    fun importsTheFilePickedByTheUser() {
        // A one-record RIS file: TY opens the record, TI gives its title and ER closes it.
        val ris = File.createTempFile("picked", ".ris").apply { writeText("TY  - JOUR\nTI  - Picked Paper\nER  - \n") }
        rule.onNodeWithText("导入").performClick()
        answerPicker(Intent().setData(Uri.fromFile(ris)))
        // The count message and the title are awaited separately: one reports the import result,
        // the other shows that the list now holds the row.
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
        // The export is written asynchronously into the picked file, so the test waits until it
        // has bytes before reading it.
        until { target.length() > 0 }
        // The seeded row was given no type, yet it comes out as JOUR, with RIS tags followed by
        // two spaces, a dash and a space.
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
        // The notice and the written bytes are awaited one after the other because the test treats
        // neither as proof of the other.
        waitForText("备份已生成，请选择保存位置")
        until { backup.length() > 0 }
        // Opening the same file again means the preview reads exactly what was just written: one
        // seeded paper, so one paper reported.
        click("打开备份")
        answerPicker(Intent().setData(Uri.fromFile(backup)))
        waitForText("文献 1 篇")
        rule.onNodeWithText("恢复").performClick()
        waitForText("恢复完成：")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp-h2600dp")
    fun readerShowsPagesKeepsPageAndZoomAndJumpsThroughOutlineAndSearch() {
        // The waits below rely on what writeOutlinedPdf puts into the temp file: three pages, an
        // outline entry leading to page 3, and page 1 text containing "Alpha Introduction".
        val pdf = File.createTempFile("outlined", ".pdf").also(::writeOutlinedPdf)
        rule.onNodeWithText("导入").performClick()
        answerPicker(Intent().setData(Uri.fromFile(pdf)))
        waitForText("未命名 PDF")
        click("打开")
        waitForPage(1)
        waitForText("第 1 / 3 页")
        // A left swipe on the current page moves forward one page, so the indicator changes from 1
        // of 3 to 2 of 3.
        rule.onNodeWithContentDescription("第 1 页").performTouchInput { swipeLeft() }
        waitForText("第 2 / 3 页")

        // A facing spread: pages 1 and 2 side by side on one leaf.
        click("双页")
        // Page 2 was current, but the spread shows pages 1 and 2 together, so both are awaited
        // before their bounds are read.
        waitForPage(1)
        waitForPage(2)
        val left = rule.onNodeWithContentDescription("第 1 页").fetchSemanticsNode().boundsInRoot
        val right = rule.onNodeWithContentDescription("第 2 页").fetchSemanticsNode().boundsInRoot
        // Equal tops and a right page starting at or past the left page's right edge place the two
        // pages side by side on one row without overlap.
        assertEquals(left.top, right.top)
        assertTrue(right.left >= left.right)
        click("放大")
        // After one zoom-in step the indicator must read 125%.
        waitForText("125%")

        // Going back to the library and reopening the paper checks that both the page (2 of 3) and
        // the zoom (125%) were kept for it.
        rule.onNodeWithText("文献库").performClick()
        click("打开")
        waitForText("第 2 / 3 页")
        waitForText("125%")

        click("目录")
        waitForText("Results（第 3 页）")
        // The entry's label carries its target page, and clicking it moves the reader to page 3
        // and shows that page.
        click("Results（第 3 页）")
        waitForText("第 3 / 3 页")
        waitForPage(3)
        click("搜索本文")
        rule.onNodeWithText("关键词").performTextInput("introduction")
        click("查找")
        waitForText("第 1 页：Alpha Introduction")
        // Text matching here is exact, so the click gives the hit's full label, page plus matched
        // line, while the wait before it matched only a prefix.
        click("第 1 页：Alpha Introduction to the study.")
        waitForText("第 1 / 3 页")

        // The opened paper survives the activity being recreated.
        rule.activityRule.scenario.recreate()
        waitForText("第 1 / 3 页")
        waitForPage(1)
    }

    // Scrolling the vertical list moves the saved page.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp-h900dp")
    fun verticalScrollMovesThePageAndKeepsALastPageOnScreen() {
        val pdf = File.createTempFile("outlined", ".pdf").also(::writeOutlinedPdf)
        // Importing through the repository creates the library row without going through a picker.
        runBlocking { ApplicationProvider.getApplicationContext<SolreDorApplication>().repository.importUri(Uri.fromFile(pdf)) }
        waitForText("未命名 PDF")
        click("打开")
        // Switches the reader to the vertical list that the rest of this test scrolls.
        click("上下滚动")
        waitForPage(1)
        // A slow drag from the first page's foot to above its head, so that it leaves the list.
        val first = rule.onNodeWithContentDescription("第 1 页").fetchSemanticsNode().boundsInRoot
        // Offsets are in pixels from boundsInRoot. The drag runs from page 1's bottom to 60 px
        // above its top, further than the page is tall, and lasts 1000 ms.
        rule.onRoot().performTouchInput { swipe(Offset(first.center.x, first.bottom), Offset(first.center.x, first.top - 60f), 1_000) }
        waitForText("第 2 / 3 页")
        // The next-page button then moves the indicator from 2 of 3 to 3 of 3.
        click("下一页")
        waitForText("第 3 / 3 页")
        // Reopened on its last page, which the list cannot bring to its top, the page stays.
        rule.onNodeWithText("文献库").performClick()
        click("打开")
        waitForPage(3)
        // A short real sleep and an idle let the list settle after reopening. If settling moved
        // the saved page back to an earlier one, the exact "第 3 / 3 页" check below would fail.
        Thread.sleep(200)
        rule.waitForIdle()
        rule.onNodeWithText("第 3 / 3 页").assertExists()
    }
}
