package org.cyvotia.vpn.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the message in the status pill for three seconds, then clears it unless another message
 * has replaced it meanwhile.
 */
internal fun showStatusMessage(scope: CoroutineScope, statusMessageOverride: MutableState<String?>, message: String) {
    statusMessageOverride.value = message
    scope.launch {
        delay(3000)
        // The check compares text, so if the same message is shown twice the first timer clears it
        // early, while a different newer message is kept.
        if (statusMessageOverride.value == message) statusMessageOverride.value = null
    }
}

/** Drops a leading flag emoji (a pair of regional indicator letters) and the space after it. */
internal fun stripFlagFromName(name: String): String =
    name.replace(Regex("^[\\x{1F1E6}-\\x{1F1FF}]{2}\\s*"), "")
