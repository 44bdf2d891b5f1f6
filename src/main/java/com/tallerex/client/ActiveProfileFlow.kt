/*
 * Wraps a Preferences flow as an Int flow; collecting it collects the source through
 * ActiveProfileCollector, which is handed the downstream collector.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveProfileFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(ActiveProfileCollector(collector))
    }
}
