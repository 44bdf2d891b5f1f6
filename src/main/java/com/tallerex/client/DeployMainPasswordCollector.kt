package com.tallerex.client

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class DeployMainPasswordCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing active-profile key falls back to profile 0, so settings without that key still
        // emit a password.
        val profile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        collector.emit(
            store.readSecret(
                value,
                SettingsStore.DEPLOY_MAIN_PASSWORD_ENCRYPTED,
                SettingsStore.DEPLOY_MAIN_PASSWORD,
                profile,
            )
        )
    }
}
