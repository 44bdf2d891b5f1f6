package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeployIpFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Each collection starts a fresh upstream collection, mapping every Preferences snapshot
     * through DeployIpCollector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each Preferences snapshot from upstream produces exactly one emitted deploy IP.
        upstream.collect(DeployIpCollector(collector))
    }
}
