package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the no-DNS flag of the active profile, false when unset.
class SettingsStoreSpecialMap16Collector<T>(private val downstream: FlowCollector<in Boolean>) : FlowCollector<T> {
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

      // The key is rebuilt on every snapshot, so switching profile switches the flag.
      val stored: Boolean? = prefs.get(SettingsStore.Companion.getProfileKey(SettingsStore.NO_DNS, profile))
      val noDns: Boolean
      if (stored != null) {
         noDns = stored
      } else {
         noDns = false
      }

      downstream.emit(noDns)
   }
}
