/*
 * Turns each Preferences snapshot into the active profile's VK auth mode and forwards it, emitting
 * even when the value is unchanged.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VkAuthModeCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing active profile reads as profile 0, and a missing mode emits "vkcalls".
        collector.emit(
            value[SettingsStore.getProfileKey(
                SettingsStore.VK_AUTH_MODE,
                value[SettingsStore.ACTIVE_PROFILE] ?: 0,
            )]
                ?: "vkcalls",
        )
    }
}
