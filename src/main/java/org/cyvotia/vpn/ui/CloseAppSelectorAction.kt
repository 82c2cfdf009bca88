/*
 * Callback that closes the app selector by clearing its shared visibility flag.
 */
package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState

internal class CloseAppSelectorAction(
    private val showAppSelector: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showAppSelector.value = false
    }
}
