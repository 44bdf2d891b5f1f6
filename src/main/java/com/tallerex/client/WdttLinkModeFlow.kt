/*
 * Emits, for each preferences snapshot from upstream, the WDTT_LINK_MODE flag of the profile that
 * is currently active.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Если значения для активного профиля нет, возвращаем false
internal class WdttLinkModeFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(collectorFor(collector))
    }

    fun collectorFor(downstream: FlowCollector<Boolean>) = FlowCollector<Preferences> { preferences ->
        val activeIndex = preferences[SettingsStore.ACTIVE_PROFILE] ?: 0
        // The key is rebuilt for every snapshot, so a change to ACTIVE_PROFILE alone switches
        // which profile's flag is emitted.
        downstream.emit(preferences[SettingsStore.getProfileKey(SettingsStore.WDTT_LINK_MODE, activeIndex)] ?: false)
    }
}
