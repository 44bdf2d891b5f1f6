/*
 * Emits the stored palette name for each snapshot, or "indigo" if unset; unlike the per-profile
 * settings, it does not read the active profile.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ThemePaletteFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val pref = value[SettingsStore.THEME_PALETTE] ?: "indigo"
        collector.emit(pref)
    }
}
