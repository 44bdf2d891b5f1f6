/*
 * Turns each preferences snapshot into its active profile number and passes that number on to the
 * wrapped downstream collector.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Коллектор, извлекающий ACTIVE_PROFILE из preferences (по умолчанию 0).
 */
internal class ActiveProfileCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The fallback of 0 matches the one the save helpers use to pick the profile they write
        // to.
        collector.emit(value[SettingsStore.ACTIVE_PROFILE] ?: 0)
    }
}
