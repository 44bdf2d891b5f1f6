/*
 * Maps each upstream preferences snapshot to the stored time of the last update check.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateLastCheckAtFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // An absent key emits 0L, which collectors cannot tell apart from a stored zero.
        upstream.collect { value -> collector.emit(value[SettingsStore.UPDATE_LAST_CHECK_AT] ?: 0L) }
    }
}
