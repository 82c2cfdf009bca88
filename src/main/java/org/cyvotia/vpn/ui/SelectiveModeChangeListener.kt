/*
 * Applies the user's choice between selective and non-selective mode. It updates the shared mode
 * flag, saves it, and marks onboarding as done for either choice. In selective mode it also seeds
 * the allowed apps and opens the app selector. In both cases the onboarding screen is hidden last.
 */
package org.cyvotia.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import org.cyvotia.vpn.core.ConfigStore

internal class SelectiveModeChangeListener(
    private val context: Context,
    private val isSelectiveMode: MutableState<Boolean>,
    private val allowedApps: MutableState<Set<String>>,
    private val showAppSelector: MutableState<Boolean>,
    private val showOnboarding: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override operator fun invoke(useSelective: Boolean) {
        isSelectiveMode.value = useSelective
        ConfigStore.setSelectiveMode(context, useSelective)
        ConfigStore.setOnboardingDone(context, true)
        if (useSelective) {
            // Preselect the smart default packages that are actually installed
            val installed = loadInstalledApps(context).map { it.packageName }.toSet()
            // Keeps only the smart defaults that are installed. For example, defaults {A, B, C}
            // with A, C and D installed give {A, C}. That set then goes to both state and storage.
            val smart = SmartDefaults.packages.filter { it in installed }.toSet()
            allowedApps.value = smart
            ConfigStore.saveAllowedApps(context, smart)
            showAppSelector.value = true
        }
        showOnboarding.value = false
    }
}
