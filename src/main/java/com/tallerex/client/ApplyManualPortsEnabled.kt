/*
 * Saves the manual-ports flag under the active profile's key, or under profile 0 when none is
 * stored.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun applyManualPortsEnabled(prefs: MutablePreferences, enabled: Boolean) {
    val activeProfile = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
    prefs[SettingsStore.getProfileKey(SettingsStore.MANUAL_PORTS_ENABLED, activeProfile)] = enabled
}
