/*
 * Shows the connection status label in upper case. Its colour comes from the connection flags or
 * from the animated colour that ConnectionColorEffect drives.
 */
package org.cyvotia.vpn.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyvotia.vpn.core.ConnectionState

@Composable
fun ConnectionStatusText(
    statusLabel: String, isConnected: Boolean, animatableColor: Animatable<Color, AnimationVector4D>,
    state: State<ConnectionState>
) {
    // Kotlin's uppercase() does not depend on the device locale, so the label is upper-cased the
    // same way everywhere.
    val textUpper = statusLabel.uppercase()

    // The branch order sets the priority. isConnected wins even when the state is Failed, and
    // Failed shows plain white. Only the remaining cases read the animation, so a running fade is
    // visible only then.
    val textColor = when {
        isConnected -> Color(0xFF10B981)
        state.value is ConnectionState.Failed -> Color.White
        else -> animatableColor.value
    }

    Text(
        text = textUpper,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = textColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.5.sp,
        textAlign = TextAlign.Center
    )
}
