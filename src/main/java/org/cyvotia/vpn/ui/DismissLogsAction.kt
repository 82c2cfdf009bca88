/*
 * Hides the logs view by clearing the shared flag that shows it.
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState

internal class DismissLogsAction(
    private val showLogs: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogs.value = false
    }
}
