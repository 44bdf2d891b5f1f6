/*
 * Turns each Preferences snapshot into the active profile's proxy host and forwards it, emitting
 * even when the value is unchanged.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProxyHostCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[SettingsStore.getProfileKey(
                SettingsStore.PROXY_HOST,
                value[SettingsStore.ACTIVE_PROFILE] ?: 0,
            )]
                ?: "127.0.0.1",
        )
    }
}
