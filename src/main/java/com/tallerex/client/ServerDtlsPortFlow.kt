/*
 * Maps each Preferences snapshot to the active profile's server DTLS port, emitting one Int per
 * snapshot, with 56000 when the key is unset.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerDtlsPortFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // With no stored active profile the lookup uses index 0, so an empty store reads
                // profile 0, finds no port and emits 56000.
                val active = value[SettingsStore.ACTIVE_PROFILE] ?: 0
                val v =
                    value[SettingsStore.getProfileKey(
                        SettingsStore.SERVER_DTLS_PORT,
                        active
                    )]
                collector.emit(v ?: 56000)
            }
        })
    }
}
