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
    private val serversDelegate: MutableState<List<VlessServer>>,
    private val serverLatenciesDelegate: MutableState<Map<String, Int>>,
    private val selectedIndexDelegate: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The list is reloaded from the store rather than edited locally, so state mirrors what
        // was saved.
        ConfigStore.removeServer(context, index)
        setServers(serversDelegate, ConfigStore.loadServers(context))
        // Latency is keyed by link, so servers sharing a link lose their shared entry.
        setServerLatencies(
            serverLatenciesDelegate,
            getServerLatencies(serverLatenciesDelegate) - server.link
        )
        // Removing the selected server resets selection to 0, or to -1 when the list is now empty.
        if (index == getSelectedIndex(selectedIndexDelegate)) {
            setSelectedIndex(
                selectedIndexDelegate,
                0.coerceAtMost(getServers(serversDelegate).size - 1)
            )
            ConfigStore.saveSelectedIndex(context, getSelectedIndex(selectedIndexDelegate))
        } else if (index < getSelectedIndex(selectedIndexDelegate)) {
            // Removing an earlier entry shifts the selected one down by one, so the index follows
            // the same server.
            setSelectedIndex(selectedIndexDelegate, getSelectedIndex(selectedIndexDelegate) - 1)
            ConfigStore.saveSelectedIndex(context, getSelectedIndex(selectedIndexDelegate))
        }
    }
}
