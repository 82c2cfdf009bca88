/*
 * Builds the main screen's shared state and the effects that keep it current, then hands all of it
 * to the toolbar and body composables. Each piece of state starts from ConfigStore and is held in
 * remember, so it survives recomposition, while the connection state and stats are collected from
 * the ConnectionOrchestrator and StatsManager flows. Derived values such as canConnect and the
 * button colours are recomputed on every recomposition from those states. The effects listen to
 * MessageBus, refresh a stale subscription once, probe latency whenever the server list changes,
 * and, while connected, run service checks and feed StatsManager each second.
 */
package org.cyvotia.vpn.ui

import android.app.Activity
import android.net.TrafficStats
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.cyvotia.vpn.core.ConfigStore
import org.cyvotia.vpn.core.ConnectionOrchestrator
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.MessageBus
import org.cyvotia.vpn.core.SOURCE_SUBSCRIPTION
import org.cyvotia.vpn.core.StatsManager
import org.cyvotia.vpn.model.UpdateInfo

/**
 * The main screen: creates the state the toolbar and body share, loaded from ConfigStore, and
 * starts the effects that feed it.
 */
@Composable
fun VpnScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A single client serves the whole screen and is shared by the connected-session checks below.
    val okHttpClient = remember { OkHttpClient() }
    val servers = remember { mutableStateOf(ConfigStore.loadServers(context)) }
    val selectedIndex = remember { mutableIntStateOf(ConfigStore.getSelectedIndex(context)) }
    val subUrl = remember { mutableStateOf(ConfigStore.getSubscriptionUrl(context)) }
    val subscriptionInfo = remember { mutableStateOf(ConfigStore.loadSubscriptionInfo(context)) }
    val lastSession = remember { mutableStateOf<Map<String, Any>?>(ConfigStore.loadLastSession(context)) }
    val isSelectiveMode = remember { mutableStateOf(ConfigStore.isSelectiveMode(context)) }
    val allowedApps = remember { mutableStateOf(ConfigStore.getAllowedApps(context)) }
    // ConfigStore stores whether onboarding is done, so the flag is negated: onboarding shows
    // until the store records it as done.
    val showOnboarding = remember { mutableStateOf(!ConfigStore.isOnboardingDone(context)) }
    val statusMessageOverride = remember { mutableStateOf<String?>(null) }
    val showAddMenu = remember { mutableStateOf(false) }
    val showAppSelector = remember { mutableStateOf(false) }
    val showLogs = remember { mutableStateOf(false) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val showDeleteSubscriptionConfirm = remember { mutableStateOf(false) }
    val isUpdatingSub = remember { mutableStateOf(false) }
    val serviceStates = remember { mutableStateOf(emptyMap<String, ServiceStatus>()) }
    val serverLatencies = remember { mutableStateOf(emptyMap<String, Int>()) }
    val connectionState = ConnectionOrchestrator.state.collectAsState()
    val stats = StatsManager.stats.collectAsState()
    val listState = rememberLazyListState()

    val state = connectionState.value
    val isIdle = state is ConnectionState.Idle
    val isConnected = state is ConnectionState.Connected
    // getOrNull gives null for an index outside the list, including any index on an empty list,
    // and a null server disables connecting.
    val selectedServer = servers.value.getOrNull(selectedIndex.intValue)
    // An expiry check that stays in force: a server of an expired subscription cannot be used.
    val expireAt = subscriptionInfo.value?.expireAtEpochSeconds
    // expireAt is in seconds and is scaled to milliseconds. For example, a value 60 seconds in the
    // past gives a product smaller than the current time, so the selection counts as expired. Only
    // servers whose sourceType is SOURCE_SUBSCRIPTION are blocked this way.
    val isSubscriptionExpiredForSelection = selectedServer?.sourceType == SOURCE_SUBSCRIPTION &&
        expireAt != null && expireAt * 1000 < System.currentTimeMillis()
    val canConnect = selectedServer != null && !isSubscriptionExpiredForSelection

    val ingriaRed = Color(0xFFEF4444)
    // The cases are checked in order: Connected, then Failed, then any other non-idle state, with
    // idle last.
    val buttonAccent = when {
        isConnected -> Color(0xFF10B981)
        state is ConnectionState.Failed -> ingriaRed
        !isIdle -> Color(0xFF60A5FA)
        else -> Color(0xFF64748B)
    }
    val outerGlowAlpha = if (isIdle) 0.12f else 0.3f
    val innerGlowAlpha = if (isIdle) 0.2f else 0.45f
    // Idle with nothing to connect gives a dimmed icon, idle and ready gives white, and every
    // other state takes the accent colour.
    val buttonIconColor = if (isIdle && !canConnect) Color(0xFF475569) else if (isIdle) Color.White else buttonAccent

    // This receives the result of the system's VPN consent request. The service starts only when
    // consent was given and a server is selected.
    val vpnPrepareLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && selectedServer != null) startVpnService(context, selectedServer.link)
    }

    LaunchedEffect(Unit) {
        // Each bus message goes through showStatusMessage, so a newer message replaces the pill
        // text and the older message's timer no longer clears it.
        MessageBus.messages.collect { showStatusMessage(scope, statusMessageOverride, it) }
    }
    LaunchedEffect(Unit) {
        val info = subscriptionInfo.value
        val hours = info?.updateIntervalHours
        // This runs once when the screen enters composition. For example, with updateIntervalHours
        // of 12 the subscription is refetched only when at least 43,200,000 ms have passed since
        // fetchedAtMillis. With no URL or no interval, nothing happens.
        if (subUrl.value.isNotBlank() && hours != null && System.currentTimeMillis() - info.fetchedAtMillis >= hours * 3_600_000L) {
            refreshSubscription(context, subUrl, isUpdatingSub, servers, subscriptionInfo, selectedIndex, scope, statusMessageOverride, showAddedMessage = false)
        }
    }
    // The effect is keyed on the list, so a new list cancels probes still running for the old one
    // and starts one probe per server. Results merge into the map by link and are never cleared,
    // so links from an earlier list keep their last value.
    LaunchedEffect(servers.value) {
        servers.value.forEach { server ->
            launch {
                val (link, latency) = ServerLatencyProbe(server)(this)
                serverLatencies.value = serverLatencies.value + (link to latency)
            }
        }
    }
    // This is remembered across changes of isConnected, so the effect can tell whether a connected
    // session came before the current idle state.
    val sessionRunning = remember { mutableStateOf(false) }
    LaunchedEffect(isConnected) {
        // The effect restarts on every change of isConnected. On the first composition while not
        // connected, sessionRunning is still false, so no last session is written at start-up.
        if (!isConnected) {
            // The session that was connected has ended: keep it as the last session.
            if (sessionRunning.value) {
                sessionRunning.value = false
                StatsManager.saveLastSession(context)
                // The session is reloaded from the store after saving, so the idle stats panel
                // shows exactly what was persisted.
                lastSession.value = ConfigStore.loadLastSession(context)
            }
            return@LaunchedEffect
        }
        sessionRunning.value = true
        ConnectionPoolEvictor(okHttpClient)(this)
        // These launches are children of this effect, so they are cancelled when isConnected
        // changes; this one runs on Dispatchers.IO.
        launch(Dispatchers.IO) { TunnelIpCheck(okHttpClient)(this) }
        launch { checkTelegram(serviceStates, okHttpClient) }
        launch { checkWhatsApp(serviceStates, okHttpClient) }
        launch { checkYouTube(serviceStates, okHttpClient) }
        launch { checkInstagram(serviceStates, okHttpClient) }
        // The loop never exits by itself. It ends when the effect is cancelled because isConnected
        // changed or the screen left composition. Each tick passes the device-wide total of
        // received plus sent bytes.
        while (true) {
            StatsManager.tick(TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes())
            delay(1000)
        }
    }

    // The toolbar and body receive the state objects themselves, not their values, so they can
    // change them.
    Scaffold(
        topBar = {
            VpnScreenRowContent(
                showAddMenu, context, scope, statusMessageOverride, subUrl, isUpdatingSub, servers,
                subscriptionInfo, selectedIndex, isIdle, showAppSelector, showLogs
            )()
        },
        content = { innerPadding ->
            VpnScreenPaddingContent(
                isIdle = isIdle,
                isSubscriptionExpiredForSelection = isSubscriptionExpiredForSelection,
                hasServers = servers.value.isNotEmpty(),
                isConnected = isConnected,
                ingriaRed = ingriaRed,
                statusMessageOverride = statusMessageOverride,
                connectionState = connectionState,
                listState = listState,
                buttonAccent = buttonAccent,
                outerGlowAlpha = outerGlowAlpha,
                innerGlowAlpha = innerGlowAlpha,
                canConnect = canConnect,
                buttonFillColor = Color(0xFF1E293B),
                buttonBorderColor = buttonAccent,
                selectedServer = selectedServer,
                context = context,
                vpnPrepareLauncher = vpnPrepareLauncher,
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
                showLogs = showLogs,
                showUpdateDialog = showUpdateDialog,
                updateInfo = updateInfo,
                subUrl = subUrl,
                showOnboarding = showOnboarding,
                isSelectiveMode = isSelectiveMode,
                allowedApps = allowedApps,
                showAppSelector = showAppSelector,
            )(innerPadding)
        }
    )
}
