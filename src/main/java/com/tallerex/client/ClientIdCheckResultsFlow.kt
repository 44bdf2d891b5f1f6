/*
 * Maps each upstream preferences snapshot to the stored client ID check results text.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ClientIdCheckResultsFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // An absent key emits "{}", and an unchanged value is emitted again whenever any other
        // preference changes.
        upstream.collect { value -> collector.emit(value[SettingsStore.CLIENT_ID_CHECK_RESULTS] ?: "{}") }
    }
}
