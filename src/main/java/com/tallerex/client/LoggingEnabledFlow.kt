package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Reads a plain boolean key, so unlike the secret flows it needs no SettingsStore.
 */
internal class LoggingEnabledFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(LoggingEnabledCollector(collector))
    }
}
