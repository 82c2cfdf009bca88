/*
 * Opens a chat with a fixed bot username. It tries the Telegram app's package first, then a t.me
 * web link that any browser or viewer can handle.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

class OpenTelegramAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val botUsername = "samplevpn_bot"

        try {
            // Попытка 1: открыть напрямую через приложение Telegram
            val tgIntent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$botUsername"))
            tgIntent.setPackage("org.telegram.messenger")
            // If the app is missing or the launch throws, control falls through to the web link. A
            // failure there is swallowed and nothing opens.
            context.startActivity(tgIntent)
        } catch (_: Exception) {
            try {
                // Попытка 2: открыть через обычную ссылку — любой браузер или просмотрщик
                val webIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/$botUsername"))
                context.startActivity(webIntent)
            } catch (_: Exception) {
            }
        }
    }
}
