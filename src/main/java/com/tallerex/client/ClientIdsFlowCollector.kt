/*
 * Forwards one string per Preferences snapshot: the client IDs stored under the active profile's
 * key, or a fixed comma-separated pair when that key is absent.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ClientIdsFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing active profile index falls back to profile 0.
        val activeIdx = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        val pref = value[SettingsStore.getProfileKey(SettingsStore.ACTIVE_CLIENT_IDS, activeIdx)] ?: "YOUR_CLIENT_ID_1,YOUR_CLIENT_ID_2"
        collector.emit(pref)
    }
}
