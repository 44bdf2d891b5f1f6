/*
 * Exposes the detailed-logs flag as a Flow<Boolean> built from an upstream preferences flow, with
 * one value per snapshot.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DetailedLogsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call starts its own upstream collection.
        upstream.collect { preferences ->
            val value = preferences[SettingsStore.DETAILED_LOGS] ?: false
            collector.emit(value)
        }
    }
}
