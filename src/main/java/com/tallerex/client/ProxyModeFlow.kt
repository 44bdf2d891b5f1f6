/*
 * Adapts a Flow of Preferences into a Flow of proxy mode strings, one per upstream snapshot.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProxyModeFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts a new upstream collection with a new ProxyModeCollector.
        upstream.collect(ProxyModeCollector(collector))
    }
}
