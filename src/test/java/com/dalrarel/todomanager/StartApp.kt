/*
 * Launches the real MainActivity under Robolectric with native graphics on a 400×800 dp xhdpi
 * screen, waits for the first screen, prints every text in its semantics tree, then draws the
 * window into a bitmap and writes it as a PNG.
 */
package com.dalrarel.todomanager

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (README): launches the real MainActivity, prints the first screen's texts and
 * saves target/screenshot.png. Left out of the test suite; run by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitFor("今日待办")
        // Waiting for idle after the title appears lets layout settle, so the printed texts and
        // the drawing show the same finished screen.
        rule.waitForIdle()
        // Uses the unmerged tree so each child's text stays separate; a node's own texts come
        // before its children's, giving a depth-first, pre-order list.
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        println(texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which is the configured screen size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory; outputStream throws if the target folder
        // does not exist.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshot.png")
    }
}
