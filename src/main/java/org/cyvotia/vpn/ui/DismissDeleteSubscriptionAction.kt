/*
 * Hides the delete-subscription confirmation by clearing the shared flag that shows it.
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState

internal class DismissDeleteSubscriptionAction(
    private val showDeleteSubscriptionConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteSubscriptionConfirm.value = false
    }
}
