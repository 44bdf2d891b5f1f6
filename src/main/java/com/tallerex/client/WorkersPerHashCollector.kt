/*
 * Turns each Preferences snapshot into the active profile's WORKERS_PER_HASH count and sends one
 * Int downstream per snapshot.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WorkersPerHashCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // No stored ACTIVE_PROFILE means profile 0; an unset count falls back to 16.
        val p = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        val workers = value[SettingsStore.getProfileKey(SettingsStore.WORKERS_PER_HASH, p)] ?: 16
        downstream.emit(workers)
    }
}
