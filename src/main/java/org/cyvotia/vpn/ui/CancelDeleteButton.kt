/*
 * Draws the cancel button of the delete-subscription confirmation. Clicking it only sets the
 * shared confirmation flag to false and leaves the subscription as it is.
 */
package org.cyvotia.vpn.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import org.cyvotia.vpn.R

internal class CancelDeleteButton(
    private val showDeleteSubscriptionConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The click handler is wrapped in remember, so recompositions reuse one lambda instead of
        // building a new one.
        TextButton(
            onClick = remember {
                {
                    showDeleteSubscriptionConfirm.value = false
                }
            },
        ) { Text(stringResource(R.string.btn_cancel)) }
    }
}
