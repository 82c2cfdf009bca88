/*
 * Runs the device VPN. A start request closes any earlier session on a background thread, opens a
 * TUN interface and hands its descriptor and the configuration string to ConnectionOrchestrator.
 * Stop, revoke, destruction and a Failed orchestrator state all end in stopVpn. At creation the
 * service gives the orchestrator two hooks, socket protection and on-demand TUN creation, and
 * withdraws them at destruction. A session counter under the service's own lock keeps an older
 * start thread from opening a TUN after a stop or a newer start. A network callback only tracks
 * the underlying network and logs switches while connected.
 */
package org.cyvotia.vpn.service

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.cyvotia.vpn.core.ConfigStore
import org.cyvotia.vpn.core.ConnectionOrchestrator
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.LogManager

class IngriaVpnService : VpnService() {

    /**
     * The established interface, read and replaced only under the service's lock. While it is
     * non-null, createTunInterface hands back its descriptor instead of building a new one.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    // Each start and stop counts one up, under the service's lock like tunInterface; a start
    // thread that sees another count has been overtaken and opens no TUN.
    private var sessionCount = 0
    /**
     * Main-thread scope for the state collector. SupervisorJob keeps one failed child from
     * cancelling the rest, and onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Last non-VPN network seen by the callback. It is seeded from the active network at
     * registration so the first onAvailable has something to compare against.
     */
    private var lastNetwork: Network? = null
    private var connectivityManager: ConnectivityManager? = null

    companion object {
        const val ACTION_STOP = "org.cyvotia.vpn.STOP"
        const val EXTRA_VLESS_CONFIG = "EXTRA_VLESS_CONFIG"
        private const val DEFAULT_TUN_MTU = 1500
    }

