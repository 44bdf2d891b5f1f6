/*
 * Builds a Flow of the active profile's excluded-apps string from an upstream preferences flow and
 * emits once per snapshot.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExcludedAppsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { preferences ->
            val profileIndex = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
            val value = preferences[SettingsStore.getProfileKey(SettingsStore.EXCLUDED_APPS, profileIndex)] ?: ""
            collector.emit(value)
        }
    }
}
