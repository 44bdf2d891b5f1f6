/*
 * Stores the WDTT link for the active profile, falling back to profile 0 when none is set.
 */
package com.tallerex.client

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveWdttLink(link: String) {
    val profileId = this[SettingsStore.ACTIVE_PROFILE] ?: 0
    this[SettingsStore.getProfileKey(SettingsStore.WDTT_LINK, profileId)] = link
}
