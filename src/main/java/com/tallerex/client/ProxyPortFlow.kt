/*
 * Adapts a Flow of Preferences into a Flow of proxy port numbers, one per upstream snapshot.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProxyPortFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect call starts a new upstream collection with a new ProxyPortCollector.
        upstream.collect(ProxyPortCollector(collector))
    }
}
