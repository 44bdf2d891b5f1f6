/*
 * Turns each preferences snapshot from upstream into one Long read under
 * SettingsStore.UPDATE_DIALOG_LAST_SHOWN_AT, because collect routes the downstream collector
 * through collectorFor.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Если значения нет, возвращаем 0L
internal class UpdateDialogLastShownAtFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(collectorFor(collector))
    }

    /**
     * An absent key emits 0L, which downstream cannot tell apart from a stored zero.
     */
    fun collectorFor(downstream: FlowCollector<Long>) = FlowCollector<Preferences> { preferences ->
        downstream.emit(preferences[SettingsStore.UPDATE_DIALOG_LAST_SHOWN_AT] ?: 0L)
    }
}
