package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreSpecialMap17(private val upstream: Flow<Preferences>) : Flow<String> {
   override suspend fun collect(collector: FlowCollector<String>) {
      // Each Preferences snapshot from upstream produces exactly one emitted user agent.
      upstream.collect(SettingsStoreSpecialMap17Collector<Preferences>(collector))
   }
}
