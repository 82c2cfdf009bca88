package org.cyvotia.vpn.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object StatsManager {
    private const val MAX_HISTORY = 120

    private val _stats = MutableStateFlow(VpnStats())
    val stats: StateFlow<VpnStats> = _stats.asStateFlow()

    // Time bookkeeping
    private var connectPressedAt: Long = 0L
    private var connectedAt: Long? = null

    // Traffic baseline / per-tick delta tracking
    private var baselineBytes: Long = -1L
    private var lastTickBytes: Long = -1L

    /** Called when the user starts connecting (button press). */
    fun onConnectPressed() {
        connectPressedAt = System.currentTimeMillis()
        connectedAt = null
        baselineBytes = -1L
        lastTickBytes = -1L
        _stats.value = VpnStats()
    }

    /** Called when the VPN is connected. */
    fun onConnected() {
        connectedAt = System.currentTimeMillis()
        // connectPressedAt is 0 if onConnectPressed was never called, so this then yields the
        // whole epoch time rather than a duration.
        val connectMs = connectedAt!! - connectPressedAt
        _stats.value = _stats.value.copy(uptimeMs = connectMs, connectMs = connectMs)
    }

    /** Snapshot current session into ConfigStore as the last session. */
    fun saveLastSession(context: Context) {
        val s = _stats.value
        ConfigStore.saveLastSession(context, s.uptimeMs, s.connectMs ?: 0L, s.totalBytes)
    }

    /** Called when the VPN disconnects. */
    fun onDisconnected() {
        // Unlike onConnectPressed, this keeps the last stats visible so saveLastSession can still
        // read them.
        connectPressedAt = 0L
        connectedAt = null
        baselineBytes = -1L
        lastTickBytes = -1L
    }

    /**
     * Called with the absolute cumulative byte count.
     * Appends a per-tick delta to the rolling history list (last MAX_HISTORY points).
     */
    fun tick(currentAbsoluteBytes: Long) {
        // Zero marks "no session": onDisconnected resets it, so ticks after disconnect change
        // nothing.
        if (connectPressedAt == 0L) return // Not connected

        // The first tick after a reset only records the baseline, so totals and deltas count from
        // this reading; e.g. baseline 5000, later reading 8000 gives totalBytes 3000.
        if (baselineBytes == -1L) {
            baselineBytes = currentAbsoluteBytes
            lastTickBytes = currentAbsoluteBytes
            return
        }

        val nowMs = System.currentTimeMillis()
        val liveUptimeMs = nowMs - connectPressedAt
        val existing = _stats.value
        // Until connected, the connect time keeps growing; afterwards it stays fixed
        val liveConnectMs = if (connectedAt == null) nowMs - connectPressedAt else existing.connectMs

        // A counter that goes backwards (reset or restart) yields a zero delta instead of a
        // negative spike.
        val deltaThisTick = (currentAbsoluteBytes - lastTickBytes).coerceAtLeast(0L)
        lastTickBytes = currentAbsoluteBytes

        val totalSinceConnect = (currentAbsoluteBytes - baselineBytes).coerceAtLeast(0L)
        val newPoint = TrafficPoint(timestamp = nowMs, bytes = deltaThisTick)
        // With MAX_HISTORY 120 and one tick per second, this keeps roughly the last two minutes.
        val updatedHistory = (existing.trafficHistory + newPoint).takeLast(MAX_HISTORY)

        _stats.value = existing.copy(
            uptimeMs = liveUptimeMs,
            connectMs = liveConnectMs,
            totalBytes = totalSinceConnect,
            trafficHistory = updatedHistory
        )
    }
}
