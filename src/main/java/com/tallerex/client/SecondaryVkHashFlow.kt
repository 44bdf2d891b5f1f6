/*
 * A Flow of the active profile's secondary VK hash: each collect re-collects source through a new
 * SecondaryVkHashCollector.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SecondaryVkHashFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(SecondaryVkHashCollector(collector))
    }
}
