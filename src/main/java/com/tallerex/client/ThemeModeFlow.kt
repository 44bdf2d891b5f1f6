/*
 * Exposes the theme mode as a string flow by collecting upstream preferences through
 * ThemeModeCollector, with a new wrapper for each collect.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ThemeModeCollector(collector))
    }
}
