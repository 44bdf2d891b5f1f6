/*
 * Stores the excluded-apps package string under the active profile's key, or under profile 0 when
 * no active profile is stored.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun applyExcludedApps(prefs: MutablePreferences, packages: String) {
    val activeProfile = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
    prefs[SettingsStore.getProfileKey(SettingsStore.EXCLUDED_APPS, activeProfile)] = packages
}
