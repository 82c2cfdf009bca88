/*
 * Handles a tap on the VPN button. Taps during Connecting are ignored, an idle tap starts the VPN
 * if connecting is allowed, and any other tap stops it.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.State
import org.cyvotia.vpn.core.ConnectionState
import org.cyvotia.vpn.core.VlessServer

/**
 * isIdle, canConnect and selectedServer are fixed when the action is built, while state is read at
 * tap time.
 */
class VpnToggleAction(
    private val isIdle: Boolean,
    private val canConnect: Boolean,
    private val selectedServer: VlessServer?,
    private val context: Context,
    private val vpnPrepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val state: State<ConnectionState>
) : () -> Unit {
    override fun invoke() {
        if (state.value is ConnectionState.Connecting) return
        if (isIdle) {
            if (canConnect) {
                // A null selectedServer gives an empty config string.
                val currentConfig = selectedServer?.link ?: ""
                // prepare returns null when VPN consent is already granted, so the service starts
                // directly. Otherwise the consent intent goes to vpnPrepareLauncher and nothing
                // starts here.
                val intent = VpnService.prepare(context)
                if (intent != null) {
                    vpnPrepareLauncher.launch(intent)
                } else {
                    startVpnService(context, currentConfig)
                }
            }
        } else {
            stopVpnService(context)
        }
    }
}
