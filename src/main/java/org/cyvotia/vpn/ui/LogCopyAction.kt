/*
 * Click action that replaces the clipboard text with the string from
 * LogManager.getFormattedLogs(), wrapped as an AnnotatedString.
 */
package org.cyvotia.vpn.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.cyvotia.vpn.core.LogManager

class LogCopyAction (private val clipboardManager: ClipboardManager) : Function0<Unit> {

    override fun invoke() {
        clipboardManager.setText(
            AnnotatedString(
                LogManager.getFormattedLogs()
            )
        )
    }
}
