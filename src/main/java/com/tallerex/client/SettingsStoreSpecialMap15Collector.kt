package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the SNI of the active profile, empty when unset.
class SettingsStoreSpecialMap15Collector<T>(private val downstream: FlowCollector<in String>) : FlowCollector<T> {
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

      // The key is rebuilt on every snapshot, so switching profile switches the SNI.
      val stored: String? = prefs.get(SettingsStore.Companion.getProfileKey(SettingsStore.SNI, profile))
      val sni: String
      if (stored != null) {
         sni = stored
      } else {
         sni = ""
      }

      downstream.emit(sni)
   }
}
