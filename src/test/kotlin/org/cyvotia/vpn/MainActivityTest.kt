package org.cyvotia.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.cyvotia.vpn.core.ConfigStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun freshInstallShowsOnboarding() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText(context.getString(R.string.onboarding_title_config)).assertExists()
        rule.onNodeWithText(context.getString(R.string.onboarding_mode_smart)).assertExists()
    }

    /** The README's start command: prints the screen's semantics tree and saves target/screen.png. */
    @Test
    fun start() {
        ConfigStore.setOnboardingDone(context, true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        println(rule.onRoot().printToString(Int.MAX_VALUE))
        rule.onAllNodesWithText(context.getString(R.string.hint_add_server)).assertCountEquals(2)
        rule.onNodeWithTag("connect").assertExists()
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).assertCountEquals(6)
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
