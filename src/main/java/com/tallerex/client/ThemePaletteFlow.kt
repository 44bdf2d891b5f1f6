/*
 * Exposes the theme palette name as a flow; each collect starts a fresh upstream collection mapped
 * by ThemePaletteFlowCollector.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ThemePaletteFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ThemePaletteFlowCollector(collector))
    }
}
