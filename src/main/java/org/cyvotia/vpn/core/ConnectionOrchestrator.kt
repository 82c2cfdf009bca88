/*
 * Exposes the native Bridge core's connection state to the app as a StateFlow. It turns the core's
 * string callbacks into ConnectionState values and drives StatsManager. The first access to the
 * object runs init, which registers the callback with Bridge. A service must register a socket
 * protector and a TUN requester, which the core invokes during a session. connect sets Connecting
 * and starts the core, and every later state arrives only through the callback.
 */
package org.cyvotia.vpn.core

import bridge.Bridge
import bridge.ConnectionCallback
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ConnectionOrchestrator {
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * While these are null, onProtectSocket answers false and onRequestTun answers -1.
     */
    private var socketProtector: ((Int) -> Boolean)? = null
    private var tunRequester: (() -> Int)? = null

    private val callback = object : ConnectionCallback {
        override fun onStateChanged(newState: String) {
            LogManager.log("Bridge state changed: $newState")
            
            // Stats stop on every IDLE, including one that arrives while a Failed state is kept
            // below.
            if (newState == "IDLE") {
                StatsManager.onDisconnected()
            }
            
            // Protect Failed state from being overwritten by Idle from disconnect
            if (newState == "IDLE" && _state.value is ConnectionState.Failed) {
                LogManager.log("Preserving Failed state for UI, but stats are stopped.")
                return
            }
            
            // Any state string other than the three known ones becomes Failed, carrying that
            // string as its message.
            _state.value = when (newState) {
                "CONNECTED" -> {
                    // Stats start before Connected is emitted, so collectors see Connected only
                    // after StatsManager.onConnected() has run.
                    StatsManager.onConnected()
                    ConnectionState.Connected
                }
                "CONNECTING" -> ConnectionState.Connecting()
                "IDLE" -> ConnectionState.Idle
                else -> ConnectionState.Failed(newState)
            }
        }

        override fun onCoreLog(msg: String) {
            // INTERCEPT FATAL ERRORS: report them as Failed and stop the core
            if (msg.contains("FATAL_LINK_EXPIRED")) {
                val errorMsg = "Приватный ключ истёк"
                LogManager.log("Intercepted Fatal Core Error: $msg")
                _state.value = ConnectionState.Failed(errorMsg)
                Bridge.stop()
                return
            }
            if (msg.contains("FATAL_LOCKOUT_ACTIVE")) {
                val errorMsg = "Слишком много попыток. Попробуйте позже."
                LogManager.log("Intercepted Cooldown Error: $msg")
                _state.value = ConnectionState.Failed(errorMsg)
                Bridge.stop()
                return
            }

            // Lines with these substrings are kept out of LogManager only; they don't affect
            // state.
            val isNoise = msg.contains("pipe: c1<-c2 copy error") || 
                             msg.contains("connection established") ||
                             msg.contains("session established") ||
                             msg.contains("VLESS mode:") ||
                             msg.contains("Traffic Stats:")

            // SILENCE NOISE
            if (!isNoise) {
                LogManager.log(msg)
            }
        }

        override fun onProtectSocket(fd: Long): Boolean {
            // The core's Long descriptor is narrowed to Int for the protector.
            return socketProtector?.invoke(fd.toInt()) ?: false
        }

        override fun onRequestTun(): Long {
            LogManager.log("[Orchestrator] Core requested TUN file descriptor.")
            val requester = tunRequester
            val fd = requester?.invoke() ?: -1
            LogManager.log("[Orchestrator] Returning TUN FD: $fd")
            return fd.toLong()
        }
    }

    /**
     * Runs once, on first use of the object, so Bridge.init is called at most once per process.
     */
    init {
        Bridge.init(callback)
        LogManager.log("Bridge initialized")
    }

    fun registerSocketProtector(protector: ((Int) -> Boolean)?) {
        this.socketProtector = protector
    }

    fun registerTunRequester(requester: (() -> Int)?) {
        this.tunRequester = requester
    }

    /**
     * Needed to leave a Failed state, because an incoming IDLE deliberately leaves it in place.
     */
    fun resetState() {
        _state.value = ConnectionState.Idle
    }

    /**
     * Returns true once startStandard returns without throwing, which doesn't mean the tunnel is
     * up. On an exception it sets Failed with that exception's message and returns false.
     */
    fun connect(vlessConfig: String, initialTunFd: Int): Boolean {
        LogManager.clear()
        StatsManager.onConnectPressed()
        _state.value = ConnectionState.Connecting("Initializing...")
        try {
            Bridge.startStandard(vlessConfig, initialTunFd.toLong())
            return true
        } catch (e: Exception) {
            val msg = e.message ?: "Unknown error"
            LogManager.log("Connection failed: $msg")
            _state.value = ConnectionState.Failed(msg)
            return false
        }
    }

    /**
     * State isn't changed here; Idle (or a kept Failed) comes from the core's IDLE callback.
     */
    fun disconnect() {
        LogManager.log("Disconnecting...")
        Bridge.stop()
    }
}
