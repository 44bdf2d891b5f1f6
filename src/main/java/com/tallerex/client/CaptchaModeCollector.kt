/*
 * Turns each Preferences snapshot into the active profile's captcha mode and forwards it, emitting
 * even when the value is unchanged.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CaptchaModeCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing active profile reads as profile 0, and a missing mode emits "auto".
        collector.emit(
            value[SettingsStore.getProfileKey(
                SettingsStore.CAPTCHA_MODE,
                value[SettingsStore.ACTIVE_PROFILE] ?: 0,
            )]
                ?: "auto",
        )
    }
}
