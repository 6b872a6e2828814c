/*
 * Builds and starts the server in a field initialiser, which runs before the rule launches
 * MainActivity, so the app finds it already running. The test body only reads the finished first
 * screen, prints its texts, tries to save a screenshot, and stops the server in a finally block
 * whether or not those steps throw.
 */
package com.solredor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.solredor.stubs.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of a start: runs the stand-ins of stubs/, launches MainActivity under
 * Robolectric, prints the texts of the first screen and saves a screenshot of it. Run with
 * `mvn -o test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {
    private val standIns = StandInServer().start().pointAppAtThis()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Walks depth first: the node's own Text values, then each child's in order. Called on the
     * unmerged tree, so texts that merging would join into a parent come out as separate lines.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    @Test
    fun start() {
        try {
            rule.waitForIdle()
            println("SolreDor started (stand-ins at ${standIns.baseUrl}); the first screen shows:")
            rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().forEach { println("  $it") }
            // This is a relative path, so it resolves against the directory the test runs in.
            val screenshot = File("target/start-screenshot.png")
            // A drawing or saving failure, such as createBitmap throwing for a decor view with
            // zero width or height, is printed and does not fail the run.
            runCatching {
                val view = rule.activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.onSuccess { println("Screenshot: ${screenshot.absolutePath}") }
                .onFailure { println("No screenshot here: $it") }
        } finally {
            standIns.stop()
        }
    }
}
