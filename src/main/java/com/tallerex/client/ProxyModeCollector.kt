/*
 * Turns each Preferences snapshot into the active profile's proxy mode and forwards it, emitting
 * even when the value is unchanged.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProxyModeCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing active profile reads as profile 0, and a missing mode emits "tun".
        collector.emit(
            value[SettingsStore.getProfileKey(
                SettingsStore.PROXY_MODE,
                value[SettingsStore.ACTIVE_PROFILE] ?: 0,
            )]
                ?: "tun",
        )
    }
}
