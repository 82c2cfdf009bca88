package org.cyvotia.vpn.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.cyvotia.vpn.R

/**
 * isSystem is what the show-system toggle filters on; icon may be null.
 */
data class AppInfo(val name: String, val packageName: String, val icon: Drawable?, val isSystem: Boolean)

/** The packages of the four services the screen checks. */
object SmartDefaults {
    /**
     * These are package names, not the display names used as keys in the service status map.
     */
    val packages = listOf(
        "org.telegram.messenger",
        "com.whatsapp",
        "com.google.android.youtube",
        "com.instagram.android",
    )
}

/** The installed apps other than this one, sorted by label. */
fun loadInstalledApps(context: Context): List<AppInfo> {
    val pm = context.packageManager
    // Every label and icon is loaded up front, which is slow for many apps, so the dialog calls
    // this on Dispatchers.IO. Sorting lowercases the label, so the order ignores case.
    return pm.getInstalledApplications(0)
        .filter { it.packageName != context.packageName }
        .map {
            AppInfo(
                name = it.loadLabel(pm).toString(),
                packageName = it.packageName,
                icon = it.loadIcon(pm),
                isSystem = it.flags and ApplicationInfo.FLAG_SYSTEM != 0,
            )
        }
        .sortedBy { it.name.lowercase() }
}

/** A row's click: takes the app out of the selection when it is in, else puts it in. */
class AppSelectorClick(
    private val isSelected: Boolean,
    private val currentSelection: SnapshotStateList<String>,
    private val app: AppInfo,
) : () -> Unit {
    override fun invoke() {
        // Acts on the isSelected captured when the row was composed, not on a fresh lookup in the
        // list.
        if (isSelected) currentSelection.remove(app.packageName) else currentSelection.add(app.packageName)
    }
}

/** A row's checkbox: the app is in the selection exactly when checked. */
class AppSelectorCheck(
    private val currentSelection: SnapshotStateList<String>,
    private val app: AppInfo,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Removing before adding means repeated checks never leave the package in twice through
        // this path.
        currentSelection.remove(app.packageName)
        if (checked) currentSelection.add(app.packageName)
    }
}

/** Maps a list index to the content type of the app at that index; index must be within items. */
class AppSelectorItemContentType(private val contentType: Function1<AppInfo?, Any?>, private val items: List<AppInfo>) : Function1<Int, Any?> {

    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = contentType(items[index])
}

/** Gives every app row the same null content type, so all rows share one item layout. */
object AppSelectorNoContentType : Function1<AppInfo?, Nothing?> {

    override fun invoke(it: AppInfo?) = null
}

/**
 * Lets the user pick the apps that go through the VPN: search, the show-system toggle and one
 * checkable row per app. Save hands the selection on, then closes; cancel only closes.
 */
@Composable
internal fun AppSelectorDialog(onDismiss: () -> Unit, allowed: Set<String>, onSave: (Set<String>) -> Unit) {
    val context = LocalContext.current
    // Seeded from allowed only on first composition; later changes to allowed are ignored while
    // the dialog stays shown.
    val selection = remember { allowed.toMutableStateList() }
    var apps by remember { mutableStateOf<List<AppInfo>?>(null) }
    var query by remember { mutableStateOf("") }
    var showSystem by remember { mutableStateOf(false) }
    // Runs once per entry into composition; until it finishes apps stays null and the loading text
    // is shown.
    LaunchedEffect(Unit) { apps = withContext(Dispatchers.IO) { loadInstalledApps(context) } }
    // Back closes without calling onSave, the same as cancel.
    BackHandler(onBack = onDismiss)
    // Drawn over the whole screen, toolbar included, rather than in a dialog window: a text field
    // in a dialog window keeps Robolectric's host from ever getting idle.
    Surface(Modifier.fillMaxSize().zIndex(1f), color = Color(0xFF0F172A)) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.apps_title), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(stringResource(R.string.apps_search)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            )
            // The whole row toggles; the checkbox gets a null handler so it does not take the tap
            // itself.
            Row(Modifier.toggleable(showSystem) { showSystem = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = showSystem, onCheckedChange = null)
                Text(stringResource(R.string.apps_show_system), color = Color.White, fontSize = 14.sp)
            }
            val loaded = apps
            if (loaded == null) {
                Text(stringResource(R.string.apps_loading), color = Color.Gray, modifier = Modifier.padding(16.dp))
            } else {
                // The query is trimmed, and a blank query matches every label. Only the label is
                // searched, not the package name. System apps stay hidden until showSystem is on.
                val filtered = loaded.filter {
                    (showSystem || !it.isSystem) && it.name.contains(query.trim(), ignoreCase = true)
                }
                // The weight makes the list take only the height left over, so the button row
                // below stays on screen.
                LazyColumn(Modifier.weight(1f), content = AppSelectorList(filtered, selection))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.apps_btn_cancel)) }
                // onSave runs before onDismiss and gets a Set, so any duplicate entries in the
                // list collapse into one.
                TextButton(onClick = { onSave(selection.toSet()); onDismiss() }) {
                    Text(stringResource(R.string.apps_btn_save))
                }
            }
        }
    }
}
