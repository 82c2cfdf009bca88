/*
 * Robolectric tests of the connect and disconnect paths through the screen, the service and
 * ConnectionOrchestrator, plus the service reachability check. They drive the UI through the
 * "connect" tag, answer the VPN consent request and run each service start by hand with the
 * ScreenTest helpers. Reachable and unreachable servers come from local ports: a ServerSocket kept
 * open, or one closed right after its port is read.
 */
package org.cyvotia.vpn

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.cyvotia.vpn.core.ConfigStore
import org.cyvotia.vpn.core.ConnectionOrchestrator
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.LogManager
import org.cyvotia.vpn.core.StatsManager
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer
import org.cyvotia.vpn.service.IngriaVpnService
import org.cyvotia.vpn.stubs.ShadowBridge
import org.cyvotia.vpn.ui.ServiceStatus
import org.cyvotia.vpn.ui.checkService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats

class ConnectTest : ScreenTest() {
    @Test
    fun connectCountsUpThenDisconnectKeepsTheLastSession() {
        // Port 0 lets the system pick a free port. The socket stays open until the end of the
        // test, so the server can be reached.
        val listener = ServerSocket(0)
        ConfigStore.importConfig(app, "vless://id@127.0.0.1:${listener.localPort}?security=none#Local")
        ShadowTrafficStats.setTotalRxBytes(1000)
        launch()
        rule.onNodeWithTag("connect").performClick()
        grantVpnPermission()
        runStartedService()
        waitForText(str(R.string.status_connected))
        var rx = 1000
        rule.waitUntil(10_000) {
            // The device's counters keep growing while the session runs.
            rx += 500
            ShadowTrafficStats.setTotalRxBytes(rx)
            StatsManager.stats.value.totalBytes > 0 && StatsManager.stats.value.trafficHistory.isNotEmpty()
        }
        rule.waitUntil(10_000) { LogManager.logs.value.any { it.contains("[HealthCheck]") } }

        // A second tap while connected sends the stop intent, which the next runStartedService
        // runs.
        rule.onNodeWithTag("connect").performClick()
        runStartedService()
        waitForText(str(R.string.status_idle))
        waitForText(str(R.string.last_session))
        val saved = ConfigStore.loadLastSession(app)
        // The persisted session must hold the same byte total that StatsManager reached, and a
        // positive uptime.
        assertEquals(StatsManager.stats.value.totalBytes, saved["data"])
        assertTrue(saved["uptime"] as Long > 0)
        listener.close()
    }

    @Test
    fun unreachableServerFailsStopsTheServiceAndATapReturnsToIdle() {
        // use closes the socket at once, so the port is free but nothing listens on it.
        val port = ServerSocket(0).use { it.localPort }
        ConfigStore.importConfig(app, "vless://id@127.0.0.1:$port?security=none#Closed")
        launch()
        rule.onNodeWithTag("connect").performClick()
        grantVpnPermission()
        val service = runStartedService()
        waitForText("cannot reach 127.0.0.1:$port", substring = true)
        rule.waitUntil(5_000) { shadowOf(service.get()).isStoppedBySelf }
        // In the Failed state the tap only resets the orchestrator, so no service start follows
        // and the state returns to Idle.
        rule.onNodeWithTag("connect").performClick()
        waitForText(str(R.string.status_idle))
        assertEquals(ConnectionState.Idle, ConnectionOrchestrator.state.value)
    }

    @Test
    fun aStopBeforeTheTunnelIsUpAndADestroyedServiceLeaveNothingRunning() {
        val listener = ServerSocket(0)
        val start = Intent().putExtra(IngriaVpnService.EXTRA_VLESS_CONFIG, "vless://id@127.0.0.1:${listener.localPort}#Local")
        // The start and stop intents reach the same service instance one after the other, before
        // the tunnel can come up.
        Robolectric.buildService(IngriaVpnService::class.java, start).create().startCommand(0, 1)
            .withIntent(Intent(IngriaVpnService.ACTION_STOP)).startCommand(0, 2)
        // Past the start thread's wait for the old session to end.
        Thread.sleep(2_000)
        assertFalse(ShadowBridge.isRunning())
        assertEquals(ConnectionState.Idle, ConnectionOrchestrator.state.value)
        listener.close()

        // The service is created and destroyed at once, so the connect below runs with no live
        // service.
        val destroyed = Robolectric.buildService(IngriaVpnService::class.java).create().destroy().get()
        val port = ServerSocket(0).use { it.localPort }
        ConnectionOrchestrator.connect("vless://id@127.0.0.1:$port#Closed", -1)
        shadowOf(Looper.getMainLooper()).idle()
        // After the destroy, the service must not have stopped itself, and the bridge callback's
        // tun request must return -1.
        assertFalse(shadowOf(destroyed).isStoppedBySelf)
        assertEquals(-1L, ShadowBridge.callback.onRequestTun())
    }

    @Test
    fun expiredSubscriptionServerCannotConnect() {
        ConfigStore.replaceSubscriptionServers(app, "http://sub", listOf(VlessServer("Sub", "vless://id@127.0.0.1:1#Sub")))
        // This expired 60 seconds ago. expireAtEpochSeconds is in seconds, so the current
        // milliseconds are divided by 1000 first.
        ConfigStore.saveSubscriptionInfo(app, SubscriptionInfo(expireAtEpochSeconds = System.currentTimeMillis() / 1000 - 60))
        launch()
        rule.onNodeWithTag("connect").assertIsNotEnabled()
        rule.onNodeWithText(str(R.string.subscription_expired)).assertExists()
    }

    @Test
    fun checkServiceReportsAvailableAndUnavailable() = runBlocking {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("ok"))
        val asked = mutableListOf<String>()
        val local = OkHttpClient.Builder()
            .addInterceptor { chain ->
                asked += chain.request().url.host
                // Every request is recorded by host and then sent to the mock server, so the
                // Telegram check succeeds without the network.
                chain.proceed(chain.request().newBuilder().url(server.url("/")).build())
            }
            .build()
        val states = mutableStateOf(emptyMap<String, ServiceStatus>())
        checkService(states, local, "Telegram")
        // The plain client is not redirected, and the check made with it is expected to end as
        // UNAVAILABLE.
        checkService(states, OkHttpClient(), "YouTube")
        assertEquals(mapOf("Telegram" to ServiceStatus.AVAILABLE, "YouTube" to ServiceStatus.UNAVAILABLE), states.value)
        // Exactly one host must be asked during the Telegram check.
        assertEquals(listOf("telegram.org"), asked)
        server.shutdown()
    }
}
