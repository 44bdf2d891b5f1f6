/*
 * Turns each preferences snapshot from upstream into one String read under
 * SettingsStore.UPDATE_DIALOG_LAST_SHOWN_VERSION, because collect routes the downstream collector
 * through collectorFor.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Если значения нет, возвращаем пустую строку
internal class UpdateDialogLastShownVersionFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(collectorFor(collector))
    }

    /**
     * Every snapshot emits, even if only other keys changed, since no distinct filtering is
     * applied here.
     */
    fun collectorFor(downstream: FlowCollector<String>) = FlowCollector<Preferences> { preferences ->
        downstream.emit(preferences[SettingsStore.UPDATE_DIALOG_LAST_SHOWN_VERSION] ?: "")
    }
}
