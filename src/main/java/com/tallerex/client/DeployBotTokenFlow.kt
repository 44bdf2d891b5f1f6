package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Emits the active profile's deploy bot token for every preferences snapshot the source emits.
 */
internal class DeployBotTokenFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(DeployBotTokenCollector(collector, store))
    }
}
