/*
 * Adapts a Flow of Preferences into a Flow of proxy host strings, one per upstream snapshot.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProxyHostFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts a new upstream collection with a new ProxyHostCollector.
        upstream.collect(ProxyHostCollector(collector))
    }
}
