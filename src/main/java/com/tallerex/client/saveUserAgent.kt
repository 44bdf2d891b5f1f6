/*
 * Saves the user agent under the active profile's own key, so each profile keeps a separate value.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveUserAgent(ua: String) {
    // With no active profile stored, profile 0 is used.
    val profileId = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.USER_AGENT, profileId)] = ua
}
