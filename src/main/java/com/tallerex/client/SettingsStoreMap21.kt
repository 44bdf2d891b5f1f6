package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Synthetic: extracted Flow.map {} lambda
class SettingsStoreMap21(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collection starts a fresh upstream collection; every snapshot yields one port
        // string.
        upstream.collect(SettingsStoreMap21Collector(collector))
    }
}
