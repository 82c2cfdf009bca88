/*
 * Draws the main connect control and, beneath it, the row of service availability icons. Every
 * value is passed in. The glow alphas and colours come from the caller, and serviceStates supplies
 * each service's tint and dot. The click goes to a VpnToggleAction built from the idle flag,
 * connect permission, selected server, VPN-prepare launcher and connection state. The composable
 * keeps no state of its own, so it redraws from whatever values the caller's states and animations
 * provide.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import org.cyvotia.vpn.R
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.VlessServer

/**
 * The connect button inside its two glow discs, with the service icons and their status dots
 * below it.
 */
@Composable
internal fun ConnectButton(
    isIdle: Boolean,
    outerGlowAlpha: Float,
    innerGlowAlpha: Float,
    canConnect: Boolean,
    serviceStates: MutableState<Map<String, ServiceStatus>>,
    isConnected: Boolean,
    context: Context,
    selectedServer: VlessServer?,
    vpnPrepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    buttonAccent: Color,
    buttonFillColor: Color,
    buttonBorderColor: Color,
    buttonIconColor: Color,
    connectionState: State<ConnectionState>,
    modifier: Modifier,
) {
    // Arrangement.Center stacks the disc box and the icon row in the middle of whatever height the
    // caller's modifier gives.
    Column(modifier, Arrangement.Center, Alignment.CenterHorizontally) {
        // The outer box is 174dp so the 170dp and 132dp glow discs both fit centred
        // around the 122dp button; the glows are drawn first so the button sits on
        // top. Its weight lets it give up height first, so the icon row keeps its own.
        Box(Modifier.weight(1f, fill = false).size(174.dp), Alignment.Center) {
            // Outer glow: a radial gradient from the accent at outerGlowAlpha to transparent,
            // filling a 170dp circle; the caller sets its strength through that alpha.
            Box(
                Modifier
                    .size(170.dp)
                    .background(
                        Brush.radialGradient(listOf(
                            buttonAccent.copy(alpha = outerGlowAlpha), Color.Transparent)),
                        CircleShape
                    )
            )
            // Inner glow: the same gradient at 132dp with its own alpha. It is drawn over the
            // outer glow and under the button.
            Box(
                Modifier
                    .size(132.dp)
                    .background(
                        Brush.radialGradient(listOf(
                            buttonAccent.copy(alpha = innerGlowAlpha), Color.Transparent)),
                        CircleShape
                    )
            )
            // Disabled only when idle, not connected and canConnect is false at once; any non-idle
            // or connected state keeps it clickable. The disabled fill equals the normal fill, so
            // disabling only drops the elevation to 0dp. The click action is rebuilt with the
            // current values on every recomposition.
            Button(
                onClick = VpnToggleAction(isIdle, canConnect, selectedServer, context, vpnPrepareLauncher, connectionState),
                modifier = Modifier.size(122.dp).testTag("connect"),
                shape = CircleShape,
                enabled = isConnected || !isIdle || canConnect,
                colors = ButtonDefaults.buttonColors(
                    containerColor = buttonFillColor,
                    disabledContainerColor = buttonFillColor
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 4.dp,
                    disabledElevation = 0.dp
                ),
                border = BorderStroke(2.dp, buttonBorderColor),
                content = { ConnectionButtonIcon(buttonIconColor, isConnected, connectionState) }
            )
        }

        // A 2dp gap between the disc box and the icon row.
        Spacer(Modifier.height(2.dp))

        // Иконки сервисов в 1 ряд — высота фиксирована
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The names are both the content descriptions and the keys looked up in serviceStates.
            // They must match the names checkService is called with, or the icon stays gray with
            // no dot.
            val services = listOf(
                "Telegram"  to R.drawable.ic_telegram,
                "WhatsApp"  to R.drawable.ic_whatsapp,
                "YouTube"   to R.drawable.ic_youtube,
                "Instagram" to R.drawable.ic_instagram
            )
            // Each service gets an equal weighted column, so the four spread evenly across the
            // row.
            services.forEach { (name, res) ->
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Only AVAILABLE turns the icon white; CHECKING, UNAVAILABLE or a missing
                    // entry leave it gray.
                    Icon(
                        painter = painterResource(res), contentDescription = name,
                        modifier = Modifier.size(24.dp),
                        tint = if (serviceStates.value[name] == ServiceStatus.AVAILABLE) Color.White else Color.Gray
                    )
                    Spacer(Modifier.height(6.dp)) // Фиксированный отступ

                    // Фиксированный дот-слот 6dp — высота всегда одинаковая
                    val status = serviceStates.value[name]
                    // CHECKING and a missing entry fall through to the placeholder, so no dot
                    // shows while a check is running.
                    if (status == ServiceStatus.AVAILABLE || status == ServiceStatus.UNAVAILABLE) {
                        val dotColor = when (status) {
                            ServiceStatus.AVAILABLE -> Color(0xFF4ADE80)  // зелёный
                            ServiceStatus.UNAVAILABLE -> Color(0xFFF59E0B) // янтарный
                            else -> Color.Transparent
                        }
                        Box(Modifier.size(6.dp).background(dotColor, CircleShape))
                    } else {
                        // Невидимый плейсхолдер того же размера
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}
