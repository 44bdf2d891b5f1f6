/*
 * Exposes the active profile's VK_HASHES value as a flow: each collect subscribes upstream again
 * through ActiveVkHashesCollector and emits once per snapshot.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ActiveVkHashesFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ActiveVkHashesCollector(collector))
    }
}
