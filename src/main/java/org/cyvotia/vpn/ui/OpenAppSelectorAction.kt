/*
 * Guards opening the app selector: it sets the selector flag only while the connection is idle,
 * and otherwise shows a status message asking the user to stop first.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.cyvotia.vpn.R

internal class OpenAppSelectorAction(
    private val isIdle: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val statusMessageOverride: MutableState<String?>,
    private val showAppSelector: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // isIdle is fixed when this action is built, so the check uses that value, not the state
        // at click time.
        if (!isIdle) {
            showStatusMessage(
                scope = scope,
                statusMessageOverride = statusMessageOverride,
                message = context.getString(R.string.status_stop_connection_first)
            )
            return
        }
        showAppSelector.value = true
    }
}
