/*
 * Draws the button that confirms subscription deletion. Clicking it clears the stored subscription
 * and resets the URL and info. It then reloads the servers from ConfigStore, clamps and saves the
 * selected index, closes the dialog and shows a short removal message.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import org.cyvotia.vpn.R
import org.cyvotia.vpn.core.ConfigStore
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer

internal class SubscriptionRemoveButton(
    private val context: Context,
    private val subUrl: MutableState<String>,
    private val servers: MutableState<List<VlessServer>>,
    private val subscriptionInfo: MutableState<SubscriptionInfo?>,
    private val selectedIndex: MutableIntState,
    private val showDeleteSubscriptionConfirm: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val statusMessageOverride: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // The subscription is cleared before loadServers, so the reload reads the store after the
        // removal. The index is clamped to the last valid position: with 3 servers left, index 5
        // becomes 2. With none left, the bound is raised to 0, so the index becomes 0. The clamped
        // value is saved so that storage matches the state. The message text comes from
        // context.getString because stringResource only works inside composables, not in this
        // click lambda.
        TextButton(
            onClick = {
                ConfigStore.clearSubscription(context)
                subUrl.value = ""
                servers.value = ConfigStore.loadServers(context)
                subscriptionInfo.value = null
                // Keep the selection within the reloaded server list
                selectedIndex.intValue = selectedIndex.intValue.coerceAtMost((servers.value.size - 1).coerceAtLeast(0))
                ConfigStore.saveSelectedIndex(context, selectedIndex.intValue)
                showDeleteSubscriptionConfirm.value = false
                showStatusMessage(scope = scope, statusMessageOverride = statusMessageOverride, message = context.getString(R.string.subscription_removed))
            },
        ) { Text(stringResource(R.string.btn_delete)) }
    }
}
