package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the no-DNS flag of the active profile, false when unset.
class NoDnsCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With no active profile saved, the keys of profile 0 are read.
        val profile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        // The key is rebuilt on every snapshot, so switching profile switches the flag.
        downstream.emit(value[SettingsStore.getProfileKey(SettingsStore.NO_DNS, profile)] ?: false)
    }
}
