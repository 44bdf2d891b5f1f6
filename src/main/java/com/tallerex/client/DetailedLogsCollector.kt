/*
 * Turns each preferences snapshot into the detailed-logs flag, using false when it is unset, and
 * passes it downstream.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DetailedLogsCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val entry = value[SettingsStore.DETAILED_LOGS] ?: false
        downstream.emit(entry)
    }
}
