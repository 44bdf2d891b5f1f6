/*
 * Turns each Preferences snapshot into the active profile's proxy port and forwards it, emitting
 * even when the value is unchanged.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProxyPortCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing active profile reads as profile 0, and a missing port emits 1080.
        collector.emit(
            value[SettingsStore.getProfileKey(
                SettingsStore.PROXY_PORT,
                value[SettingsStore.ACTIVE_PROFILE] ?: 0,
            )]
                ?: 1080,
        )
    }
}
