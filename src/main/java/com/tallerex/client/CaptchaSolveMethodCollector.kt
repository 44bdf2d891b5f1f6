/*
 * For each preferences snapshot, emits the active profile's captcha solve method, or "auto" when
 * it is unset; CaptchaSolveMethodFlow installs it.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CaptchaSolveMethodCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // No stored active profile means profile 0.
        val activeProfile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        val solveMethod = value[SettingsStore.getProfileKey(SettingsStore.CAPTCHA_SOLVE_METHOD, activeProfile)]
        collector.emit(solveMethod ?: "auto")
    }
}
