package org.cyvotia.vpn.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyvotia.vpn.R
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.VlessServer
import org.cyvotia.vpn.core.VpnStats

/**
 * Stats of the live or last session, the subscription card with the referral banner, and the
 * traffic graph. Any state but Connected counts as idle here.
 */
@Composable
internal fun SubscriptionCardSection(
    lastSession: MutableState<Map<String, Any>?>,
    stats: State<VpnStats>,
    subscriptionInfo: MutableState<SubscriptionInfo?>,
    servers: MutableState<List<VlessServer>>,
    isConnected: Boolean,
    showDeleteSubscriptionConfirm: MutableState<Boolean>,
) {
    // Connecting and Failed count as idle too, so lastSession must already hold a map before the
    // first connect completes, or the assertions below throw.
    val isIdle = !isConnected
    // Read here for the referral banner's action.
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth()) {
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

        // When idle, the panel shows the last session read from lastSession; these
        // casts require "uptime", "connect" and
        // "data" to be present as non-null Long values, otherwise the cast throws
        // during composition. A stored "connect" of 0 or less becomes a null ping, so
        // no latency is shown instead of a zero.
        val effectiveStats = if (isIdle) VpnStats(
            uptimeMs = lastSession.value!!["uptime"] as Long,
            connectMs = (lastSession.value!!["connect"] as Long).let { if (it > 0) it else null },
            totalBytes = lastSession.value!!["data"] as Long
        ) else stats.value
        // Both branches produce a VpnStats, so the panel renders the stored session and the live
        // one the same way.
        StatsPanel(effectiveStats)

        // The card and the referral banner appear together and only when subscription info exists.
        // Without it, only the spacer at the bottom separates the stats panel from the graph.
        if (subscriptionInfo.value != null) {
            Spacer(Modifier.height(6.dp))
            // The non-null assertion relies on the check just above reading the same
            // state within this composition pass.
            SubscriptionInfoCard(
                subInfo  = subscriptionInfo.value!!,
                onDelete = remember { ShowDeleteSubscriptionConfirm(showDeleteSubscriptionConfirm) }
            )
            Spacer(Modifier.height(6.dp))
            // Shown only with a subscription, next to the card whose info it follows.
            ReferralBanner(onClick = OpenTelegramAction(context = context))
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
    }
}
