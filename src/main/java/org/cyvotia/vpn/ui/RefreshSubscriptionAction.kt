/*
 * Click handler for the subscription refresh button. When a URL is set and no update is flagged as
 * running, it launches refreshSubscription in the given scope with showAddedMessage on and passes
 * along every shared state holder. With no URL, it shows the subscription URL setting label as a
 * status message.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.cyvotia.vpn.R
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer

internal class RefreshSubscriptionAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val subUrl: MutableState<String>,
    private val isUpdatingSub: MutableState<Boolean>,
    private val servers: MutableState<List<VlessServer>>,
    private val subscriptionInfo: MutableState<SubscriptionInfo?>,
    private val selectedIndex: MutableIntState,
    private val statusMessageOverride: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The isUpdatingSub check stops a new launch while an update is flagged. A blank URL or a
        // running update falls through to the check below.
        if (subUrl.value.isNotBlank() && !isUpdatingSub.value) {
            scope.launch {
                refreshSubscription(
                    context = context,
                    subUrl = subUrl,
                    isUpdatingSub = isUpdatingSub,
                    servers = servers,
                    subscriptionInfo = subscriptionInfo,
                    selectedIndex = selectedIndex,
                    scope = scope,
                    statusMessageOverride = statusMessageOverride,
                    showAddedMessage = true
                )
            }
            return
        }
        // No subscription URL configured: point the user at the setting
        if (subUrl.value.isBlank()) {
            showStatusMessage(
                scope = scope,
                statusMessageOverride = statusMessageOverride,
                message = context.getString(R.string.settings_label_sub_url)
            )
        }
    }
}
