package com.tallerex.client

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the deploy IP of the active profile, empty when unset.
class SettingsStoreSpecialMap18Collector<T>(private val downstream: FlowCollector<in String>) : FlowCollector<T> {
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

      // The key is rebuilt on every snapshot, so switching profile switches the IP.
      val stored: String? = prefs.get(SettingsStore.Companion.getProfileKey(SettingsStore.DEPLOY_IP, profile))
      val deployIp: String
      if (stored != null) {
         deployIp = stored
      } else {
         deployIp = ""
      }

      downstream.emit(deployIp)
   }
}
