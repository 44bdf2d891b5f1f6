/*
 * Exposes UPDATE_DIALOG_LAST_ACTION_AT as a Long flow; each collect subscribes upstream again
 * through UpdateLastActionAtCollector, one value per snapshot.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UpdateLastActionAtFlow(
    private val upstream: Flow<Preferences>
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(UpdateLastActionAtCollector(collector))
    }
}
