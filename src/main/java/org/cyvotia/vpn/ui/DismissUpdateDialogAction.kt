/*
 * Hides the update dialog by clearing the shared flag that shows it.
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState

internal class DismissUpdateDialogAction(
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUpdateDialog.value = false
    }
}
