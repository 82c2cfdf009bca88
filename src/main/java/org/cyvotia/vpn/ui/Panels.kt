/*
 * Small display pieces for the main screen: the status dot, the session stats row, the
 * subscription card, the referral banner and the traffic graph. Each takes plain values or
 * callbacks and keeps no state. formatDuration and formatBytes turn the raw millisecond and byte
 * counts from VpnStats and SubscriptionInfo into text, and StatCell lays out each stat as a value
 * over a label.
 */
package org.cyvotia.vpn.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.cyvotia.vpn.R
import org.cyvotia.vpn.core.SubscriptionInfo
import org.cyvotia.vpn.core.TrafficPoint
import org.cyvotia.vpn.core.VpnStats

/** The dot before the status text: green when connected, white when failed, else the status colour. */
@Composable
internal fun StatusIndicatorContent(isConnected: Boolean, isFailed: Boolean, color: Animatable<Color, AnimationVector4D>) {
    // Connected wins over failed, and the animated colour shows only when neither holds; connected
    // and failed both true still gives the connected colour.
    val dotColor = when {
        isConnected -> Color(0xFF10B981)
        isFailed -> Color.White
        else -> color.value
    }
    Spacer(Modifier.size(8.dp).background(dotColor, CircleShape))
    Spacer(Modifier.width(10.dp))
}

/**
 * Hours do not wrap at 24: 3,725,000 ms is 3725 s, giving 01:02:05, and 100 hours prints as
 * 100:00:00.
 */
private fun formatDuration(ms: Long): String {
    val seconds = ms / 1000
    return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}

/**
 * Binary units, and the first threshold reached wins: 1,572,864 bytes gives 1.5 MB, while 1023
 * stays 1023 B. The infix shl binds tighter than >=. Formatting uses the default locale, so the
 * decimal separator may be a comma.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.2f GB".format(bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> "%.1f KB".format(bytes / (1L shl 10).toDouble())
    else -> "$bytes B"
}

/**
 * A bold value over a small label, centred in its share of the row.
 */
@Composable
private fun StatCell(modifier: Modifier, label: String, value: String) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color(0xFF64748B), fontSize = 10.sp)
    }
}

/** Uptime, connect time (a dash while unknown) and data of a session. */
@Composable
internal fun StatsPanel(stats: VpnStats) {
    // Three cells of equal weight share the width.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        StatCell(Modifier.weight(1f), stringResource(R.string.stat_uptime), formatDuration(stats.uptimeMs))
        // connectMs is shown in seconds, so 1234 gives 1.2 s; null shows a dash.
        StatCell(
            Modifier.weight(1f), stringResource(R.string.stat_connect),
            stats.connectMs?.let { "%.1f s".format(it / 1000.0) } ?: "—"
        )
        StatCell(Modifier.weight(1f), stringResource(R.string.stat_data), formatBytes(stats.totalBytes))
    }
}

/** The subscription's title, traffic used of its total, expiry, and a delete control. */
@Composable
internal fun SubscriptionInfoCard(subInfo: SubscriptionInfo, onDelete: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(0xFF1E293B)) {
        Row(Modifier.padding(start = 14.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    subInfo.profileTitle ?: stringResource(R.string.subscription_title),
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
                // A null total means no limit and shows the unlimited string.
                val total = subInfo.totalBytes?.let(::formatBytes) ?: stringResource(R.string.subscription_unlimited)
                Text("${formatBytes(subInfo.usedBytes)} / $total", color = Color(0xFF94A3B8), fontSize = 12.sp)
                Text(
                    subInfo.expireAtEpochSeconds?.let {
                        // Epoch seconds times 1000 gives the millisecond Date. A null expiry falls
                        // back to the unlimited string.
                        stringResource(R.string.subscription_expires, SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(it * 1000)))
                    } ?: stringResource(R.string.subscription_unlimited),
                    color = Color(0xFF94A3B8), fontSize = 12.sp
                )
            }
            // Only reports the tap; removing the subscription is up to the caller's onDelete.
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.subscription_remove), tint = Color.Gray)
            }
        }
    }
}

/** A banner that leads to the Telegram bot. */
@Composable
internal fun ReferralBanner(onClick: () -> Unit) {
    // The whole banner is clickable, and what it opens is left to onClick.
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFF1E3A5F)
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.ic_telegram), contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.subscription_contact_us), color = Color.White, fontSize = 13.sp)
        }
    }
}

/** A line of the bytes per tick, scaled to the largest tick. */
@Composable
internal fun TrafficGraph(history: List<TrafficPoint>, modifier: Modifier) {
    Canvas(modifier) {
        // Fewer than two points draws nothing; with a single point the step below would divide by
        // zero.
        if (history.size < 2) return@Canvas
        // At least 1, so an all-zero history draws a flat line along the bottom edge instead of
        // dividing by zero.
        val max = history.maxOf { it.bytes }.coerceAtLeast(1L).toFloat()
        // Points are spaced evenly: 3 points over 200px sit at x 0, 100 and 200.
        val step = size.width / (history.size - 1)
        val path = Path()
        // y is flipped so larger values sit higher: a value equal to max lands at the top, half of
        // max at mid-height.
        history.forEachIndexed { i, point ->
            val offset = Offset(i * step, size.height - point.bytes / max * size.height)
            if (i == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
        }
        // The 2dp stroke width is converted to pixels for the current density.
        drawPath(path, Color(0xFF60A5FA), style = Stroke(width = 2.dp.toPx()))
    }
}
