/*
 * Holds the app's modal surfaces: the log viewer, the update prompt and the first-launch mode
 * picker. LogSheet reads LogManager's log flow as Compose state, so new lines appear while it is
 * open. UpdateDialog hands the update URL to whatever activity handles ACTION_VIEW.
 * OnboardingLayout cannot be dismissed without a choice and reports that choice as a Boolean. Each
 * dialog stays on screen for as long as the caller keeps composing it; its callbacks only signal
 * the caller to stop.
 */
package org.cyvotia.vpn.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.cyvotia.vpn.R
import org.cyvotia.vpn.core.LogManager
import org.cyvotia.vpn.model.UpdateInfo

/** The log's lines; copy all puts them on the clipboard and closes the sheet. */
@Composable
internal fun LogSheet(onDismiss: () -> Unit) {
    // collectAsState subscribes to the flow while the sheet is composed, so each new log list
    // recomposes it.
    val logs = LogManager.logs.collectAsState().value
    // Built with the current clipboard manager on each composition; the confirm button calls it
    // before closing.
    val copyAll = LogCopyAction(LocalClipboardManager.current)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.logs_title)) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // One row per line, addressed by index into the list read above; the content type
                // for each index is computed from that same list.
                items(logs.size, contentType = LogItemContentType(LogContentType, logs)) { index ->
                    Text(logs[index], fontSize = 11.sp, color = Color(0xFFCBD5E1))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { copyAll(); onDismiss() }) { Text(stringResource(R.string.btn_copy_all)) }
        },
        containerColor = Color(0xFF1E293B)
    )
}

/** The new version and its changelog; download opens its URL, later closes the dialog. */
@Composable
internal fun UpdateDialog(info: UpdateInfo, onDismiss: () -> Unit) {
    // The composition's context, which the download click uses to start the viewer.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.update_available)) },
        text = {
            Column {
                // versionName fills the placeholder in the version string.
                Text(stringResource(R.string.update_version, info.versionName), fontWeight = FontWeight.Bold)
                Text(info.changelog)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                runCatching {
                    // runCatching swallows a failed start, such as a malformed URL or no app that
                    // can open it, and the dialog still closes. NEW_TASK lets startActivity work
                    // from a context that is not an Activity.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.updateUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                onDismiss()
            }) { Text(stringResource(R.string.update_btn_download)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_btn_later)) } },
        containerColor = Color(0xFF1E293B)
    )
}

/**
 * A full-width clickable card with a bold title over a muted description; the whole card is the
 * tap target.
 */
@Composable
private fun OnboardingChoice(title: String, description: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF1E293B)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(description, color = Color(0xFF94A3B8), fontSize = 13.sp)
        }
    }
}

/** First-launch choice between full protection and smart mode: onSelect(false) or onSelect(true). */
@Composable
internal fun OnboardingLayout(onSelect: (Boolean) -> Unit) {
    // The empty onDismissRequest, together with both dismiss flags turned off, means back and
    // outside taps do nothing, so only a choice leaves. Turning off usePlatformDefaultWidth lets
    // the surface fill the screen.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFF0F172A)) {
            Column(Modifier.padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(stringResource(R.string.onboarding_title_config), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.onboarding_subtitle), color = Color(0xFF94A3B8), fontSize = 14.sp)
                Spacer(Modifier.height(24.dp))
                // Full protection reports false.
                OnboardingChoice(stringResource(R.string.onboarding_mode_full), stringResource(R.string.onboarding_mode_full_desc)) { onSelect(false) }
                // Smart mode reports true.
                OnboardingChoice(stringResource(R.string.onboarding_mode_smart), stringResource(R.string.onboarding_mode_smart_desc)) { onSelect(true) }
            }
        }
    }
}
