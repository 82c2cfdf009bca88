package org.cyvotia.vpn.ui

import android.content.Context
import android.content.Intent
import org.cyvotia.vpn.core.ConnectionOrchestrator
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.service.IngriaVpnService

/** Starts IngriaVpnService on the given vless:// link. */
fun startVpnService(context: Context, link: String) {
    // The service reads the link from EXTRA_VLESS_CONFIG.
    context.startService(
        Intent(context, IngriaVpnService::class.java).putExtra(IngriaVpnService.EXTRA_VLESS_CONFIG, link)
    )
}

/**
 * Stops the running session. A Failed state has already stopped the service, so there the tap
 * only clears it and the screen returns to idle.
 */
fun stopVpnService(context: Context) {
    // In Failed no stop intent is sent. resetState alone returns the screen to Idle.
    if (ConnectionOrchestrator.state.value is ConnectionState.Failed) return ConnectionOrchestrator.resetState()
    // Delivered through startService so the running instance receives ACTION_STOP in
    // onStartCommand.
    context.startService(Intent(context, IngriaVpnService::class.java).setAction(IngriaVpnService.ACTION_STOP))
}
