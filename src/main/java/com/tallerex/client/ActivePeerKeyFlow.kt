/*
 * Exposes the active profile's PEER value as a flow: each collect subscribes upstream again
 * through ActivePeerKeyCollector and emits once per snapshot.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ActivePeerKeyFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ActivePeerKeyCollector(collector))
    }
}
