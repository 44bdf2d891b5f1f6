/*
 * Exposes the deploy password as a Flow<String>; each collection restarts the upstream Preferences
 * collection and hands the store along for secret reads.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeployPasswordFlow(private val upstream: Flow<Preferences>, private val store: SettingsStore) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DeployPasswordCollector(collector, store))
    }
}
