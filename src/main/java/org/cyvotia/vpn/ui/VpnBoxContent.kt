/*
 * Composable body for the screen's scrollable area. On each call it packs the caller's precomputed
 * colours, glow alphas, flags and shared state holders into a VpnListContent. It then runs that
 * object as the content of a full-size, horizontally centred LazyColumn. Plain values such as
 * isConnected, canConnect and the colours are fixed for the life of an instance, so the caller
 * must build a new instance for them to change. The State and MutableState holders are passed
 * through unchanged, so the list and its rows read and write the same shared state as the rest of
 * the screen.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer
import org.cyvotia.vpn.core.VpnStats

internal class VpnBoxContent(
    private val listState: LazyListState,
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
    /**
     * Rebuilds VpnListContent on every recomposition, so the list always reflects this instance's
     * current field values.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Each argument is handed over as is; VpnListContent forwards them to the header and
        // server-row builders.
        val content = VpnListContent(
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
            state = state,
            buttonIconColor = buttonIconColor,
            serviceStates = serviceStates,
            isUpdatingSub = isUpdatingSub,
            lastSession = lastSession,
            stats = stats,
            subscriptionInfo = subscriptionInfo,
            showDeleteSubscriptionConfirm = showDeleteSubscriptionConfirm,
            servers = servers,
            selectedIndex = selectedIndex,
            serverLatencies = serverLatencies,
            scope = scope,
            statusMessageOverride = statusMessageOverride,
        )
        // listState is owned by the caller, so the scroll position survives recompositions that
        // create new VpnBoxContent instances.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Inside this lambda, this is the column's LazyListScope; VpnListContent registers the
            // header item and the server rows on it.
            content.invoke(this)
        }
    }
}
