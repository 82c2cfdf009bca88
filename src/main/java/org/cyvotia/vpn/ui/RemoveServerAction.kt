/*
 * Deletes one server from the stored list and reloads the list from ConfigStore. It then drops
 * that server's latency and shifts the saved selection so it still points at a valid row.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.cyvotia.vpn.core.ConfigStore
import org.cyvotia.vpn.core.VlessServer

class RemoveServerAction(
    private val context: Context,
    private val index: Int,
    private val server: VlessServer,
    private val servers: MutableState<List<VlessServer>>,
    private val serverLatencies: MutableState<Map<String, Int>>,
    private val selectedIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        ConfigStore.removeServer(context, index)
        servers.value = ConfigStore.loadServers(context)
        // Latencies are keyed by link. A link that is absent from the map leaves the map
        // unchanged.
        serverLatencies.value = serverLatencies.value - server.link
        if (index == selectedIndex.intValue) {
            // When the selected server is removed, the selection resets to 0, or to -1 if the list
            // is now empty.
            selectedIndex.intValue = 0.coerceAtMost(servers.value.size - 1)
            ConfigStore.saveSelectedIndex(context, selectedIndex.intValue)
        } else if (index < selectedIndex.intValue) {
            // Removing an earlier row moves later rows up by one. For example, selection 3 becomes
            // 2 after row 1 is removed, so the same server stays selected. Removing a later row
            // changes nothing.
            selectedIndex.intValue = selectedIndex.intValue - 1
            ConfigStore.saveSelectedIndex(context, selectedIndex.intValue)
        }
    }
}
