/*
 * Maps each upstream preferences snapshot to the stored update check interval in hours.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateCheckIntervalHoursFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // An absent key emits 24, while a stored value, even zero or negative, passes through
        // unchecked.
        upstream.collect { value -> collector.emit(value[SettingsStore.UPDATE_CHECK_INTERVAL_HOURS] ?: 24) }
    }
}
