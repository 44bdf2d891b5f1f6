/*
 * Exposes the dynamic-color setting as a Boolean flow by wrapping each upstream collection in
 * DynamicColorFlowCollector, which supplies the API-level default.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DynamicColorFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DynamicColorFlowCollector(collector))
    }
}
