/*
 * Exposes the flag as a Flow<Boolean>; each collection starts a fresh upstream collection, and
 * repeated values pass through without filtering.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowSystemAppsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShowSystemAppsCollector(collector))
    }
}
