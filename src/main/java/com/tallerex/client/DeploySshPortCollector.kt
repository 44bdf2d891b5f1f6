/*
 * Maps each Preferences snapshot to the active profile's SSH port, kept as text, with an unset
 * port giving an empty string.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DeploySshPortCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With no active profile stored, profile 0 is read.
        val profile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        downstream.emit(value[SettingsStore.getProfileKey(SettingsStore.DEPLOY_SSH_PORT, profile)] ?: "")
    }
}
