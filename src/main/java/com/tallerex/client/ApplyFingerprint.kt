/*
 * Writes the selected fingerprint into the active profile's key; when no active profile is stored,
 * profile 0 receives it.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun applyFingerprint(prefs: MutablePreferences, fingerprint: String) {
    val activeProfile = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
    prefs[SettingsStore.getProfileKey(SettingsStore.SELECTED_FINGERPRINT, activeProfile)] = fingerprint
}
