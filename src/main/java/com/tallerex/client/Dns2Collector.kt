/*
 * Forwards the active profile's second DNS setting from each preferences snapshot to a downstream
 * collector.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class Dns2Collector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val profileIndex = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        val entry = value[SettingsStore.getProfileKey(SettingsStore.DEPLOY_DNS2, profileIndex)] ?: "1.0.0.1"
        downstream.emit(entry)
    }
}
