/*
 * Forwards UPDATE_DIALOG_LAST_ACTION_AT from each preferences snapshot as a Long, emitting 0 when
 * the key is unset.
 */
package com.tallerex.client

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UpdateLastActionAtCollector(
    private val downstream: FlowCollector<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsStore.UPDATE_DIALOG_LAST_ACTION_AT] ?: 0L)
    }
}
