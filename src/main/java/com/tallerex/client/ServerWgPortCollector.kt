package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the server WireGuard port of the active profile, 56001 when unset.
class ServerWgPortCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With no active profile saved, the keys of profile 0 are read.
        val profile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        // The key is rebuilt on every snapshot, so switching profile switches the port.
        downstream.emit(value[SettingsStore.getProfileKey(SettingsStore.SERVER_WG_PORT, profile)] ?: 56001)
    }
}
