/*
 * Stores the proxy mode, host and port together for the active profile, or for profile 0 if none
 * is set.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun applyProxyMode(
    prefs: MutablePreferences,
    mode: String,
    host: String,
    port: Int,
) {
    // The profile is read once, so the mode, host and port stay in the same profile.
    val activeProfile = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
    prefs[SettingsStore.getProfileKey(SettingsStore.PROXY_MODE, activeProfile)] = mode
    prefs[SettingsStore.getProfileKey(SettingsStore.PROXY_HOST, activeProfile)] = host
    prefs[SettingsStore.getProfileKey(SettingsStore.PROXY_PORT, activeProfile)] = port
}
