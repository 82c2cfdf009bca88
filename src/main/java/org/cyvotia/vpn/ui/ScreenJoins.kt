package org.cyvotia.vpn.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import org.cyvotia.vpn.core.ConnectionOrchestrator
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer
import org.cyvotia.vpn.core.VpnStats
import org.cyvotia.vpn.service.IngriaVpnService

// The names the screen classes call, each handing on to the class that does the work.

internal object VpnScreenActions {
    fun refreshSubscription(
        scope: CoroutineScope, context: Context, subUrl: MutableState<String>, isUpdatingSub: MutableState<Boolean>,
        servers: MutableState<List<VlessServer>>, subscriptionInfo: MutableState<SubscriptionInfo?>,
        selectedIndex: MutableIntState, statusMessageOverride: MutableState<String?>,
    ) = RefreshSubscriptionAction(scope, context, subUrl, isUpdatingSub, servers, subscriptionInfo, selectedIndex, statusMessageOverride)()

    fun toggleSplitTunnelMode(
        isIdle: Boolean, context: Context, scope: CoroutineScope,
        statusMessageOverride: MutableState<String?>, showAppSelector: MutableState<Boolean>,
    ) = OpenAppSelectorAction(isIdle, context, scope, statusMessageOverride, showAppSelector)()
}

@Composable
internal fun ColumnScope.AddMenuItems(
    showAddMenu: MutableState<Boolean>, context: Context, scope: CoroutineScope,
    statusMessageOverride: MutableState<String?>, subUrl: MutableState<String>, isUpdatingSub: MutableState<Boolean>,
    servers: MutableState<List<VlessServer>>, subscriptionInfo: MutableState<SubscriptionInfo?>, selectedIndex: MutableIntState,
) = AddMenuContent(showAddMenu, context, scope, statusMessageOverride, subUrl, isUpdatingSub, servers, subscriptionInfo, selectedIndex)
    .invoke(this)

internal fun RowScope.openSupportLink(context: Context, info: SubscriptionInfo?) =
    OpenSupportUrlAction(this, mutableStateOf(info), context)()

@Composable
internal fun LazyItemScope.VpnHeaderContent(
    isIdle: Boolean, buttonAccent: Color, outerGlowAlpha: Float, innerGlowAlpha: Float, isConnected: Boolean,
    canConnect: Boolean, buttonFillColor: Color, buttonBorderColor: Color, selectedServer: VlessServer?, context: Context,
    vpnPrepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, state: State<ConnectionState>,
    buttonIconColor: Color, serviceStates: MutableState<Map<String, ServiceStatus>>, isUpdatingSub: MutableState<Boolean>,
    lastSession: MutableState<Map<String, Any>?>, stats: State<VpnStats>, subscriptionInfo: MutableState<SubscriptionInfo?>,
    showDeleteSubscriptionConfirm: MutableState<Boolean>, servers: MutableState<List<VlessServer>>,
) = with(
    VpnScreenItemContent(
        isIdle, buttonAccent, outerGlowAlpha, innerGlowAlpha, isConnected, canConnect, buttonFillColor, buttonBorderColor,
        selectedServer, context, vpnPrepareLauncher, state, buttonIconColor, serviceStates, isUpdatingSub, lastSession,
        stats, subscriptionInfo, showDeleteSubscriptionConfirm, servers,
    )
) { invoke() }

fun VpnButtonClick(
    isIdle: Boolean, canConnect: Boolean, selectedServer: VlessServer?, context: Context,
    vpnPrepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, state: State<ConnectionState>,
) = VpnToggleAction(isIdle, canConnect, selectedServer, context, vpnPrepareLauncher, state)

fun VpnButtonContent(
    buttonIconColor: Color, isConnected: Boolean, state: State<ConnectionState>,
): @Composable RowScope.() -> Unit = { ConnectionButtonIcon(buttonIconColor, isConnected, state) }

fun DeleteConfirmClick(showDeleteSubscriptionConfirm: MutableState<Boolean>) =
    ShowDeleteSubscriptionConfirm(showDeleteSubscriptionConfirm)

fun ReferralClick(context: Context) = OpenTelegramAction(context)

fun ServerRowAction(
    context: Context, displayIndex: Int, server: VlessServer, servers: MutableState<List<VlessServer>>,
    serverLatencies: MutableState<Map<String, Int>>, selectedIndex: MutableIntState,
) = RemoveServerAction(context, displayIndex, server, servers, serverLatencies, selectedIndex)

suspend fun StatusScreenContent(statusColor: Animatable<Color, AnimationVector4D>, scope: CoroutineScope) =
    ConnectionColorEffect(statusColor)

/** Starts IngriaVpnService on the given vless:// link. */
fun startVpnService(context: Context, link: String) {
    context.startService(
        Intent(context, IngriaVpnService::class.java).putExtra(IngriaVpnService.EXTRA_VLESS_CONFIG, link)
    )
}

/**
 * Stops the running session. A Failed state has already stopped the service, so there the tap
 * only clears it and the screen returns to idle.
 */
fun stopVpnService(context: Context) {
    if (ConnectionOrchestrator.state.value is ConnectionState.Failed) return ConnectionOrchestrator.resetState()
    context.startService(Intent(context, IngriaVpnService::class.java).setAction(IngriaVpnService.ACTION_STOP))
}
