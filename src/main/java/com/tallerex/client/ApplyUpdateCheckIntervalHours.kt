/*
 * Stores the update-check interval in hours globally; zero or negative values are stored
 * unchanged.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun applyUpdateCheckIntervalHours(prefs: MutablePreferences, hours: Int) {
    prefs[SettingsStore.UPDATE_CHECK_INTERVAL_HOURS] = hours
}
