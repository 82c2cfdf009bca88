/*
 * Tests ConnectionOrchestrator against ShadowBridge, which stands in for the core by opening a TCP
 * connection to the link's host and port and reporting through the callback it kept. A local
 * listener lets that connection succeed; the orchestrator's shared state is reset before each test
 * and disconnected after.
 */
package org.cyvotia.vpn.core

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import org.cyvotia.vpn.stubs.ShadowBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConnectionOrchestratorTest {
    /**
     * Each test gets a new listener on a free port, closed in close().
     */
    private val listener = ServerSocket(0)
    private val link = "vless://id@127.0.0.1:${listener.localPort}?security=none#Local"

    @Before fun idle() = ConnectionOrchestrator.resetState()

    @After fun close() {
        ConnectionOrchestrator.disconnect()
        listener.close()
    }

    @Test
    fun reachableLinkConnects() {
        assertTrue(ConnectionOrchestrator.connect(link, 5))
        assertEquals(ConnectionState.Connected, ConnectionOrchestrator.state.value)
        // The bridge stub's log line reaches LogManager, so core logs are forwarded there.
        assertTrue(LogManager.logs.value.any { it.contains("core: outbound 127.0.0.1:${listener.localPort} up") })
    }

    @Test
    fun fatalCoreLineFailsAndStopsTheCoreAndIdleKeepsFailed() {
        ConnectionOrchestrator.connect(link, 5)
        // Speaking as the core through the kept callback: a fatal line must fail the connection
        // and stop the bridge.
        ShadowBridge.callback.onCoreLog("E: FATAL_LINK_EXPIRED")
        assertTrue(ConnectionOrchestrator.state.value is ConnectionState.Failed)
        assertFalse(ShadowBridge.isRunning())
        // A later IDLE from the core must not turn Failed back into an idle state.
        ShadowBridge.callback.onStateChanged("IDLE")
        assertTrue(ConnectionOrchestrator.state.value is ConnectionState.Failed)
    }

    @Test
    fun configThatIsNotAVlessLinkFails() {
        assertFalse(ConnectionOrchestrator.connect("{\"outbounds\":[]}", 5))
        assertTrue(ConnectionOrchestrator.state.value is ConnectionState.Failed)
    }
}
