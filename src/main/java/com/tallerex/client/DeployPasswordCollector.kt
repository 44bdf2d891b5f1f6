/*
 * Emits the active profile's deploy password for every Preferences snapshot, leaving the lookup to
 * the store's readSecret.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DeployPasswordCollector(private val downstream: FlowCollector<String>, private val store: SettingsStore) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The profile defaults to 0 when none is stored, and both the encrypted and plain keys are
        // passed on.
        val profile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        downstream.emit(store.readSecret(value, SettingsStore.DEPLOY_PASSWORD_ENCRYPTED, SettingsStore.DEPLOY_PASSWORD, profile))
    }
}
