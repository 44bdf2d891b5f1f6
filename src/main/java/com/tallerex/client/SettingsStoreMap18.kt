package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Synthetic: extracted Flow.map {} lambda
class SettingsStoreMap18(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Each collection starts a fresh upstream collection, mapping every Preferences snapshot
     * through SettingsStoreSpecialMap18Collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SettingsStoreSpecialMap18Collector<Preferences>(collector))
    }
}
