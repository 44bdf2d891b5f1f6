/*
 * Exposes UPDATE_DIALOG_LAST_ACTION as a string flow; each collect subscribes upstream again
 * through UpdateLastActionCollector, one value per snapshot.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UpdateLastActionFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(UpdateLastActionCollector(collector))
    }
}
