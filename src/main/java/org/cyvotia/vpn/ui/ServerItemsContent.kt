/*
 * Renders one server row of the lazy list. It maps the row position to an index in the servers
 * list, then hands ServerItem that server, its latency and whether it is selected. It also passes
 * new remove and select handlers bound to the same index. One instance serves every row, so all
 * per-row data comes from the position argument.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.VlessServer

internal class ServerItemsContent(
    private val filteredIndices: List<Int>,
    private val servers: MutableState<List<VlessServer>>,
    private val selectedIndex: MutableIntState,
    private val serverLatencies: MutableState<Map<String, Int>>,
    private val context: Context,
    private val isConnected: Boolean,
    private val state: State<ConnectionState>,
    private val scope: CoroutineScope,
    private val statusMessageOverride: MutableState<String?>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, position: Int) {
        // filteredIndices maps row positions to list indices: with [0, 2], position 1 shows
        // servers.value[2]. position must be below filteredIndices.size.
        val displayIndex = filteredIndices[position]
        val server = servers.value[displayIndex]
        val isSelected = displayIndex == selectedIndex.intValue
        // Latency is looked up by link, so a server with no measurement gets a null latency.
        ServerItem(
            server = server,
            latencyMs = serverLatencies.value[server.link],
            selected = isSelected,
            onRemove = RemoveServerAction(
                context = context,
                index = displayIndex,
                server = server,
                servers = servers,
                serverLatencies = serverLatencies,
                selectedIndex = selectedIndex,
            ),
            onSelect = SelectServerAction(
                index = displayIndex,
                context = context,
                isConnected = isConnected,
                server = server,
                state = state,
                selectedIndex = selectedIndex,
                scope = scope,
                statusMessageOverride = statusMessageOverride,
            ),
        )
    }
}
