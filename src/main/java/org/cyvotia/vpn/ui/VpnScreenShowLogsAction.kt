/*
 * Callable action that shows the logs by setting the shared flag to true.
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState

internal class VpnScreenShowLogsAction(
    private val showLogs: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showLogs.value = true }
}
