package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer

// One-line reads and writes of the screen's shared state, used by the action classes.
internal fun setShowAddMenu(showAddMenu: MutableState<Boolean>, value: Boolean) { showAddMenu.value = value }
internal fun setShowAppSelector(showAppSelector: MutableState<Boolean>, value: Boolean) { showAppSelector.value = value }
internal fun setShowLogs(showLogs: MutableState<Boolean>, value: Boolean) { showLogs.value = value }
fun setShowDeleteSubscriptionConfirm(show: MutableState<Boolean>, value: Boolean) { show.value = value }
internal fun readIsUpdatingSub(isUpdatingSub: MutableState<Boolean>): Boolean = isUpdatingSub.value
internal fun readRotation(rotation: State<Float>): Float = rotation.value
internal fun readSubUrl(subUrl: MutableState<String>): String = subUrl.value
internal fun readSubscriptionInfo(info: MutableState<SubscriptionInfo?>): SubscriptionInfo? = info.value
internal fun currentSubscriptionInfo(info: MutableState<SubscriptionInfo?>): SubscriptionInfo? = info.value
fun getConnectionState(state: State<ConnectionState>): ConnectionState = state.value
fun getServers(servers: MutableState<List<VlessServer>>): List<VlessServer> = servers.value
fun setServers(servers: MutableState<List<VlessServer>>, value: List<VlessServer>) { servers.value = value }
fun getServerLatencies(latencies: MutableState<Map<String, Int>>): Map<String, Int> = latencies.value
fun setServerLatencies(latencies: MutableState<Map<String, Int>>, value: Map<String, Int>) { latencies.value = value }
fun getSelectedIndex(selectedIndex: MutableIntState): Int = selectedIndex.intValue
fun setSelectedIndex(selectedIndex: MutableIntState, value: Int) { selectedIndex.intValue = value }

/**
 * Shows the message in the status pill for three seconds, then clears it unless another message
 * has replaced it meanwhile.
 */
internal fun showStatusMessage(scope: CoroutineScope, statusMessageOverride: MutableState<String?>, message: String) {
    statusMessageOverride.value = message
    scope.launch {
        delay(3000)
        if (statusMessageOverride.value == message) statusMessageOverride.value = null
    }
}

/** Drops a leading flag emoji (a pair of regional indicator letters) and the space after it. */
internal fun stripFlagFromName(name: String): String =
    name.replace(Regex("^[\\x{1F1E6}-\\x{1F1FF}]{2}\\s*"), "")
