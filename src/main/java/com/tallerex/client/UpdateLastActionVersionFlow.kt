/*
 * Exposes UPDATE_DIALOG_LAST_ACTION_VERSION as a string flow; each collect subscribes upstream
 * again through UpdateLastActionVersionCollector, emitting once per snapshot.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UpdateLastActionVersionFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(UpdateLastActionVersionCollector(collector))
    }
}
