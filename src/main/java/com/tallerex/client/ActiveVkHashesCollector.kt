/*
 * Forwards, for each preferences snapshot, the active profile's VK_HASHES value; an unset profile
 * index means profile 0 and an unset value means an empty string.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ActiveVkHashesCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val active = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        downstream.emit(value[SettingsStore.getProfileKey(SettingsStore.VK_HASHES, active)] ?: "")
    }
}
