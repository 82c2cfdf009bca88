/*
 * Supplies the body of the add menu as a composable lambda over a ColumnScope. It renders one
 * dropdown item labelled by ClipboardMenuLabel. Clicking it closes the menu and passes every
 * captured state holder to importFromClipboard, which receives the same state objects the caller
 * owns.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer

internal class AddMenuContent(
    private val showAddMenu: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val statusMessageOverride: MutableState<String?>,
    private val subUrl: MutableState<String>,
    private val isUpdatingSub: MutableState<Boolean>,
    private val servers: MutableState<List<VlessServer>>,
    private val subscriptionInfo: MutableState<SubscriptionInfo?>,
    private val selectedIndex: MutableIntState
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        DropdownMenuItem(
            text = { ClipboardMenuLabel() },
            onClick = {
                showAddMenu.value = false
                importFromClipboard(
                    context = context,
                    scope = scope,
                    statusMessageOverride = statusMessageOverride,
                    subUrl = subUrl,
                    isUpdatingSub = isUpdatingSub,
                    servers = servers,
                    subscriptionInfo = subscriptionInfo,
                    selectedIndex = selectedIndex
                )
            }
        )
    }
}
