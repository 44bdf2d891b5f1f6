/*
 * Emits the show-system-apps flag for each snapshot; it is not tied to any profile, and a missing
 * value counts as true.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ShowSystemAppsCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsStore.SHOW_SYSTEM_APPS] ?: true)
    }
}
