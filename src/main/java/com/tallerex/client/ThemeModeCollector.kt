/*
 * Emits the THEME_MODE setting for each preferences snapshot, and does not look at the active
 * profile.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val themeMode = value[SettingsStore.THEME_MODE]
        // An unset theme falls back to "system".
        collector.emit(themeMode ?: "system")
    }
}
