package com.tallerex.client

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class LoggingEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Logging counts as enabled when the preference key is absent.
        collector.emit(value[SettingsStore.LOGGING_ENABLED] ?: true)
    }
}
