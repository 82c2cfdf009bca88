/*
 * Opens the subscription's support URL in an external viewer, and does nothing when the
 * subscription is null or its URL is missing or blank after trimming.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import org.cyvotia.vpn.core.SubscriptionInfo

internal class OpenSupportUrlAction(
    private val rowScope: RowScope,
    private val subscriptionInfo: MutableState<SubscriptionInfo?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val url = subscriptionInfo.value?.supportUrl?.trim()
        if (!url.isNullOrBlank()) {
            // runCatching swallows startActivity failures, such as no app handling the URI, so a
            // bad link leaves the screen unchanged.
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
            }
        }
    }
}
