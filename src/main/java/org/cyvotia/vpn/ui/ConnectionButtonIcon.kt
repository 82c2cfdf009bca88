/*
 * Chooses the connection button's icon: a 42 dp spinner while the state is Connecting, otherwise a
 * 52 dp canvas drawn by ButtonIconCanvas.
 */
package org.cyvotia.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.cyvotia.vpn.core.ConnectionState

@Composable
fun RowScope.ConnectionButtonIcon(
    buttonIconColor: Color,
    isConnected: Boolean,
    state: State<ConnectionState>
) {
    // Connecting takes priority over isConnected, so the spinner shows whatever the connected flag
    // says.
    if (state.value is ConnectionState.Connecting) {
        CircularProgressIndicator(
            modifier = Modifier.size(42.dp),
            color = buttonIconColor,
            strokeWidth = 3.dp
        )
    } else {
        Canvas(
            modifier = Modifier.size(52.dp),
            onDraw = remember(isConnected, buttonIconColor) {
                ButtonIconCanvas(isConnected, buttonIconColor)
            }
        )
    }
}
