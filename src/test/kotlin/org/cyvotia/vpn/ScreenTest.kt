/*
 * Base class for the screen tests. Each test launches MainActivity in a fixed 411 by 891 dp
 * window, finds controls through Compose semantics, and plays the system's part for the VPN
 * consent request and for started services. resetCore clears the shared ConnectionOrchestrator and
 * LogManager before each test, so no state carries over.
 */
package org.cyvotia.vpn

import android.app.Activity
import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.cyvotia.vpn.core.ConfigStore
import org.cyvotia.vpn.core.ConnectionOrchestrator
import org.cyvotia.vpn.core.LogManager
import org.cyvotia.vpn.service.IngriaVpnService
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The screen tests' host: launches MainActivity, answers the VPN request and runs started services. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class ScreenTest {
    /**
     * The rule is empty because launch starts the activity through ActivityScenario, not through
     * the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun resetCore() {
        ConnectionOrchestrator.resetState()
        LogManager.clear()
    }

    @After fun closeActivity() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun launch(onboardingDone: Boolean = true) {
        // Onboarding is marked done before the launch so the main screen shows, and waitForIdle
        // lets the first composition settle.
        if (onboardingDone) ConfigStore.setOnboardingDone(app, true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }

    fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** The toolbar's buttons from left to right: add, refresh, settings, info, logs. */
    fun toolbarButton(index: Int): SemanticsNodeInteraction {
        // This keeps the clickable buttons whose bottom edge lies above 100 pixels, which is the
        // toolbar row, and sorts them left to right. An index past the buttons found throws.
        val buttons = rule.onAllNodes(hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
            .fetchSemanticsNodes().filter { it.boundsInRoot.bottom < 100f }.sortedBy { it.boundsInRoot.left }
        val id = buttons[index].id
        // The node is matched by its semantics id, so the interaction points at the button found
        // here.
        return rule.onNode(SemanticsMatcher("toolbar button $index") { it.id == id })
    }

    /** The host grants the VPN permission that the app asked for. */
    fun grantVpnPermission() = scenario.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult
        // This answers the last requested activity result with RESULT_OK, which the screen's
        // launcher takes as consent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    /** Runs the service that the app started last, as the system would. */
    fun runStartedService(): ServiceController<IngriaVpnService> =
        Robolectric.buildService(IngriaVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
}
