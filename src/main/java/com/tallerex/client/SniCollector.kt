package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the SNI of the active profile, empty when unset.
class SniCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With no active profile saved, the keys of profile 0 are read.
        val profile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        // The key is rebuilt on every snapshot, so switching profile switches the SNI.
        downstream.emit(value[SettingsStore.getProfileKey(SettingsStore.SNI, profile)] ?: "")
    }
}
