/*
 * Maps each Preferences snapshot to the active profile's manual-ports flag, emitting one Boolean
 * per snapshot; an unset flag emits false, so downstream sees the feature off.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ManualPortsEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // A missing active-profile index defaults to 0 before the profile key is built.
                val active = value[SettingsStore.ACTIVE_PROFILE] ?: 0
                val v =
                    value[SettingsStore.getProfileKey(
                        SettingsStore.MANUAL_PORTS_ENABLED,
                        active
                    )]
                collector.emit(v ?: false)
            }
        })
    }
}
