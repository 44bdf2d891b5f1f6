/*
 * Stores the client id string for the active profile, or for profile 0 when none is set.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveActiveClientIds(clientIds: String) {
    val profile = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.ACTIVE_CLIENT_IDS, profile)] = clientIds
}
