/*
 * Drives the server list screen end to end under Robolectric. Links or a subscription URL are put
 * on the clipboard and imported through the toolbar menu, a MockWebServer plays the subscription
 * host, and local ServerSockets give links a reachable port. Store state is seeded through
 * ConfigStore before launch(), so the screen starts from it. Each test then checks both what the
 * screen shows and what ConfigStore kept, since selection, imports and subscription data must
 * survive a relaunch or a failed fetch.
 */
package org.cyvotia.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.cyvotia.vpn.core.ConfigStore
import org.cyvotia.vpn.core.ConnectionOrchestrator
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer
import org.cyvotia.vpn.service.IngriaVpnService
import org.cyvotia.vpn.ui.measureServerLatency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServersTest : ScreenTest() {
    /**
     * Puts text on the system clipboard as the primary clip, which the clipboard import entry then
     * reads.
     */
    private fun clip(text: String) =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))

    /**
     * Opens the menu behind the first toolbar button and picks the clipboard import entry; the
     * screen must already be launched.
     */
    private fun importFromMenu() {
        toolbarButton(0).performClick()
        rule.onNodeWithText(str(R.string.btn_import_clipboard)).performClick()
    }

    /**
     * NO_WRAP gives one line with no line breaks, the shape the subscription bodies here use.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun clipboardLinksAreImportedOnce() {
        launch()
        // The second link has no fragment, so it is listed as Unnamed Server; the %20 in the first
        // decodes to a space.
        clip("vless://a@127.0.0.1:1#Alpha%20one\nvless://b@127.0.0.1:2")
        importFromMenu()
        waitForText(str(R.string.hint_imported, 2))
        rule.onNodeWithText("Alpha one").assertExists()
        rule.onNodeWithText("Unnamed Server").assertExists()
        // Importing the same two links again adds nothing: the hint reports 0 and the store still
        // holds 2.
        importFromMenu()
        waitForText(str(R.string.hint_imported, 0))
        assertEquals(2, ConfigStore.loadServers(app).size)
        clip("nothing to import")
        importFromMenu()
        waitForText(str(R.string.hint_add_server))
        assertEquals(2, ConfigStore.loadServers(app).size)
    }

    @Test
    fun subscriptionUrlFromClipboardListsItsServersAndCardAndAFailedRefreshKeepsThem() {
        // Responses are served in enqueue order: the first answers the clipboard import, the 500
        // answers the later refresh.
        val server = MockWebServer()
        server.enqueue(
            MockResponse().setBody(base64("vless://s@127.0.0.1:3#Sub%20one\nvless://t@127.0.0.1:4#Sub%20two"))
                .addHeader("subscription-userinfo", "upload=1048576; download=1048576; total=10737418240; expire=1900000000")
                .addHeader("profile-title", "base64:" + base64("Family"))
        )
        server.enqueue(MockResponse().setResponseCode(500))
        // A manual server stored before launch stays ahead of the subscription servers in the
        // list.
        ConfigStore.importConfig(app, "vless://m@127.0.0.1:2#Manual")
        launch()
        // A clipboard holding an http URL instead of links is taken as a subscription address.
        clip(server.url("/sub").toString())
        importFromMenu()
        waitForText(str(R.string.subscription_updated, 2))
        rule.onNodeWithText("Family").assertExists()
        // Used bytes are upload plus download, 1048576 + 1048576 = 2097152, shown as 2.0 MB; the
        // total of 10737418240 bytes shows as 10.00 GB in 1024-based units.
        rule.onNodeWithText("2.0 MB / 10.00 GB").assertExists()
        // Expire is in epoch seconds, so it is scaled to milliseconds and formatted with the
        // pattern and default locale the card text is expected to use.
        val expiry = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(1900000000L * 1000))
        rule.onNodeWithText(str(R.string.subscription_expires, expiry)).assertExists()
        rule.onNodeWithText("Sub one").assertExists()
        assertEquals(listOf("Manual", "Sub one", "Sub two"), ConfigStore.loadServers(app).map { it.name })

        // The second toolbar button refreshes the subscription; it gets the queued 500, and the
        // servers and card from the first fetch must remain.
        toolbarButton(1).performClick()
        waitForText(str(R.string.subscription_update_failed))
        assertEquals(listOf("Manual", "Sub one", "Sub two"), ConfigStore.loadServers(app).map { it.name })
        rule.onNodeWithText("Family").assertExists()
        server.shutdown()
    }

    @Test
    fun tappingARowSelectsItAndSwitchesARunningTunnel() {
        // Port 0 lets the OS pick a free port; keeping this socket open makes Beta's link
        // reachable for the bridge stub.
        val listener = ServerSocket(0)
        val linkB = "vless://b@127.0.0.1:${listener.localPort}#Beta"
        ConfigStore.importConfig(app, "vless://a@127.0.0.1:1#Alpha\n$linkB")
        launch()
        rule.onNodeWithText("Beta").performClick()
        rule.onNodeWithText("Beta").assertIsSelected()
        // The selection is stored as index 1, and the relaunch below checks it is restored from
        // the store.
        assertEquals(1, ConfigStore.getSelectedIndex(app))
        scenario.close()
        launch()
        rule.onNodeWithText("Beta").assertIsSelected()

        // Connects to Beta outside the UI so the row tap below happens while a tunnel is up.
        ConnectionOrchestrator.connect(linkB, -1)
        waitForText(str(R.string.status_connected))
        rule.onNodeWithText("Alpha").performClick()
        waitForText(str(R.string.status_switching_server, "Alpha"))
        // The switch is done by starting IngriaVpnService with Alpha's full link as the config
        // extra.
        assertEquals("vless://a@127.0.0.1:1#Alpha", shadowOf(app).nextStartedService.getStringExtra(IngriaVpnService.EXTRA_VLESS_CONFIG))
        ConnectionOrchestrator.disconnect()
        listener.close()
    }

    @Test
    fun removingARowKeepsTheSelectionOnItsServerAndSearchFilters() {
        ConfigStore.importConfig(app, "vless://a@127.0.0.1:1#Alpha\nvless://b@127.0.0.1:2#Beta\nvless://c@127.0.0.1:3#Gamma")
        // Gamma, at index 2, is selected before the first row is deleted.
        ConfigStore.saveSelectedIndex(app, 2)
        launch()
        rule.onAllNodesWithContentDescription(str(R.string.btn_delete))[0].performClick()
        rule.onNodeWithText("Alpha").assertDoesNotExist()
        rule.onNodeWithText("Gamma").assertIsSelected()
        // Removing Alpha shifts Gamma from index 2 to 1, and the stored selection follows it
        // instead of staying at 2.
        assertEquals(1, ConfigStore.getSelectedIndex(app))
        assertEquals(listOf("Beta", "Gamma"), ConfigStore.loadServers(app).map { it.name })

        // Lowercase gam still matches Gamma, so the filter ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("gam")
        rule.onNodeWithText("Beta").assertDoesNotExist()
        rule.onNodeWithText("Gamma").assertExists()
    }

    @Test
    fun deletingTheSubscriptionClearsItsServersAndInfo() {
        ConfigStore.importConfig(app, "vless://m@127.0.0.1:1#Manual")
        // Subscription servers are stored with the URL as their source, after the manual one.
        ConfigStore.replaceSubscriptionServers(app, "http://sub", listOf(VlessServer("Sub", "vless://s@127.0.0.1:2#Sub")))
        ConfigStore.saveSubscriptionUrl(app, "http://sub")
        ConfigStore.saveSubscriptionInfo(app, SubscriptionInfo(profileTitle = "Family"))
        // Index 1 selects the subscription server, which the removal deletes.
        ConfigStore.saveSelectedIndex(app, 1)
        launch()
        // The remove button opens a confirmation with Cancel and Delete; only Delete is pressed
        // here.
        rule.onNodeWithContentDescription(str(R.string.subscription_remove)).performClick()
        rule.onNodeWithText(str(R.string.subscription_remove_confirm)).assertExists()
        rule.onNodeWithText(str(R.string.btn_cancel)).assertExists()
        rule.onNodeWithText(str(R.string.btn_delete)).performClick()
        waitForText(str(R.string.subscription_removed))
        rule.onNodeWithText("Family").assertDoesNotExist()
        rule.onNodeWithText("Sub").assertDoesNotExist()
        assertEquals(listOf("Manual"), ConfigStore.loadServers(app).map { it.name })
        assertEquals("", ConfigStore.getSubscriptionUrl(app))
        assertNull(ConfigStore.loadSubscriptionInfo(app))
        // With the selected server gone, the selection falls back to 0, the remaining manual
        // server.
        assertEquals(0, ConfigStore.getSelectedIndex(app))
    }

    @Test
    fun refreshKeepsTheStoreOnAnEmptyOrFailedFetchAndTheSelectionInRange() {
        val server = MockWebServer()
        // Three fetches in order: an empty body and a 500 must both count as failures, then a body
        // with one server succeeds.
        server.enqueue(MockResponse().setBody(""))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("vless://n@127.0.0.1:5#Only"))
        val url = server.url("/sub").toString()
        ConfigStore.replaceSubscriptionServers(app, url, listOf(VlessServer("A", "vless://a@h:1"), VlessServer("B", "vless://b@h:1")))
        ConfigStore.saveSubscriptionUrl(app, url)
        // Index 1 is valid for the two seeded servers but not for the single server the third
        // fetch brings.
        ConfigStore.saveSelectedIndex(app, 1)
        launch()
        for (requests in 1..2) {
            toolbarButton(1).performClick()
            // Waiting on requestCount ties each round to its own response before the failure
            // message and the store are checked.
            rule.waitUntil(10_000) { server.requestCount == requests }
            waitForText(str(R.string.subscription_update_failed))
            assertEquals(listOf("A", "B"), ConfigStore.loadServers(app).map { it.name })
        }
        toolbarButton(1).performClick()
        waitForText(str(R.string.subscription_updated, 1))
        // The saved index 1 is out of range for one server, so it is brought back to 0.
        rule.onNodeWithText("Only").assertIsSelected()
        assertEquals(0, ConfigStore.getSelectedIndex(app))
        server.shutdown()
    }

    @Test
    fun latencyOfAClosedPortIsAFailure() = runBlocking {
        // use closes the socket at once, leaving a port with no listener; a failed measurement
        // returns -1.
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(-1, measureServerLatency("vless://id@127.0.0.1:$port?security=none#Closed"))
        // An open ServerSocket completes the TCP handshake through its backlog even without
        // accept(), so the measurement gives a non-negative time.
        ServerSocket(0).use { assertEquals(true, measureServerLatency("vless://id@127.0.0.1:${it.localPort}#Open") >= 0) }
    }
}
