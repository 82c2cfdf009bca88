/*
 * Tests how StatsManager turns raw counter ticks into a total and a per-tick history, with its
 * state held statically so each test opens a session with onConnectPressed.
 */
package org.cyvotia.vpn.core

import org.junit.Assert.assertEquals
import org.junit.Test

class StatsManagerTest {
    @Test
    fun firstTickIsTheBaselineAndABackwardCounterAddsNothing() {
        StatsManager.onConnectPressed()
        StatsManager.tick(5000)
        assertEquals(0L, StatsManager.stats.value.totalBytes)
        assertEquals(0, StatsManager.stats.value.trafficHistory.size)
        // 8000 minus the 5000 baseline gives 3000.
        StatsManager.tick(8000)
        assertEquals(3000L, StatsManager.stats.value.totalBytes)
        // 7000 is below the previous 8000, so it adds a 0 entry. At 7500 the entry is 500, counted
        // from 7000, and the expected total 2500 is 7500 minus the 5000 baseline, not 3000 + 0 +
        // 500.
        StatsManager.tick(7000)
        assertEquals(listOf(3000L, 0L), StatsManager.stats.value.trafficHistory.map { it.bytes })
        StatsManager.tick(7500)
        assertEquals(2500L, StatsManager.stats.value.totalBytes)
        assertEquals(500L, StatsManager.stats.value.trafficHistory.last().bytes)
    }

    @Test
    fun ticksWithNoSessionChangeNothing() {
        StatsManager.onConnectPressed()
        StatsManager.tick(100)
        StatsManager.tick(400)
        StatsManager.onDisconnected()
        val before = StatsManager.stats.value
        // After onDisconnected no session is open, so later ticks leave the stats equal to the
        // snapshot.
        StatsManager.tick(10_000)
        StatsManager.tick(20_000)
        assertEquals(before, StatsManager.stats.value)
    }
}
