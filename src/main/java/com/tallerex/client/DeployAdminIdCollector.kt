package com.tallerex.client

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class DeployAdminIdCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Without a stored active profile, profile 0 is used, so settings lacking that key still
        // emit an ID.
        val profile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        collector.emit(
            store.readSecret(
                value,
                SettingsStore.DEPLOY_ADMIN_ID_ENCRYPTED,
                SettingsStore.DEPLOY_ADMIN_ID,
                profile,
            )
        )
    }
}
