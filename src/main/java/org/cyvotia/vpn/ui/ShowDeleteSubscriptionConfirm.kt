/*
 * Raises the flag that asks for the delete-subscription confirmation. It only ever sets the flag
 * to true and never clears it.
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState

class ShowDeleteSubscriptionConfirm(
    private val showDeleteSubscriptionConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteSubscriptionConfirm.value = true
    }
}
