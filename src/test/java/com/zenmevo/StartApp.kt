/*
 * Runs as a Robolectric test that boots the app from a reset state and waits until the welcome
 * text appears. It then prints every distinct text on the first screen and saves a PNG of the
 * window. Native graphics mode lets the view hierarchy draw real pixels into the bitmap.
 */
package com.zenmevo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: launches MainActivity under Robolectric on the stand-ins, prints the texts of the first
 * screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The reset has to come before the launch, so the activity starts against empty data,
        // English and the default theme.
        startStandIns()
        val activity = launchApp()
        compose.waitForText(activity.getString(R.string.auth_wizard_welcome_to_lalita))
        // A matcher that accepts every node collects the whole semantics tree. One node can carry
        // several text entries, which is why flatMap is used.
        val texts = compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("First screen of MainActivity:\n" + texts.distinct().joinToString("\n") { "  $it" })
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so this only works after the screen has
        // been measured. The quality argument has no effect on lossless PNG.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
