/*
 * Lays out the body of the main VPN screen: a status pill whose text and colors follow the
 * connection state, a connect button and server list arranged to fit the available height, a
 * subscription card below them, and overlays shown when their flags are set. A caller builds one
 * VpnScreenPaddingContent from plain values and state holders, then invokes it with the padding to
 * apply. State holders read inside invoke let Compose recompose the body when they change, while
 * the plain Boolean and Color values stay fixed for the life of the instance. The overlays receive
 * the same holders as the body, including the flag that each one is shown under.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.cyvotia.vpn.R
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer
import org.cyvotia.vpn.core.VpnStats
import org.cyvotia.vpn.model.UpdateInfo

/**
 * Constructor values fall into two kinds. Plain vals such as isIdle, isConnected, canConnect and
 * the colors are fixed when the object is built, so showing a new value needs a new instance.
 * MutableState, State and MutableIntState fields are read through .value, so a change to them is
 * seen on the next recomposition without rebuilding the object.
 */
internal class VpnScreenPaddingContent(
    val isIdle: Boolean,
    val isSubscriptionExpiredForSelection: Boolean,
    val hasServers: Boolean,
    val isConnected: Boolean,
    val ingriaRed: Color,
    val statusMessageOverride: MutableState<String?>,
    val connectionState: State<ConnectionState>,
    val listState: LazyListState,
    val buttonAccent: Color,
    val outerGlowAlpha: Float,
    val innerGlowAlpha: Float,
    val canConnect: Boolean,
    val buttonFillColor: Color,
    val buttonBorderColor: Color,
    val selectedServer: VlessServer?,
    val context: Context,
    val vpnPrepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val buttonIconColor: Color,
    val serviceStates: MutableState<Map<String, ServiceStatus>>,
    val isUpdatingSub: MutableState<Boolean>,
    val lastSession: MutableState<Map<String, Any>?>,
    val stats: State<VpnStats>,
    val subscriptionInfo: MutableState<SubscriptionInfo?>,
    val showDeleteSubscriptionConfirm: MutableState<Boolean>,
    val servers: MutableState<List<VlessServer>>,
    val selectedIndex: MutableIntState,
    val serverLatencies: MutableState<Map<String, Int>>,
    val scope: CoroutineScope,
    val showLogs: MutableState<Boolean>,
    val showUpdateDialog: MutableState<Boolean>,
    val updateInfo: MutableState<UpdateInfo?>,
    val subUrl: MutableState<String>,
    val showOnboarding: MutableState<Boolean>,
    val isSelectiveMode: MutableState<Boolean>,
    val allowedApps: MutableState<Set<String>>,
    val showAppSelector: MutableState<Boolean>
) {

    // Called as instance(innerPadding). It composes the padded screen body first and then each
    // overlay whose flag is set, so overlays come later in the composition than the body.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // innerPadding is applied once here, and the inner Column adds its own 24dp sides and 8dp
        // top and bottom inside it.
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 8.dp, bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Without an override, the label is derived from the connection state
                val statusText = statusMessageOverride.value ?: when {
                    // Failed is tested before the isIdle branch, so a failure label wins over
                    // Connecting or Connected text; for example, with no override and
                    // Failed("timeout"), the label is status_failed formatted with "timeout".
                    connectionState.value is ConnectionState.Failed -> stringResource(id = R.string.status_failed, (connectionState.value as ConnectionState.Failed).error)
                    // Any state that is not Connecting or Connected shows "..." here, because
                    // Failed has already been handled above.
                    !isIdle -> when (connectionState.value) {
                        is ConnectionState.Connecting -> (connectionState.value as ConnectionState.Connecting).message
                        is ConnectionState.Connected -> stringResource(id = R.string.status_connected)
                        else -> "..."
                    }
                    // Reached only when idle, so an expired subscription takes precedence over the
                    // add-server hint when both apply.
                    isSubscriptionExpiredForSelection -> stringResource(id = R.string.subscription_expired)
                    // Used when idle, the subscription is not expired for the selection and
                    // hasServers is false.
                    !hasServers -> stringResource(id = R.string.hint_add_server)
                    else -> stringResource(id = R.string.status_idle)
                }
                // Remembered with no keys, so the same Animatable, and the color it holds,
                // survives every recomposition at this position instead of resetting to its start
                // value.
                val statusColor = remember {
                    Animatable(Color(0xFF94A3B8))
                }
                // Keyed on the label text: each time the text changes, the running coroutine is
                // cancelled and a new one runs ConnectionColorEffect with the same statusColor.
                // Recompositions that leave the text unchanged do not restart it.
                LaunchedEffect(
                    key1 = statusText,
                    block = { ConnectionColorEffect(statusColor) }
                )
                // Background color is checked in order: connected first, then failed, then the
                // default. An isConnected value of true therefore gives the connected tint even if
                // connectionState is Failed at that moment.
                Surface(
                    modifier = Modifier.padding(bottom = 8.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = when {
                        isConnected -> Color(0xFF10B981).copy(alpha = 0.15f)
                        connectionState.value is ConnectionState.Failed -> ingriaRed.copy(alpha = 0.9f)
                        else -> Color(0xFF1E293B).copy(alpha = 0.6f)
                    }
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Computed once and shared by the indicator and the text color, so both
                        // use the same reading of the state.
                        val isFailed = connectionState.value is ConnectionState.Failed
                        StatusIndicatorContent(isConnected, isFailed, statusColor)
                        Text(
                            text = statusText,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (isFailed) Color.White else {
                                // Gray is chosen by comparing the shown text with the idle string,
                                // so an override whose text equals that string is also gray.
                                // Otherwise the connected color is used when connected and white
                                // in every other case.
                                if (statusText == stringResource(id = R.string.status_idle)) Color.Gray else if (isConnected) Color(0xFF10B981) else Color.White
                            },
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // weight(1f) gives this box all the height left in the outer Column after the
                // status pill, and maxHeight below measures that remainder.
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth().weight(1f)
                ) {
                    // The two thresholds pick one of three layouts. At 600dp neither is true and
                    // the button sits above a full list. At 500dp only isCompact is true and the
                    // list sits above a smaller button. At 400dp both are true and the button and
                    // list sit side by side.
                    val isCompact = maxHeight < 560.dp
                    val isVeryCompact = maxHeight < 450.dp
                    // Resolved once here and passed to whichever list branch is composed.
                    val searchPlaceholderText = stringResource(id = R.string.search_placeholder)
                    // The layout and the stats and card below it share the height.
                    Column(Modifier.fillMaxSize()) {
                    // Side-by-side layout for the shortest heights. The row takes the weighted
                    // height, and the 1f and 1.5f weights below split the width after the 16dp
                    // gap, giving the list 60 percent of it (1.5 of 2.5).
                    if (isVeryCompact) {
                        Row(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // fillMaxHeight with Center arrangement keeps the button vertically
                            // centered beside the list.
                            Column(
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                // A fixed 100dp size keeps the button from growing with the row;
                                // in this layout only the list stretches.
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
                                    modifier = Modifier.size(100.dp)
                                )
                            }
                            Column(
                                modifier = Modifier.weight(1.5f).fillMaxHeight()
                            ) {
                                // isCompact is passed as true here, as in the compact branch; only
                                // the full layout passes false.
                                ServerListSection(
                                    servers = servers,
                                    selectedIndex = selectedIndex,
                                    serverLatencies = serverLatencies,
                                    statusMessageOverride = statusMessageOverride,
                                    scope = scope,
                                    context = context,
                                    isIdle = isIdle,
                                    isCompact = true,
                                    searchPlaceholderText = searchPlaceholderText,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    } else {
                        // Stacked layouts: this column takes the weighted height, and within it
                        // the list or the button takes the weight.
                        Column(
                            modifier = Modifier.fillMaxWidth().weight(1f)
                        ) {
                            if (isCompact) {
                                // The list is placed first and takes all the height the 90dp
                                // button does not use.
                                ServerListSection(
                                    servers = servers,
                                    selectedIndex = selectedIndex,
                                    serverLatencies = serverLatencies,
                                    statusMessageOverride = statusMessageOverride,
                                    scope = scope,
                                    context = context,
                                    isIdle = isIdle,
                                    isCompact = true,
                                    searchPlaceholderText = searchPlaceholderText,
                                    modifier = Modifier.weight(1f)
                                )
                                // Padding after size keeps the outer size at 90dp, so the content
                                // area is 90dp wide and 74dp tall.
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
                                    modifier = Modifier.size(90.dp).padding(vertical = 8.dp)
                                )
                            } else {
                                // Both the button and the list carry weight(1f), so they split the
                                // column's height equally, and the button's 16dp vertical padding
                                // comes out of its half.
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
                                    modifier = Modifier.weight(1f).padding(vertical = 16.dp)
                                )
                                // This is the only call that passes isCompact = false, matching
                                // the layout where the list gets a full half of the height.
                                ServerListSection(
                                    servers = servers,
                                    selectedIndex = selectedIndex,
                                    serverLatencies = serverLatencies,
                                    statusMessageOverride = statusMessageOverride,
                                    scope = scope,
                                    context = context,
                                    isIdle = isIdle,
                                    isCompact = false,
                                    searchPlaceholderText = searchPlaceholderText,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }
                    // Placed below the button-and-list layout, which gives it the height it
                    // needs, so the stats and the card never cover the button or the list.
                    SubscriptionCardSection(
                        lastSession = lastSession,
                        stats = stats,
                        subscriptionInfo = subscriptionInfo,
                        servers = servers,
                        isConnected = isConnected,
                        showDeleteSubscriptionConfirm = showDeleteSubscriptionConfirm
                    )
                    }
                }
            }
        }
        // The log sheet is composed only while the flag is set; the dismiss action receives the
        // same flag holder.
        if (showLogs.value) {
            // The dismiss action is remembered so the sheet receives the same instance on every
            // recomposition.
            LogSheet(remember { DismissLogsAction(showLogs) })
        }
        // Both conditions are required: with the flag set but no update info, no dialog is
        // composed.
        if (showUpdateDialog.value && updateInfo.value != null) {
            // The value is read into a local once the null check has passed, and that local is
            // what the dialog receives.
            val info = updateInfo.value!!
            UpdateDialog(info, remember { DismissUpdateDialogAction(showUpdateDialog) })
        }
        // The trailing () on each button invokes the object just built, so the confirm and cancel
        // buttons are composed inside the dialog's slots.
        if (showDeleteSubscriptionConfirm.value) {
            // Deleting hides the dialog and clears the URL, server list and subscription info from
            // the store and the screen, keeping the selection within the servers left.
            AlertDialog(
                onDismissRequest = remember { DismissDeleteSubscriptionAction(showDeleteSubscriptionConfirm) },
                confirmButton = {
                    SubscriptionRemoveButton(context, subUrl, servers, subscriptionInfo, selectedIndex, showDeleteSubscriptionConfirm, scope, statusMessageOverride)()
                },
                dismissButton = {
                    CancelDeleteButton(showDeleteSubscriptionConfirm)()
                },
                title = { Text(text = stringResource(id = R.string.subscription_remove)) },
                text = { Text(text = stringResource(id = R.string.subscription_remove_confirm)) },
                containerColor = Color(0xFF1E293B)
            )
        }
        // Shown only while the onboarding flag is set. The listener gets that flag and the
        // selective-mode, allowed-apps and app-selector holders.
        if (showOnboarding.value) {
            // The listener is not wrapped in remember, so a new instance is built on each
            // recomposition while onboarding is shown.
            OnboardingLayout(SelectiveModeChangeListener(context, isSelectiveMode, allowedApps, showAppSelector, showOnboarding))
        }
        // Composed after onboarding in the same pass, so when both flags are set both overlays are
        // present.
        if (showAppSelector.value) {
            // The dialog receives a snapshot of the allowed set read at this recomposition, and
            // the listener receives the holder itself, so changes made through it come back as a
            // new snapshot on the next pass.
            AppSelectorDialog(
                remember { CloseAppSelectorAction(showAppSelector) },
                allowedApps.value,
                AllowedAppsChangeListener(context, allowedApps)
            )
        }
    }
}
