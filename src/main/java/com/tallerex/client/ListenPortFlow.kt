/*
 * Maps each Preferences snapshot from the source to the active profile's listen port, emitting one
 * Int per snapshot and 9000 when the port is unset.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListenPortFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // With no stored active profile, index 0 is used for the key lookup.
                val active = value[SettingsStore.ACTIVE_PROFILE] ?: 0
                val v =
                    value[SettingsStore.getProfileKey(
                        SettingsStore.LISTEN_PORT,
                        active
                    )]
                collector.emit(v ?: 9000)
            }
        })
    }
}
