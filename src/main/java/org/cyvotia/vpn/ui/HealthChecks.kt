/*
 * Network probes for the screen. checkService records each service's result in a shared state map,
 * and measureServerLatency times a TCP connect to a server link. Both run their blocking I/O on
 * Dispatchers.IO and turn any exception into a result instead of throwing it.
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

enum class ServiceStatus { CHECKING, AVAILABLE, UNAVAILABLE }

private val serviceSites = mapOf(
    "Telegram" to "https://telegram.org/",
    "WhatsApp" to "https://www.whatsapp.com/",
    "YouTube" to "https://www.youtube.com/",
    "Instagram" to "https://www.instagram.com/",
)

/**
 * One request to the service's site: any answer means AVAILABLE, a failed request UNAVAILABLE.
 */
internal suspend fun checkService(
    serviceStates: MutableState<Map<String, ServiceStatus>>,
    okHttpClient: OkHttpClient,
    name: String,
) {
    // CHECKING is written first, so the service's dot clears while the request runs.
    serviceStates.value = serviceStates.value + (name to ServiceStatus.CHECKING)
    val status = withContext(Dispatchers.IO) {
        try {
            // Any HTTP status counts, 404 included. An unknown name throws inside the try and ends
            // as UNAVAILABLE. close() releases the response.
            okHttpClient.newCall(Request.Builder().url(serviceSites.getValue(name)).build()).execute().close()
            ServiceStatus.AVAILABLE
        } catch (e: Exception) {
            ServiceStatus.UNAVAILABLE
        }
    }
    // Builds on the map as it stands after the wait, not as it was before it.
    serviceStates.value = serviceStates.value + (name to status)
}

/** TCP connect time in ms to the link's host and port, or -1 when it cannot be reached. */
internal suspend fun measureServerLatency(link: String): Int = withContext(Dispatchers.IO) {
    try {
        // Drops the fragment. A link without a port gives a port of -1, which InetSocketAddress
        // rejects, so the function returns -1.
        val uri = URI(link.substringBefore('#'))
        Socket().use { socket ->
            val start = System.nanoTime()
            // Gives up after 3000 ms. The elapsed nanoseconds are truncated to whole ms, e.g.
            // 42,700,000 ns gives 42.
            socket.connect(InetSocketAddress(uri.host, uri.port), 3000)
            ((System.nanoTime() - start) / 1_000_000).toInt()
        }
    } catch (e: Exception) {
        -1
    }
}