    override fun onCreate() {
        super.onCreate()
        // The orchestrator calls back here to exclude its own sockets from the tunnel and to
        // obtain a TUN descriptor.
        ConnectionOrchestrator.registerSocketProtector { fd -> protect(fd) }
        ConnectionOrchestrator.registerTunRequester { createTunInterface() }

        serviceScope.launch {
            // Runs on the main thread; any Failed state stops both the VPN and the service.
            ConnectionOrchestrator.state.collectLatest { state ->
                if (state is ConnectionState.Failed) {
                    Log.w("VpnService", "Fatal state detected, auto-stopping service.")
                    stopVpn(true)
                }
            }
        }
        
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private fun registerNetworkCallback() {
        // Every start command reaches here, so a callback already in place is kept rather than
        // registered twice.
        if (networkCallback != null) return
        
        LogManager.log("VpnService: Registering network sentinel...")
        lastNetwork = connectivityManager?.activeNetwork

        // Asks for internet-capable Wi-Fi or cellular networks, so the callback follows the
        // underlying link.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Ignore VPN networks, including our own interface
                val caps = connectivityManager?.getNetworkCapabilities(network)
                // Without this check the tunnel's own availability would become lastNetwork, and
                // every later real network would look like a switch.
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
                    return
                }
                
                // A different network than before; the engine is kept running
                if (lastNetwork != null && network != lastNetwork) {
                    val state = ConnectionOrchestrator.state.value
                    if (state is ConnectionState.Connected) {
                        LogManager.log("VpnService: Real network switch detected. Keeping direct engine alive without forced restart.")
                    }
                }
                lastNetwork = network
            }
        }

        try {
            connectivityManager?.registerNetworkCallback(request, networkCallback!!)
        } catch (e: Exception) {
            LogManager.log("VpnService: Failed to register callback: ${e.message}")
            // Cleared so that a later start command tries registration again.
            networkCallback = null
        }
    }

    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            try {
                // Unregistration errors are swallowed. Both fields are reset either way, so the
                // next registration starts fresh.
                connectivityManager?.unregisterNetworkCallback(it)
                LogManager.log("VpnService: Network sentinel unregistered.")
            } catch (e: Exception) {
            }
            networkCallback = null
            lastNetwork = null
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == ACTION_STOP) {
            LogManager.log("VpnService: Received STOP action")
            stopVpn(true)
            return START_NOT_STICKY
        }

        // A null intent, as when the system restarts a START_STICKY service, gives an empty
        // configuration string that is still passed to startVpn.
        val config = intent?.getStringExtra(EXTRA_VLESS_CONFIG) ?: ""
        LogManager.log("VpnService: Starting direct VLESS mode")
        startVpn(config)
        registerNetworkCallback()
        
        return START_STICKY
    }

    private fun startVpn(vlessConfig: String) {
        // Taking the number before the thread starts lets the thread later tell whether a stop or
        // another start has happened in between.
        val session = synchronized(this) { ++sessionCount }
        // The blocking waits below run off the main thread. Inside this lambda, this is still the
        // service, so the synchronized blocks share the lock used by createTunInterface and
        // stopVpn.
        thread {
            try {
                LogManager.log("VpnService: Cleaning up any old sessions...")
                ConnectionOrchestrator.disconnect()
                
                // Explicitly clean up TUN interface before re-establishing
                synchronized(this) {
                    tunInterface?.close()
                    tunInterface = null
                }
                
                // A fixed 500 ms pause, then up to 15 polls of 100 ms, so about 2 seconds at most
                // pass whether or not Idle is reached.
                Thread.sleep(500)
                
                // Wait for orchestrator to reach Idle
                var retries = 15
                while (ConnectionOrchestrator.state.value != ConnectionState.Idle && retries > 0) {
                    Thread.sleep(100)
                    retries--
                }
                
                // Pass descriptor directly, unless a stop or a newer start came meanwhile
                val fd = synchronized(this) {
                    // Example: start A takes session 1, then a stop raises the count to 2. A sees
                    // 1 != 2 and leaves without opening a TUN.
                    if (session != sessionCount) return@thread
                    createTunInterface()
                }
                
                // fd may be -1 if establishing failed. A false result or any exception tears the
                // session down and stops the service.
                val success = ConnectionOrchestrator.connect(vlessConfig, fd)
                if (!success) {
                    LogManager.log("VpnService: Orchestrator failed to start, stopping...")
                    stopVpn(true)
                }
            } catch (e: Exception) {
                LogManager.log("VpnService: Start failed: ${e.message}")
                stopVpn(true)
            }
        }
    }

    /**
     * The orchestrator also calls this through the requester hook. The lock makes that call share
     * state safely with the start and stop paths.
     */
    @Synchronized
    private fun createTunInterface(): Int {
        // Repeated requests within one session get the same descriptor.
        if (tunInterface != null) return tunInterface!!.fd
        
        LogManager.log("VpnService: Establishing TUN...")
        return try {
            val builder = Builder()
                .addAddress("10.0.0.2", 24)
                .addRoute("0.0.0.0", 0)
                .addAddress("fd00:0000:0000:0000:0000:0000:0000:0001", 128)
                .addRoute("::", 0)
                .addDnsServer("8.8.8.8")
                .addDnsServer("2001:4860:4860::8888")
                .setMtu(DEFAULT_TUN_MTU)
                .setBlocking(true)
                .setSession("Ingria III")

            // Selective mode routes only the listed packages through the tunnel. A package that
            // cannot be added is logged and skipped.
            val selectiveMode = ConfigStore.isSelectiveMode(this)
            val allowedApps = ConfigStore.getAllowedApps(this)

            // If selective mode is off or the list is empty, every app except this one is routed,
            // which keeps the service's own traffic out of its tunnel.
            if (selectiveMode && allowedApps.isNotEmpty()) {
                LogManager.log("VpnService: Selective Mode ON. Allowed apps: ${allowedApps.size}")
                allowedApps.forEach { pkg ->
                    try {
                        builder.addAllowedApplication(pkg)
                    } catch (e: Exception) {
                        LogManager.log("VpnService: Error adding app $pkg: ${e.message}")
                    }
                }
            } else {
                LogManager.log("VpnService: Full Protection Mode.")
                builder.addDisallowedApplication(packageName)
            }

            // A null result from establish becomes -1, the same as an exception.
            tunInterface = builder.establish()
            tunInterface?.fd ?: -1
        } catch (e: Exception) {
            LogManager.log("VpnService: Failed to establish TUN: ${e.message}")
            -1
        }
    }

    private fun stopVpn(stopSelf: Boolean) {
        LogManager.log("VpnService: Stopping VPN (stopSelf=$stopSelf)")
        // Order: stop watching networks, disconnect the engine, then invalidate pending starts and
        // close the interface.
        unregisterNetworkCallback()
        
        // Standard cleanup: disconnect orchestrator first
        ConnectionOrchestrator.disconnect()
        
        // Clean up TUN reference
        synchronized(this) {
            // Raising the count makes any start thread still waiting see a mismatch and skip
            // opening a TUN.
            sessionCount++
            tunInterface?.close()
            tunInterface = null
        }
        
        if (stopSelf) {
            // stopSelf leads to onDestroy, which calls this method again with false; by then the
            // callback and the TUN are already cleared.
            stopSelf()
        }
    }

    override fun onDestroy() {
        // stopSelf is false because the service is already being destroyed. The state collector
        // and the orchestrator's hooks into this service end with it.
        stopVpn(false)
        serviceScope.cancel()
        ConnectionOrchestrator.registerSocketProtector(null)
        ConnectionOrchestrator.registerTunRequester(null)
        super.onDestroy()
    }

    /**
     * The system calls this when it withdraws VPN permission, and the service then stops fully.
     */
    override fun onRevoke() {
        stopVpn(true)
        super.onRevoke()
    }
}
