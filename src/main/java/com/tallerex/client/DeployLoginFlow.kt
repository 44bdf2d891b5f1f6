/*
 * Wraps a Preferences flow so each collection runs the upstream through DeployLoginCollector,
 * giving one login string per snapshot.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeployLoginFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DeployLoginCollector(collector))
    }
}
