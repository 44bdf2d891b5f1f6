/*
 * Maps each upstream Preferences snapshot to the active profile's WDTT_LINK value through
 * WdttLinkFlowCollector, emitting once per snapshot.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class WdttLinkFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(WdttLinkFlowCollector(collector))
    }
}
