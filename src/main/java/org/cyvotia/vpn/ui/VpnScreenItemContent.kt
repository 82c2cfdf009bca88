/*
 * Gathers the VPN screen's precomputed display values and shared state holders at construction,
 * then emits three sections in fixed order when invoked inside a lazy list item: the connect
 * button, the subscription card and the server list hint. Plain values such as colors, glow alphas
 * and flags are fixed for the life of an instance. The State and MutableState holders are passed
 * through as holders, not as snapshots of their values.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer
import org.cyvotia.vpn.core.VpnStats

// Content of an item in VpnScreen's lazy list: connect button, service icons, stats and hints.
internal class VpnScreenItemContent(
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
    private val connectionState: State<ConnectionState>,
    private val buttonIconColor: Color,
    private val serviceStates: MutableState<Map<String, ServiceStatus>>,
    private val isUpdatingSub: MutableState<Boolean>,
    private val lastSession: MutableState<Map<String, Any>?>,
    private val stats: State<VpnStats>,
    private val subscriptionInfo: MutableState<SubscriptionInfo?>,
    private val showDeleteSubscriptionConfirm: MutableState<Boolean>,
    private val servers: MutableState<List<VlessServer>>,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so it can only be called where this
     * instance and an item scope are both receivers, such as inside an item block wrapped in with
     * on this instance.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The button gets both the connection state holder and the service status map holder
        // alongside fixed flags like canConnect. The bare Modifier companion adds no layout
        // changes.
        ConnectButton(
            isIdle = isIdle,
            outerGlowAlpha = outerGlowAlpha,
            innerGlowAlpha = innerGlowAlpha,
            canConnect = canConnect,
            serviceStates = serviceStates,
            isConnected = isConnected,
            context = context,
            selectedServer = selectedServer,
            vpnPrepareLauncher = vpnPrepareLauncher,
            buttonAccent = buttonAccent,
            buttonFillColor = buttonFillColor,
            buttonBorderColor = buttonBorderColor,
            buttonIconColor = buttonIconColor,
            connectionState = connectionState,
            modifier = Modifier
        )
        // Arguments are positional, so their order must match SubscriptionCardSection's parameter
        // list.
        SubscriptionCardSection(lastSession, stats, subscriptionInfo, servers, isConnected, showDeleteSubscriptionConfirm)
        // Receives the same servers holder as the subscription card, so both sections see the same
        // list.
        ServerListHint(isIdle, servers)
    }

}
