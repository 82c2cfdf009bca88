/*
 * Fills a lazy list with one header item followed by one row per server. The header is a
 * VpnScreenItemContent built from the button, connection, stats and subscription fields. The rows
 * share a single ServerItemsContent that reads the servers, selection, latency and status-message
 * state. invoke itself is not composable; it only declares the list's content, and the lambdas it
 * registers are composed later, per visible item.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer
import org.cyvotia.vpn.core.VpnStats

internal class VpnListContent(
    private val isIdle: Boolean,
    private val buttonAccent: Color,
    private val outerGlowAlpha: Float,
    private val innerGlowAlpha: Float,
    private val isConnected: Boolean,
    private val canConnect: Boolean,
    private val buttonFillColor: Color,
    private val buttonBorderColor: Color,
    private val selectedServer: VlessServer?,
    private val context: Context,
    private val vpnPrepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val state: State<ConnectionState>,
    private val buttonIconColor: Color,
    private val serviceStates: MutableState<Map<String, ServiceStatus>>,
    private val isUpdatingSub: MutableState<Boolean>,
    private val lastSession: MutableState<Map<String, Any>?>,
    private val stats: State<VpnStats>,
    private val subscriptionInfo: MutableState<SubscriptionInfo?>,
    private val showDeleteSubscriptionConfirm: MutableState<Boolean>,
    private val servers: MutableState<List<VlessServer>>,
    private val selectedIndex: MutableIntState,
    private val serverLatencies: MutableState<Map<String, Int>>,
    private val scope: CoroutineScope,
    private val statusMessageOverride: MutableState<String?>,
) {
    operator fun invoke(listScope: LazyListScope) {
        // The header is always registered, even when the server list is empty.
        listScope.item {
            // state is passed on under the name connectionState, and invoke is then called with
            // the header object as receiver inside this item's LazyItemScope.
            with(VpnScreenItemContent(
                isIdle = isIdle,
                buttonAccent = buttonAccent,
                outerGlowAlpha = outerGlowAlpha,
                innerGlowAlpha = innerGlowAlpha,
                isConnected = isConnected,
                canConnect = canConnect,
                buttonFillColor = buttonFillColor,
                buttonBorderColor = buttonBorderColor,
                selectedServer = selectedServer,
                context = context,
                vpnPrepareLauncher = vpnPrepareLauncher,
                connectionState = state,
                buttonIconColor = buttonIconColor,
                serviceStates = serviceStates,
                isUpdatingSub = isUpdatingSub,
                lastSession = lastSession,
                stats = stats,
                subscriptionInfo = subscriptionInfo,
                showDeleteSubscriptionConfirm = showDeleteSubscriptionConfirm,
                servers = servers,
            )) { invoke() }
        }
        // Every index is kept, so positions equal list indices: three servers give [0, 1, 2], and
        // row 1 shows servers.value[1]. ServerItemsContent still maps each row position through
        // this list.
        val filteredIndices = servers.value.indices.toList()
        // With no servers, no rows are registered and the list holds only the header.
        if (servers.value.isNotEmpty()) {
            // Built once per list declaration and shared by every row; each row call passes only
            // its position.
            val itemsContent = ServerItemsContent(
                filteredIndices = filteredIndices,
                servers = servers,
                selectedIndex = selectedIndex,
                serverLatencies = serverLatencies,
                context = context,
                isConnected = isConnected,
                state = state,
                scope = scope,
                statusMessageOverride = statusMessageOverride,
            )
            // Registers exactly filteredIndices.size rows; inside the lambda, this is the row's
            // LazyItemScope.
            listScope.items(filteredIndices.size) { position ->
                itemsContent.invoke(this, position)
            }
        }
    }
}
