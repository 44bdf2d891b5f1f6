/*
 * Maps each upstream preferences snapshot to the stored latest update version text.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateLatestVersionFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // An absent key emits an empty string, and each upstream emission yields one value here
        // even if this key is unchanged.
        upstream.collect { value -> collector.emit(value[SettingsStore.UPDATE_LATEST_VERSION] ?: "") }
    }
}
