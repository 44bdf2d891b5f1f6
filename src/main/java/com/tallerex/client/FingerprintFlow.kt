/*
 * Maps each upstream Preferences snapshot to the active profile's fingerprint name through
 * FingerprintFlowCollector, one emission per snapshot.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FingerprintFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(FingerprintFlowCollector(collector))
    }
}
