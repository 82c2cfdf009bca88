/*
 * Draws the refresh icon for the subscription sync button at 24dp. While isUpdatingSub is true, it
 * is rotated by the supplied rotation value.
 */
package org.cyvotia.vpn.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.cyvotia.vpn.R

private class SyncIcon(
    private val isUpdatingSub: MutableState<Boolean>,
    private val rotation: State<Float>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Rounded.Refresh,
            contentDescription = stringResource(R.string.hint_updating),
            modifier = Modifier
                .let { if (isUpdatingSub.value) it.rotate(rotation.value) else it }
                .size(24.dp),
            tint = Color(0xFF60A5FA)
        )
    }
}
