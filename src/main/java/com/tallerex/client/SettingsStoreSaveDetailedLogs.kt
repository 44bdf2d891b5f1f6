package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveDetailedLogs(enabled: Boolean) {
    // Per-profile flag. Defaults to profile 0 without an active profile.
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.DETAILED_LOGS, profile)] = enabled
}
