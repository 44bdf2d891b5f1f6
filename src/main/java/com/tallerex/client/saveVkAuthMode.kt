/*
 * Stores the VK auth mode for the active profile, reduced to one of two values.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveVkAuthMode(mode: String) {
    val profileId = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    // Only the exact string "legacy" is kept; any other input, including empty or differently
    // cased text, is saved as "vkcalls".
    this[SettingsStore.getProfileKey(SettingsStore.VK_AUTH_MODE, profileId)] = if (mode == "legacy") "legacy" else "vkcalls"
}
