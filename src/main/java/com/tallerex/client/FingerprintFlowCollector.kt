/*
 * Reads the active profile index, defaulting to 0, then emits that profile's selected fingerprint,
 * or "chrome" when none is stored, once per snapshot.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FingerprintFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val activeIdx = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        val pref = value[SettingsStore.getProfileKey(SettingsStore.SELECTED_FINGERPRINT, activeIdx)] ?: "chrome"
        collector.emit(pref)
    }
}
