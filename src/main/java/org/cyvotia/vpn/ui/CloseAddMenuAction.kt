/*
 * Action that closes the add menu by clearing its visibility flag.
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState

private class CloseAddMenuAction(
    private val showAddMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddMenu.value = false
    }
}
