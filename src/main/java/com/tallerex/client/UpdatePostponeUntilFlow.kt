/*
 * Maps each preferences snapshot from upstream to the Long stored under
 * SettingsStore.UPDATE_POSTPONE_UNTIL and emits it downstream through the collector from
 * collectorFor.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Если значения нет, возвращаем 0L
internal class UpdatePostponeUntilFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Suspends until upstream completes, and exceptions from either side propagate out of
        // collect.
        upstream.collect(collectorFor(collector))
    }

    fun collectorFor(downstream: FlowCollector<Long>) = FlowCollector<Preferences> { preferences ->
        downstream.emit(preferences[SettingsStore.UPDATE_POSTPONE_UNTIL] ?: 0L)
    }
}
