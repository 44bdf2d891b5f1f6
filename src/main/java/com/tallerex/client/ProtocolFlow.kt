/*
 * Maps each Preferences snapshot to the active profile's protocol string, emitting one value per
 * snapshot and "udp" when none is stored.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProtocolFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // Profile 0 is read when no active profile is stored.
                val active = value[SettingsStore.ACTIVE_PROFILE] ?: 0
                val v = value[SettingsStore.getProfileKey(SettingsStore.PROTOCOL, active)]
                collector.emit(v ?: "udp")
            }
        })
    }
}
