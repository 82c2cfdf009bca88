/*
 * Shows the saved servers with a search field and one row per server. ServerListHint picks the
 * heading from the server count and the idle flag. ServerListSection filters servers by name while
 * keeping their indices in the full list. It hands those indices, along with the shared selection,
 * latency map, scope and status override, to ServerItemsContent. ServerItem draws one row and
 * leaves selecting and removing to its callbacks. The connection state comes from
 * ConnectionOrchestrator's flow, so any state change recomposes the list.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.cyvotia.vpn.R
import org.cyvotia.vpn.core.ConnectionOrchestrator
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.VlessServer

/**
 * The server list's heading: the add-server hint with no servers, else the count or the active
 * configuration.
 */
@Composable
internal fun ServerListHint(isIdle: Boolean, servers: MutableState<List<VlessServer>>) {
    // With no servers the add hint replaces the heading, and the section also hides the search
    // field and the list.
    if (servers.value.isEmpty()) {
        Text(
            text = stringResource(R.string.hint_add_server),
            color = Color(0xFF475569), fontSize = 13.sp, textAlign = TextAlign.Center
        )
    } else {
        // When idle, shows the select hint with the count, e.g. "(3)" for three servers; otherwise
        // shows the active-configuration label.
        Text(
            text = if (isIdle) "${stringResource(R.string.hint_select_server)} (${servers.value.size})" else stringResource(R.string.active_configuration),
            modifier = Modifier.padding(bottom = 6.dp),
            color = Color(0xFF64748B).copy(alpha = 0.5f),
            fontSize = 11.sp, fontWeight = FontWeight.Normal, letterSpacing = 1.2.sp
        )
    }
}

/**
 * The heading (left out when compact), a search field, and one row per server whose name matches
 * the search.
 */
@Composable
internal fun ServerListSection(
    servers: MutableState<List<VlessServer>>,
    selectedIndex: MutableIntState,
    serverLatencies: MutableState<Map<String, Int>>,
    statusMessageOverride: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    isIdle: Boolean,
    isCompact: Boolean,
    searchPlaceholderText: String,
    modifier: Modifier,
) {
    // Collected here so the connected flag and the state passed down follow every change.
    val state = ConnectionOrchestrator.state.collectAsState()
    // The query lives only while this section is composed.
    var query by remember { mutableStateOf("") }
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Compact layouts drop the heading entirely, including the add-server hint.
        if (!isCompact) ServerListHint(isIdle, servers)
        if (servers.value.isNotEmpty()) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(searchPlaceholderText) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(6.dp))
            // Filters indices, not servers, so rows still point at positions in the full list.
            // Trimming makes a blank query match every server, e.g. query " par " over
            // ["Frankfurt", "Paris"] gives [1].
            val filteredIndices = servers.value.indices.filter {
                servers.value[it].name.contains(query.trim(), ignoreCase = true)
            }
            val itemsContent = ServerItemsContent(
                filteredIndices = filteredIndices,
                servers = servers,
                selectedIndex = selectedIndex,
                serverLatencies = serverLatencies,
                context = context,
                isConnected = state.value is ConnectionState.Connected,
                state = state,
                scope = scope,
                statusMessageOverride = statusMessageOverride,
            )
            // The weight lets the list take the space left below the search field and scroll
            // within it.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // position indexes filteredIndices, not servers.
                items(filteredIndices.size) { position -> itemsContent.invoke(this, position) }
            }
        }
    }
}

/**
 * One server row: the name, its latency (a cross when unreachable) and a remove control; the
 * selected row is outlined.
 */
@Composable
internal fun ServerItem(
    server: VlessServer,
    latencyMs: Int?,
    selected: Boolean,
    onRemove: () -> Unit,
    onSelect: () -> Unit,
) {
    // The selected overload exposes the selected state for accessibility; being selected also
    // switches the fill and adds the outline.
    Surface(
        selected = selected,
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) Color(0xFF1E3A5F) else Color(0xFF1E293B),
        border = if (selected) BorderStroke(1.dp, Color(0xFF60A5FA)) else null
    ) {
        Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                server.name,
                modifier = Modifier.weight(1f),
                color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                text = when {
                    // null means there is no measurement yet.
                    latencyMs == null -> "…"
                    // A negative value is the unreachable result, such as -1 from
                    // measureServerLatency, and shows as a cross in the warning colour.
                    latencyMs < 0 -> "✕"
                    else -> "$latencyMs ms"
                },
                color = if (latencyMs != null && latencyMs < 0) Color(0xFFF59E0B) else Color(0xFF94A3B8),
                fontSize = 12.sp
            )
            // Only calls onRemove; changing the list is up to the caller.
            IconButton(onClick = onRemove) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.btn_delete), tint = Color.Gray)
            }
        }
    }
}
