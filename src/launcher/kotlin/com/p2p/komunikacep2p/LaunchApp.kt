/*
 * Starts the app in Robolectric for a look without a device: `mvn -B -q -Plaunch test` (profile
 * "launch" in pom.xml; plain `mvn test` never compiles or runs this). It opens MainActivity, lets it
 * settle for -Dlaunch.seconds (default 3), prints every text on screen and writes a PNG of the
 * window to target/screen.png.
 */
package com.p2p.komunikacep2p

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val until = System.currentTimeMillis() + 1000L * (System.getProperty("launch.seconds") ?: "3").toLong()
        do {
            rule.waitForIdle()
            Thread.sleep(100)
        } while (System.currentTimeMillis() < until)
        rule.waitForIdle()

        val nodes = rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        println("---- texts on screen ----")
        for (node in nodes) {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            if (texts.isNotEmpty()) println(texts.joinToString(" | "))
        }
        println("-------------------------")

        val out = File(System.getProperty("launch.screenshot") ?: "target/screen.png")
        rule.activityRule.scenario.onActivity { activity ->
            val root = activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            out.parentFile?.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${out.absolutePath}")
    }
}
