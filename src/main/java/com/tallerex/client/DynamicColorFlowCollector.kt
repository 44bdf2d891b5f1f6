package com.tallerex.client

import android.os.Build
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DynamicColorFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Without a stored choice, dynamic color is on from Android 12 (API 31) upwards
        val pref = value[SettingsStore.IS_DYNAMIC_COLOR] ?: (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        // Emits on every snapshot even when the result is unchanged; nothing is de-duplicated
        // here.
        collector.emit(pref)
    }
}
