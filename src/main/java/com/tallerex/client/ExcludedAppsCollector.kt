/*
 * Forwards the active profile's excluded-apps string from each preferences snapshot to a
 * downstream collector.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ExcludedAppsCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val profileIndex = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        // The key is scoped to the profile index, and an unset value yields an empty string.
        val entry = value[SettingsStore.getProfileKey(SettingsStore.EXCLUDED_APPS, profileIndex)] ?: ""
        downstream.emit(entry)
    }
}
