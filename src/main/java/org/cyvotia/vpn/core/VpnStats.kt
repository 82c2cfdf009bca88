/*
 * Holds VPN stats; defaults give zero uptime and bytes, null connectMs and empty history.
 */
package org.cyvotia.vpn.core

data class VpnStats(
    val uptimeMs: Long = 0L,
    val connectMs: Long? = null,
    val totalBytes: Long = 0L,
    val trafficHistory: List<TrafficPoint> = emptyList()
)
