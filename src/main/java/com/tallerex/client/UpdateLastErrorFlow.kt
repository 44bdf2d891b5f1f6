/*
 * Maps each upstream preferences snapshot to the stored text of the last update error.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateLastErrorFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // An absent key emits an empty string, which looks the same as a stored empty value.
        upstream.collect { value -> collector.emit(value[SettingsStore.UPDATE_LAST_ERROR] ?: "") }
    }
}
