/*
 * Action that opens the add menu by setting its visibility flag.
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState

private class OpenAddMenuAction(
    private val showAddMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddMenu.value = true
    }
}
