/*
 * Draws the support icon at 23 dp in a fixed light blue, reading the shared subscription state
 * inside the composable so that Compose redraws it, and updates the tint, whenever that state
 * changes.
 */
package org.cyvotia.vpn.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.cyvotia.vpn.R
import org.cyvotia.vpn.core.SubscriptionInfo

internal class VpnScreenSupportIcon(
    private val subscriptionInfo: MutableState<SubscriptionInfo?>,
) {
    @Composable
    operator fun invoke() {
        // Opaque ARGB colour; the dimmed tint keeps this hue and only lowers alpha to 0.35.
        val supportColor = Color(0xFF60A5FA)
        Icon(
            painter = painterResource(R.drawable.ic_support),
            contentDescription = stringResource(R.string.subscription_contact_us),
            modifier = Modifier.size(23.dp),
            // Dimmed while there is no support link to open
            tint = if (subscriptionInfo.value?.supportUrl.isNullOrBlank()) {
                // A null subscription, a null URL and a blank URL all take this branch.
                supportColor.copy(alpha = 0.35f)
            } else {
                supportColor
            },
        )
    }
}
