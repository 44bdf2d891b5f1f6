/*
 * Saves the whitelist flag for the active profile, or for profile 0 when no active profile is set.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun applyIsWhitelist(prefs: MutablePreferences, enabled: Boolean) {
    val activeProfile = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
    prefs[SettingsStore.getProfileKey(SettingsStore.IS_WHITELIST, activeProfile)] = enabled
}
