/*
 * Turns each preferences snapshot into the active profile's connection password and forwards that
 * string to the wrapped downstream collector.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ConnectionPasswordCollector(
    private val downstream: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val profileIndex = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        // The encrypted key is passed before the plain key, and readSecret decides which value
        // comes back.
        val password = store.readSecret(
            value,
            SettingsStore.CONNECTION_PASSWORD_ENCRYPTED,
            SettingsStore.CONNECTION_PASSWORD,
            profileIndex,
        )
        downstream.emit(password)
    }
}
