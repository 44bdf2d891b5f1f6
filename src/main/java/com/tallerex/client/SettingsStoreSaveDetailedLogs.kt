package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveDetailedLogs(enabled: Boolean) {
    // App-wide flag, the key that DetailedLogsFlow reads.
    this[SettingsStore.DETAILED_LOGS] = enabled
}
