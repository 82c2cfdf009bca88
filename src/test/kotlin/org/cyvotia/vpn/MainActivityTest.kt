/*
 * Screen tests of first launch: a fresh install shows onboarding, and the start test dumps the
 * idle screen's semantics tree and saves a PNG of it. GraphicsMode NATIVE makes Robolectric draw
 * real pixels, so the bitmap written in start holds the rendered screen.
 */
package org.cyvotia.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : ScreenTest() {
    @Test
    fun freshInstallShowsOnboarding() {
        // onboardingDone = false skips setting the flag, so the onboarding pages appear.
        launch(onboardingDone = false)
        rule.onNodeWithText(str(R.string.onboarding_title_config)).assertExists()
        rule.onNodeWithText(str(R.string.onboarding_mode_smart)).assertExists()
    }

    /** The README's start command: prints the screen's semantics tree and saves target/screen.png. */
    @Test
    fun start() {
        launch()
        println(rule.onRoot().printToString(Int.MAX_VALUE))
        // With no servers, the idle status pill and the list both give the add-server hint.
        rule.onAllNodesWithText(str(R.string.hint_add_server)).assertCountEquals(2)
        rule.onNodeWithTag("connect").assertExists()
        // The connect button and the toolbar's five buttons.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).assertCountEquals(6)
        // toolbarButton throws if fewer than five toolbar buttons are found.
        for (index in 0..4) toolbarButton(index).assertExists()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's size, so the whole window, toolbar included, is
            // captured.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The file is written under target, relative to the working directory, and the folder
            // is created first.
            File("target").mkdirs()
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
