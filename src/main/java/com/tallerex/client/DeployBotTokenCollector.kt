package com.tallerex.client

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class DeployBotTokenCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Profile 0 is used when no active profile is stored, so settings lacking that key still
        // emit a token.
        val profile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        collector.emit(
            store.readSecret(
                value,
                SettingsStore.DEPLOY_BOT_TOKEN_ENCRYPTED,
                SettingsStore.DEPLOY_BOT_TOKEN,
                profile,
            )
        )
    }
}
