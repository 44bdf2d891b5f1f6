/*
 * For each snapshot, emits the WDTT_LINK value of the active profile, using index 0 if none is
 * set, or an empty string when that profile has none.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class WdttLinkFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val activeIdx = value[SettingsStore.ACTIVE_PROFILE] ?: 0
        val str = value[SettingsStore.getProfileKey(SettingsStore.WDTT_LINK, activeIdx)] ?: ""
        collector.emit(str)
    }
}
