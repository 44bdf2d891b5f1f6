/*
 * Turns each Preferences snapshot into the active profile's deploy login, emitting an empty string
 * when none is stored.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DeployLoginCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing active profile falls back to profile 0.
        val profile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        downstream.emit(value[SettingsStore.getProfileKey(SettingsStore.DEPLOY_LOGIN, profile)] ?: "")
    }
}
