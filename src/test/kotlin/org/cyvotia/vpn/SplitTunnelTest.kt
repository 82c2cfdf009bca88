/*
 * Tests split tunneling: the onboarding choice between full and smart routing, the app selector
 * that picks which installed packages use the tunnel, and how IngriaVpnService hands that choice
 * to VpnService.Builder. Apps are faked by installing packages into Robolectric's package manager,
 * and ShadowVpnServiceBuilder.last records the allowed and disallowed packages of the newest TUN
 * build. The selector is reached through the third toolbar button, which is refused while a
 * connection is up.
 */
package org.cyvotia.vpn

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertCountEquals
import java.net.ServerSocket
import org.cyvotia.vpn.core.ConfigStore
import org.cyvotia.vpn.core.ConnectionOrchestrator
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.service.IngriaVpnService
import org.cyvotia.vpn.stubs.ShadowVpnServiceBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SplitTunnelTest : ScreenTest() {
    /**
     * Registers a fake installed package with a plain label; the system flag marks it as a system
     * app, which the selector hides until its show-system switch is used.
     */
    private fun install(packageName: String, label: String, system: Boolean = false) {
        val info = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            if (system) flags = ApplicationInfo.FLAG_SYSTEM
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = info })
    }

    @Test
    fun onboardingFullIsSavedAndSmartPreselectsInstalledDefaults() {
        // Picking Full ends onboarding at once, with no config step and no app selector, and saves
        // non-selective mode.
        launch(onboardingDone = false)
        rule.onNodeWithText(str(R.string.onboarding_mode_full)).performClick()
        rule.onNodeWithText(str(R.string.onboarding_title_config)).assertDoesNotExist()
        rule.onNodeWithText(str(R.string.apps_title)).assertDoesNotExist()
        assertTrue(ConfigStore.isOnboardingDone(app))
        assertFalse(ConfigStore.isSelectiveMode(app))
        scenario.close()
        // Onboarding stays skipped on relaunch, since the done flag saved by the Full choice is
        // read back from the store.
        launch(onboardingDone = false)
        rule.onNodeWithText(str(R.string.onboarding_title_config)).assertDoesNotExist()
        scenario.close()

        // The flag is reset by hand so the Smart path can be shown.
        ConfigStore.setOnboardingDone(app, false)
        // Telegram is expected to be preselected as an installed default; Notes is not.
        install("org.telegram.messenger", "Telegram")
        install("org.example.notes", "Notes")
        launch(onboardingDone = false)
        rule.onNodeWithText(str(R.string.onboarding_mode_smart)).performClick()
        waitForText("Notes")
        // Of the two listed apps only one switch is on, matching the saved set checked below.
        rule.onAllNodes(isToggleable() and isOn()).assertCountEquals(1)
        assertEquals(setOf("org.telegram.messenger"), ConfigStore.getAllowedApps(app))
        assertTrue(ConfigStore.isSelectiveMode(app))
    }

    @Test
    fun selectorSavesTheCheckedAppsAndCancelChangesNothing() {
        install("org.example.notes", "Notes")
        install("org.example.maps", "Maps")
        install("org.example.system", "System tool", system = true)
        launch()
        // The third toolbar button opens the app selector.
        toolbarButton(2).performClick()
        waitForText("Maps")
        rule.onNodeWithText("System tool").assertDoesNotExist()
        rule.onNodeWithText(str(R.string.apps_show_system)).performClick()
        rule.onNodeWithText("System tool").assertExists()
        // Searching for no keeps Notes and hides Maps.
        rule.onNode(hasSetTextAction()).performTextInput("no")
        rule.onNodeWithText("Maps").assertDoesNotExist()
        rule.onNodeWithText("Notes").performClick()
        rule.onNodeWithText(str(R.string.apps_btn_save)).performClick()
        rule.onNodeWithText(str(R.string.apps_title)).assertDoesNotExist()
        assertEquals(setOf("org.example.notes"), ConfigStore.getAllowedApps(app))

        // Reopening shows the saved choice as the only switch on; the Maps toggle that follows is
        // dropped by Cancel.
        toolbarButton(2).performClick()
        waitForText("Maps")
        rule.onAllNodes(isToggleable() and isOn()).assertCountEquals(1)
        rule.onNodeWithText("Maps").performClick()
        rule.onNodeWithText(str(R.string.apps_btn_cancel)).performClick()
        assertEquals(setOf("org.example.notes"), ConfigStore.getAllowedApps(app))
    }

    @Test
    fun serviceRoutesOnlyTheChosenAppsInSelectiveMode() {
        val listener = ServerSocket(0)
        val link = "vless://id@127.0.0.1:${listener.localPort}#Local"
        // Starts the service directly with the link extra, waits for the bridge stub to report
        // Connected, then disconnects so the next call starts fresh.
        fun connect() {
            Robolectric.buildService(IngriaVpnService::class.java, Intent().putExtra(IngriaVpnService.EXTRA_VLESS_CONFIG, link))
                .create().startCommand(0, 1)
            rule.waitUntil(10_000) { ConnectionOrchestrator.state.value == ConnectionState.Connected }
            ConnectionOrchestrator.disconnect()
        }
        ConfigStore.setSelectiveMode(app, true)
        ConfigStore.saveAllowedApps(app, setOf("com.whatsapp"))
        connect()
        // In selective mode only the saved packages are allowed and none are excluded.
        assertEquals(listOf("com.whatsapp"), ShadowVpnServiceBuilder.last.allowedApps)
        assertEquals(emptyList<String>(), ShadowVpnServiceBuilder.last.disallowedApps)

        ConfigStore.setSelectiveMode(app, false)
        connect()
        assertEquals(emptyList<String>(), ShadowVpnServiceBuilder.last.allowedApps)
        // In full mode nothing is allowed explicitly and the app's own package is excluded from
        // the tunnel.
        assertEquals(listOf(app.packageName), ShadowVpnServiceBuilder.last.disallowedApps)
        listener.close()
    }

    @Test
    fun settingsButtonWhileConnectedAsksToStopFirst() {
        val listener = ServerSocket(0)
        // The connection is made before launch, so the screen opens already connected.
        ConnectionOrchestrator.connect("vless://id@127.0.0.1:${listener.localPort}#Local", -1)
        launch()
        toolbarButton(2).performClick()
        waitForText(str(R.string.status_stop_connection_first))
        rule.onNodeWithText(str(R.string.apps_title)).assertDoesNotExist()
        ConnectionOrchestrator.disconnect()
        listener.close()
    }
}
