/*
 * For each preferences snapshot, emits the active profile's CAPTCHA_WBV_SOLVE_METHOD value, or
 * "auto" when it is unset; CaptchaWbvSolveMethodFlow installs it.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CaptchaWbvSolveMethodCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Profile 0 is assumed when none is stored.
        val activeProfile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        val solveMethod = value[SettingsStore.getProfileKey(SettingsStore.CAPTCHA_WBV_SOLVE_METHOD, activeProfile)]
        collector.emit(solveMethod ?: "auto")
    }
}
