/*
 * Turns each upstream Preferences snapshot into the active profile's client ID string by handing
 * collection to ClientIdsFlowCollector.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ClientIdsFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ClientIdsFlowCollector(collector))
    }
}
