/*
 * Click handler for one server row that makes that server the selected one. It updates the shared
 * selection state, then stores the index through ConfigStore. When a tunnel is already up, it also
 * shows a switching message and passes the server's link to startVpnService. Clicks are ignored
 * while the connection state is Connecting.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.cyvotia.vpn.R
import org.cyvotia.vpn.core.ConfigStore
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.VlessServer

internal class SelectServerAction(
    private val index: Int,
    private val context: Context,
    private val isConnected: Boolean,
    private val server: VlessServer,
    private val state: State<ConnectionState>,
    private val selectedIndex: MutableIntState,
    private val scope: CoroutineScope,
    private val statusMessageOverride: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Selection is locked while a connection attempt is in progress
        if (state.value is ConnectionState.Connecting) return
        // index is the server's position in the servers list at the time this handler was built.
        selectedIndex.intValue = index
        ConfigStore.saveSelectedIndex(context, index)
        // When already connected, switch the running tunnel to the new server
        if (isConnected) {
            showStatusMessage(
                scope,
                statusMessageOverride,
                context.getString(R.string.status_switching_server, stripFlagFromName(server.name))
            )
            startVpnService(context, server.link)
        }
    }
}
