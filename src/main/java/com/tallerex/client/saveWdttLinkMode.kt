/*
 * Stores whether WDTT link mode is on for the active profile; profile 0 is used when no active
 * profile is stored.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveWdttLinkMode(enabled: Boolean) {
    val profileId = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.WDTT_LINK_MODE, profileId)] = enabled
}
