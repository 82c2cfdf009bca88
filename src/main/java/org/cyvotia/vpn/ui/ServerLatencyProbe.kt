/*
 * Measures one server's latency and returns it paired with the server link, so each result can be
 * matched to its server.
 */
package org.cyvotia.vpn.ui

import kotlinx.coroutines.CoroutineScope
import org.cyvotia.vpn.core.VlessServer

internal class ServerLatencyProbe(
    private val server: VlessServer,
) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<String, Int> =
        server.link to measureServerLatency(server.link)
}
