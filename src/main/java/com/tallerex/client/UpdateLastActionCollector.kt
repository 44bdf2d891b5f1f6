/*
 * Forwards UPDATE_DIALOG_LAST_ACTION from each preferences snapshot, emitting an empty string when
 * unset; unchanged snapshots repeat the value.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UpdateLastActionCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsStore.UPDATE_DIALOG_LAST_ACTION] ?: "")
    }
}
