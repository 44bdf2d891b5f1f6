/*
 * For each preferences snapshot, emits whether the active profile's IS_WHITELIST flag is set;
 * WhitelistFlow installs it.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WhitelistCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaults to profile 0 when none is stored.
        val activeProfile = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        val isWhitelist = value[SettingsStore.getProfileKey(SettingsStore.IS_WHITELIST, activeProfile)]
        // An unset flag counts as false.
        collector.emit(isWhitelist ?: false)
    }
}
