package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Emits the active profile's deploy admin ID for every preferences snapshot the source emits.
 */
internal class DeployAdminIdFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(DeployAdminIdCollector(collector, store))
    }
}
