package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ConnectionPasswordFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect builds a new collector, so separate collectors share no state.
        source.collect(ConnectionPasswordCollector(collector, store))
    }
}
