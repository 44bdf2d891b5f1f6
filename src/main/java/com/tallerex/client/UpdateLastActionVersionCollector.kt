/*
 * Forwards UPDATE_DIALOG_LAST_ACTION_VERSION from each preferences snapshot, emitting an empty
 * string when unset, with no filtering of repeated values.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UpdateLastActionVersionCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsStore.UPDATE_DIALOG_LAST_ACTION_VERSION] ?: "")
    }
}
