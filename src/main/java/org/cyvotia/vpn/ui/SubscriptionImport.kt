/*
 * Turns clipboard text into servers or a subscription, and refreshes the subscription from its
 * URL. importFromClipboard picks a path from the text's shape: vless links go straight into
 * ConfigStore, while an http(s) URL is saved as the subscription URL and refreshSubscription then
 * runs in a coroutine on the given scope. refreshSubscription writes to ConfigStore first and then
 * copies the stored list into the servers state, so the screen shows what loadServers returns.
 * Both report only through showStatusMessage, so the status pill is their only feedback.
 */
package org.cyvotia.vpn.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.cyvotia.vpn.R
import org.cyvotia.vpn.core.ConfigStore
import org.cyvotia.vpn.core.SubscriptionParser
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer

@Composable
internal fun ClipboardMenuLabel() {
    Text(stringResource(R.string.btn_import_clipboard))
}

/**
 * Imports what the clipboard holds: vless:// lines become manual servers, an http(s) URL becomes
 * the subscription and is fetched; anything else only shows the add-server hint.
 */
internal fun importFromClipboard(
    context: Context,
    scope: CoroutineScope,
    statusMessageOverride: MutableState<String?>,
    subUrl: MutableState<String>,
    isUpdatingSub: MutableState<Boolean>,
    servers: MutableState<List<VlessServer>>,
    subscriptionInfo: MutableState<SubscriptionInfo?>,
    selectedIndex: MutableIntState,
) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = clipboard.primaryClip
    // A missing or empty clip gives an empty string, which falls through to the add-server hint.
    // Only the first item is read, and trim lets a URL with surrounding whitespace still match the
    // startsWith checks.
    val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0).coerceToText(context).toString().trim() else ""
    when {
        // This is checked before the URL case, so text holding a vless link anywhere, even inside
        // other text, is imported as servers rather than taken as a subscription.
        text.contains("vless://") -> {
            val added = ConfigStore.importConfig(context, text)
            // The list is reloaded from the store rather than appended to, so the state matches
            // what importConfig kept; added is the count shown in the hint.
            servers.value = ConfigStore.loadServers(context)
            showStatusMessage(scope, statusMessageOverride, context.getString(R.string.hint_imported, added))
        }
        text.startsWith("http://") || text.startsWith("https://") -> {
            ConfigStore.saveSubscriptionUrl(context, text)
            subUrl.value = text
            showStatusMessage(scope, statusMessageOverride, context.getString(R.string.hint_sub_detected))
            // The detected hint shows at once. The fetch runs afterwards, and because
            // showAddedMessage is true, its success message replaces the hint.
            scope.launch {
                refreshSubscription(
                    context, subUrl, isUpdatingSub, servers, subscriptionInfo, selectedIndex, scope,
                    statusMessageOverride, showAddedMessage = true
                )
            }
        }
        else -> showStatusMessage(scope, statusMessageOverride, context.getString(R.string.hint_add_server))
    }
}

/**
 * Fetches the subscription and puts its servers after the manual ones. A failed fetch, or one
 * that brings no servers, leaves the store as it was. The success message is shown only with
 * showAddedMessage.
 */
internal suspend fun refreshSubscription(
    context: Context,
    subUrl: MutableState<String>,
    isUpdatingSub: MutableState<Boolean>,
    servers: MutableState<List<VlessServer>>,
    subscriptionInfo: MutableState<SubscriptionInfo?>,
    selectedIndex: MutableIntState,
    scope: CoroutineScope,
    statusMessageOverride: MutableState<String?>,
    showAddedMessage: Boolean,
) {
    val url = subUrl.value
    isUpdatingSub.value = true
    try {
        val bundle = SubscriptionParser.fetchSubscription(url)
        // An empty list throws here and lands in the catch, so the replace below never runs and
        // the stored servers stay as they were.
        check(bundle.servers.isNotEmpty()) { "no servers" }
        ConfigStore.replaceSubscriptionServers(context, url, bundle.servers)
        ConfigStore.saveSubscriptionInfo(context, bundle.info)
        servers.value = ConfigStore.loadServers(context)
        subscriptionInfo.value = bundle.info
        // This keeps the selection in range when the new list is shorter. With 3 servers and index
        // 5, lastIndex is 2 and the index becomes 2. With an empty list, lastIndex is -1 and
        // coerceAtLeast gives 0.
        val lastIndex = servers.value.size - 1
        if (selectedIndex.intValue > lastIndex) {
            selectedIndex.intValue = lastIndex.coerceAtLeast(0)
            ConfigStore.saveSelectedIndex(context, selectedIndex.intValue)
        }
        if (showAddedMessage) {
            showStatusMessage(
                scope, statusMessageOverride,
                context.getString(R.string.subscription_updated, bundle.servers.size)
            )
        }
    } catch (e: Exception) {
        // Any exception from the fetch, the check or the store ends here with one generic message.
        showStatusMessage(scope, statusMessageOverride, context.getString(R.string.subscription_update_failed))
    } finally {
        // The flag is cleared in finally, so it drops on success and on failure alike.
        isUpdatingSub.value = false
    }
}
