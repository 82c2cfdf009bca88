/*
 * Draws a centered row of five icon buttons that work on state owned by the caller. The add,
 * settings and logs buttons open menus or screens by setting a MutableState flag. The refresh and
 * settings buttons build an action object from the shared states and run it at once. The info
 * button is handed an action object as its click handler. The refresh icon spins only while
 * isUpdatingSub is true, so the animation follows whatever the refresh action writes to that flag.
 * The class keeps no state of its own, so every change lands in holders the enclosing screen also
 * reads.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer

/**
 * Every parameter except isIdle is a live state holder shared with the caller. isIdle is a plain
 * Boolean fixed when the instance is built, so a changed value reaches OpenAppSelectorAction only
 * through a new instance.
 */
class VpnScreenRowContent(
    private val showAddMenu: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val statusMessageOverride: MutableState<String?>,
    private val subUrl: MutableState<String>,
    private val isUpdatingSub: MutableState<Boolean>,
    private val servers: MutableState<List<VlessServer>>,
    private val subscriptionInfo: MutableState<SubscriptionInfo?>,
    private val selectedIndex: MutableIntState,
    private val isIdle: Boolean,
    private val showAppSelector: MutableState<Boolean>,
    private val showLogs: MutableState<Boolean>
) {

    /**
     * As an operator, invoke lets the caller render the row with VpnScreenRowContent(...)().
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 24.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                // remember keeps one lambda instance across recompositions, so IconButton gets the
                // same onClick each time.
                IconButton(onClick = remember { { showAddMenu.value = true } }) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
                // Visibility is driven entirely by showAddMenu; AddMenuContent gets the same state
                // so a chosen item can close the menu.
                DropdownMenu(
                    expanded = showAddMenu.value,
                    onDismissRequest = remember { { showAddMenu.value = false } },
                    modifier = Modifier.background(Color(0xFF1E293B))
                ) {
                    // The built AddMenuContent is called with the DropdownMenu's ColumnScope
                    // receiver, so its items are laid out inside the menu's column.
                    AddMenuContent(
                        showAddMenu = showAddMenu,
                        context = context,
                        scope = scope,
                        statusMessageOverride = statusMessageOverride,
                        subUrl = subUrl,
                        isUpdatingSub = isUpdatingSub,
                        servers = servers,
                        subscriptionInfo = subscriptionInfo,
                        selectedIndex = selectedIndex
                    )(this)
                }
            }

            Spacer(modifier = Modifier.width(16.dp))

            // Spins the refresh icon while the subscription is being updated
            val infiniteTransition = rememberInfiniteTransition(label = "rotation")
            // The angle goes linearly from 0 to 360 over 2000 ms and then restarts, which is 180
            // degrees per second. For example, at 500 ms it is 90. The transition keeps running
            // whether or not an update is in progress.
            val rotation by infiniteTransition.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 2000, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "rotation"
            )
            // A fresh RefreshSubscriptionAction is built on each click and called immediately, so
            // it receives the current state holders at click time.
            IconButton(
                onClick = {
                    RefreshSubscriptionAction(
                        scope = scope,
                        context = context,
                        subUrl = subUrl,
                        isUpdatingSub = isUpdatingSub,
                        servers = servers,
                        subscriptionInfo = subscriptionInfo,
                        selectedIndex = selectedIndex,
                        statusMessageOverride = statusMessageOverride
                    )()
                }
            ) {
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.rotate(if (isUpdatingSub.value) rotation else 0f)
                )
            }

            Spacer(modifier = Modifier.width(16.dp))

            // The action is built on each click with the isIdle value this row was constructed
            // with.
            IconButton(
                onClick = {
                    OpenAppSelectorAction(
                        isIdle = isIdle,
                        context = context,
                        scope = scope,
                        statusMessageOverride = statusMessageOverride,
                        showAppSelector = showAppSelector
                    )()
                }
            ) {
                Icon(Icons.Default.Settings, contentDescription = null)
            }

            Spacer(modifier = Modifier.width(16.dp))

            IconButton(
                onClick = OpenSupportUrlAction(this, subscriptionInfo, context),
                enabled = !subscriptionInfo.value?.supportUrl.isNullOrBlank()
            ) {
                Icon(Icons.Default.Info, contentDescription = null)
            }

            Spacer(modifier = Modifier.width(16.dp))

            // This uses the same remembered-lambda pattern as the add button, and it only sets
            // showLogs to true. Something else must reset the flag to false.
            IconButton(onClick = remember { { showLogs.value = true } }) {
                Icon(Icons.Default.List, contentDescription = null)
            }
        }
    }
}
