package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the server WireGuard port of the active profile, 56001 when unset.
class SettingsStoreSpecialMap14Collector<T>(private val downstream: FlowCollector<in Int>) : FlowCollector<T> {
   override suspend fun emit(value: T) {
      // Throws ClassCastException if upstream yields anything other than Preferences.
      val prefs: Preferences = value as Preferences
      val active: Int? = prefs.get(SettingsStore.ACTIVE_PROFILE)
      val profile: Int
      // With no active profile saved, the keys of profile 0 are read.
      if (active != null) {
         profile = active
      } else {
         profile = 0
      }

      // The key is rebuilt on every snapshot, so switching profile switches the port.
      val stored: Int? = prefs.get(SettingsStore.Companion.getProfileKey(SettingsStore.SERVER_WG_PORT, profile))
      val port: Int
      if (stored != null) {
         port = stored
      } else {
         port = 56001
      }

      downstream.emit(port)
   }
}
