/*
 * Writes the server and listen ports into the active profile's keys, or into profile 0 when none
 * is stored.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun applyPorts(
    prefs: MutablePreferences,
    serverDtlsPort: Int,
    serverWgPort: Int,
    listenPort: Int,
) {
    // The profile is read once, so all three ports go to the same profile.
    val activeProfile = prefs[SettingsStore.ACTIVE_PROFILE] ?: 0
    prefs[SettingsStore.getProfileKey(SettingsStore.SERVER_DTLS_PORT, activeProfile)] = serverDtlsPort
    prefs[SettingsStore.getProfileKey(SettingsStore.SERVER_WG_PORT, activeProfile)] = serverWgPort
    prefs[SettingsStore.getProfileKey(SettingsStore.LISTEN_PORT, activeProfile)] = listenPort
}
