package org.cyvotia.vpn.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyvotia.vpn.R
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer
import org.cyvotia.vpn.core.VpnStats

// Content of an item in VpnScreen's lazy list: connect button, service icons, stats and hints.
internal class VpnScreenItemContent(
    private val isIdle: Boolean,
    private val buttonAccent: Color,
    private val outerGlowAlpha: Float,
    private val innerGlowAlpha: Float,
    private val isConnected: Boolean,
    private val canConnect: Boolean,
    private val buttonFillColor: Color,
    private val buttonBorderColor: Color,
    private val selectedServer: VlessServer?,
    private val context: Context,
    private val vpnPrepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val connectionState: State<ConnectionState>,
    private val buttonIconColor: Color,
    private val serviceStates: MutableState<Map<String, ServiceStatus>>,
    private val isUpdatingSub: MutableState<Boolean>,
    private val lastSession: MutableState<Map<String, Any?>>,
    private val stats: State<VpnStats>,
    private val subscriptionInfo: MutableState<SubscriptionInfo?>,
    private val showDeleteSubscriptionConfirm: MutableState<Boolean>,
    private val servers: MutableState<List<VlessServer>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
                    // The outer box is 174dp so the 170dp and 132dp glow discs both fit centred
                    // around the 122dp button; the glows are drawn first so the button sits on
                    // top.
                    Box(Modifier.size(174.dp), Alignment.Center) {
                        Box(
                            Modifier
                                .size(170.dp)
                                .background(
                                    Brush.radialGradient(listOf(
                                        buttonAccent.copy(alpha = outerGlowAlpha), Color.Transparent)),
                                    CircleShape
                                )
                        )
                        Box(
                            Modifier
                                .size(132.dp)
                                .background(
                                    Brush.radialGradient(listOf(
                                        buttonAccent.copy(alpha = innerGlowAlpha), Color.Transparent)),
                                    CircleShape
                                )
                        )
                        Button(
                            onClick = VpnButtonClick(isIdle, canConnect, selectedServer, context, vpnPrepareLauncher, connectionState),
                            modifier = Modifier.size(122.dp),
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
                            content = VpnButtonContent(buttonIconColor, isConnected, connectionState)
                        )
                    }

                    Spacer(Modifier.height(2.dp))

                    // Иконки сервисов в 1 ряд — высота фиксирована
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 6.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // These names are the keys looked up in serviceStates, so they must match
                        // the keys the status checks write, including case.
                        val services = listOf(
                            "Telegram"  to R.drawable.ic_telegram,
                            "WhatsApp"  to R.drawable.ic_whatsapp,
                            "YouTube"   to R.drawable.ic_youtube,
                            "Instagram" to R.drawable.ic_instagram
                        )
                        services.forEach { (name, res) ->
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    painter = painterResource(res), contentDescription = name,
                                    modifier = Modifier.size(24.dp),
                                    tint = if (serviceStates.value[name] == ServiceStatus.AVAILABLE) Color.White else Color.Gray
                                )
                                Spacer(Modifier.height(6.dp)) // Фиксированный отступ

                                // Фиксированный дот-слот 6dp — высота всегда одинаковая
                                val status = serviceStates.value[name]
                                // Only the two known statuses draw a coloured dot; a missing entry
                                // or any other status falls to the spacer below, which has the
                                // same 6dp height so the icon row never shifts as checks finish.
                                if (status == ServiceStatus.AVAILABLE || status == ServiceStatus.UNAVAILABLE) {
                                    // The else branch cannot be reached here because the if above
                                    // already narrows status to the two handled values; it only
                                    // keeps the when exhaustive.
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

                    // Отступ до статистики
                    Spacer(Modifier.height(8.dp))

                    // ── Заголовок секции статистики (фиксированная высота 18dp) ──
                    Box(
                        modifier = Modifier
                            .height(18.dp)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The header box keeps its 18dp height even when the label is hidden, so
                        // the stats panel stays in the same place across states.
                        if (isIdle) {
                            Text(
                                text = stringResource(R.string.last_session),
                                modifier = Modifier.padding(start = 4.dp),
                                color = Color(0xFF64748B), fontSize = 10.sp,
                                fontWeight = FontWeight.Normal, letterSpacing = 2.sp
                            )
                        }
                    }

                    // When idle and no subscription update is running, the panel shows the last
                    // session read from lastSession; these casts require "uptime", "connect" and
                    // "data" to be present as non-null Long values, otherwise the cast throws
                    // during composition. A stored "connect" of 0 or less becomes a null ping, so
                    // no latency is shown instead of a zero.
                    val effectiveStats = if (isIdle && !isUpdatingSub.value) VpnStats(
                        uptime = lastSession.value["uptime"] as Long,
                        pingMs = (lastSession.value["connect"] as Long).let { if (it > 0) it else null },
                        totalTraffic = lastSession.value["data"] as Long
                    ) else stats.value
                    StatsPanel(effectiveStats)

                    if (subscriptionInfo.value != null) {
                        Spacer(Modifier.height(6.dp))
                        // The non-null assertion relies on the check just above reading the same
                        // state within this composition pass.
                        SubscriptionInfoCard(
                            subInfo  = subscriptionInfo.value!!,
                            onDelete = remember { DeleteConfirmClick(showDeleteSubscriptionConfirm) }
                        )
                        Spacer(Modifier.height(6.dp))
                        ReferralBanner(onClick = ReferralClick(context = context))
                    }

                    Spacer(Modifier.height(6.dp))
                    // The graph always uses live stats, so in the idle state it can show recent
                    // history while the panel above shows the last session.
                    TrafficGraph(
                        history = stats.value.trafficHistory,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                    )
                    Spacer(Modifier.height(8.dp))

                // With no servers saved only the add-server hint is shown, whatever the connection
                // state.
                if (servers.value.isEmpty()) {
                    Text(
                        text = stringResource(R.string.hint_add_server),
                        color = Color(0xFF475569), fontSize = 13.sp, textAlign = TextAlign.Center
                    )
                } else {
                    Text(
                        text = if (isIdle) "${stringResource(R.string.hint_select_server)} (${servers.value.size})" else stringResource(R.string.active_configuration),
                        modifier = Modifier.padding(bottom = 6.dp),
                        color = Color(0xFF64748B).copy(alpha = 0.5f),
                        fontSize = 11.sp, fontWeight = FontWeight.Normal, letterSpacing = 1.2.sp
                    )
                }
    }

}
