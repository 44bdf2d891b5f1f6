/*
 * Turns each Preferences snapshot into the active profile's SECONDARY_VK_HASH value and sends one
 * string downstream per snapshot.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SecondaryVkHashCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // No stored ACTIVE_PROFILE means profile 0; an unset hash is sent as empty, not skipped.
        val p = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        val hash = value[SettingsStore.getProfileKey(SettingsStore.SECONDARY_VK_HASH, p)] ?: ""
        downstream.emit(hash)
    }
}
