/*
 * A Flow of the active profile's workers-per-hash count: each collect re-collects source through a
 * new WorkersPerHashCollector.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WorkersPerHashFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(WorkersPerHashCollector(collector))
    }
}
