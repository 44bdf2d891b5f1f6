/*
 * Maps each preferences snapshot from upstream to the String stored under
 * SettingsStore.UPDATE_POSTPONE_VERSION and emits it downstream through the collector from
 * collectorFor.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Если значения нет, возвращаем пустую строку
internal class UpdatePostponeVersionFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(collectorFor(collector))
    }

    /**
     * Each upstream snapshot yields exactly one emission, so repeated snapshots give repeated
     * equal strings.
     */
    fun collectorFor(downstream: FlowCollector<String>) = FlowCollector<Preferences> { preferences ->
        downstream.emit(preferences[SettingsStore.UPDATE_POSTPONE_VERSION] ?: "")
    }
}
