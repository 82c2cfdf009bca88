/*
 * Takes a new set of allowed package names, puts it into the shared Compose state and saves the
 * same set through ConfigStore.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import org.cyvotia.vpn.core.ConfigStore

internal class AllowedAppsChangeListener(
    private val context: Context,
    private val allowedApps: MutableState<Set<String>>,
) : (Set<String>) -> Unit {
    override operator fun invoke(packages: Set<String>) {
        allowedApps.value = packages
        ConfigStore.saveAllowedApps(context, packages)
    }
}
